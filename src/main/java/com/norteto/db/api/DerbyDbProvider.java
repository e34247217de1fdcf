/*
 * Keeps one embedded Derby database and brings each module's schema up to date with SQL scripts.
 * updateDb first creates module_versions when it is absent, reads the module's stored version (0
 * when it has no row), runs the scripts between that version and the requested one, and then
 * writes the new version. getDatasource returns the same data source that the internal
 * JdbcTemplate uses, so callers and updates reach one database. updateDb is synchronized, so calls
 * on one provider run one after another.
 */
package com.norteto.db.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.sql.DataSource;

import org.apache.derby.jdbc.EmbeddedDataSource;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * One embedded Derby database, created when missing, under Derby's own
 * setting derby.system.home. Each module's schema version is kept in the table
 * module_versions.
 */
public class DerbyDbProvider implements DbProvider {

    /**
     * Shared by jdbcTemplate and getDatasource, so the name and create flag set in the constructor
     * apply to both.
     */
    private final EmbeddedDataSource dataSource = new EmbeddedDataSource();
    private final JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);

    public DerbyDbProvider() {
        dataSource.setDatabaseName("norteto");
        dataSource.setCreateDatabase("create");
    }

    @Override
    public synchronized void updateDb(final String module, final int version,
            final Class<?> resources, final String[] scripts) {
        // Derby stores unquoted names in upper case, so the table created below is listed as
        // MODULE_VERSIONS; the check lets repeated calls skip the CREATE.
        if (jdbcTemplate.queryForObject("SELECT COUNT(*) FROM SYS.SYSTABLES WHERE TABLENAME = ?",
                Integer.class, "MODULE_VERSIONS") == 0) {
            jdbcTemplate.execute("CREATE TABLE module_versions (module VARCHAR(255) PRIMARY KEY,"
                    + " version INT NOT NULL)");
        }
        final List<Integer> stored = jdbcTemplate.queryForList(
                "SELECT version FROM module_versions WHERE module = ?", Integer.class, module);
        // Example: stored 1 and version 3 runs scripts[1] and scripts[2], then writes 3; no row
        // means every script from scripts[0] runs.
        final int current = stored.isEmpty() ? 0 : stored.get(0);
        // An equal or lower requested version changes nothing, so a schema is never taken back.
        if (current >= version) {
            return;
        }
        for (int i = current; i < version; i++) {
            // Each script is split at every ';' and run piece by piece, so no statement may hold a
            // ';'; the blank check skips the empty piece after a final ';'.
            for (String statement : readScript(resources, scripts[i]).split(";")) {
                if (!statement.isBlank()) {
                    jdbcTemplate.execute(statement);
                }
            }
        }
        // A statement that fails throws before this point, so the stored version keeps its old
        // value.
        if (stored.isEmpty()) {
            jdbcTemplate.update("INSERT INTO module_versions (module, version) VALUES (?, ?)",
                    module, version);
        } else {
            jdbcTemplate.update("UPDATE module_versions SET version = ? WHERE module = ?",
                    version, module);
        }
    }

    private static String readScript(final Class<?> resources, final String script) {
        // The name gets ".sql" appended and is resolved like any Class resource, relative to that
        // class's package; the text is read as UTF-8.
        try (InputStream in = resources.getResourceAsStream(script + ".sql")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public DataSource getDatasource() {
        return dataSource;
    }
}
