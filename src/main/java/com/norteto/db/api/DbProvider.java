package com.norteto.db.api;

import javax.sql.DataSource;

/**
 * The application's database, found in the default Lookup.
 */
public interface DbProvider {

    /**
     * Brings the module's schema to the given version. Script i, a resource
     * beside the given class, takes the schema from version i to version i+1;
     * only the scripts not yet run are run.
     */
    void updateDb(String module, int version, Class<?> resources, String[] scripts);

    DataSource getDatasource();
}
