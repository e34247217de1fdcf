/*
 * Tests the Derby-backed loggers and retriever, as found in the default Lookup, against the real
 * embedded database. Every test starts from an empty log, logs through the web or GUI logger,
 * takes the retriever's list and usually calls close() before asserting. Results are checked on
 * the list, on a DerbyLogger made outside the Lookup, or by counting rows through a JdbcTemplate
 * on the provider's data source.
 */
package com.norteto.activitylogger.derby;

import ca.odell.glazedlists.EventList;

import com.norteto.acl.api.User;
import com.norteto.activitylogger.api.ActivityRetriever;
import com.norteto.activitylogger.api.ActivityRetriever.Activity;
import com.norteto.activitylogger.api.GuiActivityLogger;
import com.norteto.activitylogger.api.WebActivityLogger;
import com.norteto.db.api.DbProvider;

import org.junit.Before;
import org.junit.Test;
import org.openide.util.Lookup;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class DerbyLoggerTest {

    private static final String OPENED = "com.norteto.example.opened";
    /**
     * JUnit builds a new instance for each test, so the four services are looked up again for
     * every test.
     */
    private final GuiActivityLogger gui = Lookup.getDefault().lookup(GuiActivityLogger.class);
    private final WebActivityLogger web = Lookup.getDefault().lookup(WebActivityLogger.class);
    private final ActivityRetriever retriever = Lookup.getDefault().lookup(ActivityRetriever.class);
    private final DbProvider db = Lookup.getDefault().lookup(DbProvider.class);

    @Before
    public void clearLog() {
        // Tests share one database, so clearing first lets each test assert exact sizes and row
        // counts.
        retriever.clear();
    }

    private static void close() {
        // Tests call this before asserting; closeWaitsForQueuedWrites expects every logged row to
        // be stored once it returns.
        Installer.findObject(Installer.class, true).close();
    }

    private int count(final String table) {
        // The table name is joined into the SQL, so only fixed names are passed.
        return new JdbcTemplate(db.getDatasource()).queryForObject(
                "SELECT COUNT(*) FROM " + table, Integer.class);
    }

    @Test
    public void webLoggerRecordsWithAndWithoutUser() {
        web.logActivity(OPENED, new User("ann"), "a.txt", "first");
        // WebActivityLogger allows a null user; the entry is then expected to report a null user
        // name.
        web.logActivity(OPENED, null, "b.txt", "second");
        final EventList<Activity> list = retriever.getActivities();
        close();
        // Entries come in logging order, so index 0 is the one logged with a user.
        assertEquals(2, list.size());
        assertEquals("ann", list.get(0).getUserName());
        assertEquals("a.txt", list.get(0).getSubjectName());
        assertEquals("Document opened", list.get(0).getTypeName());
        assertNull(list.get(1).getUserName());
        assertEquals("second", list.get(1).getInfo());
    }

    @Test
    public void guiLoggerCarriesTheSignedInUser() {
        gui.logActivity(OPENED, "a.txt", null);
        final EventList<Activity> list = retriever.getActivities();
        close();
        // The expected name is the user.name property of the running JVM.
        assertEquals(System.getProperty("user.name"), list.get(0).getUserName());
    }

    @Test
    public void listFollowsNewEntries() {
        // Taken before anything is logged, so the entry can only reach it by the list following
        // new entries.
        final EventList<Activity> list = retriever.getActivities();
        web.logActivity(OPENED, null, "a.txt", "later");
        close();
        assertEquals(1, list.size());
        assertEquals("later", list.get(0).getInfo());
    }

    @Test
    public void freshLoggerLoadsStoredActivitiesWithInfoCut() {
        // 300 copies of 'x': the char array starts as '\0' and each is replaced.
        final String info = new String(new char[300]).replace('\0', 'x');
        final EventList<Activity> list = retriever.getActivities();
        web.logActivity(OPENED, null, "a.txt", info);
        // A DerbyLogger made outside the Lookup can only fill its list from the database, so both
        // lists are expected to hold the same first 255 characters.
        final EventList<Activity> reloaded = new DerbyLogger().getActivities();
        close();
        assertEquals(info.substring(0, 255), list.get(0).getInfo());
        assertEquals(info.substring(0, 255), reloaded.get(0).getInfo());
    }

    @Test
    public void refreshSubjectStoresAndShowsTheNewName() {
        final ActivityLoggersTest.Document doc = new ActivityLoggersTest.Document("doc-1", "Old");
        web.logActivity(OPENED, null, doc, null);
        final EventList<Activity> list = retriever.getActivities();
        // The first close() stores the activity and subject, the second stores the refreshed name;
        // the test expects both the live list and the log_subjects row to show "New".
        close();
        doc.name = "New";
        gui.refreshSubject(doc);
        close();
        assertEquals("New", list.get(0).getSubjectName());
        assertEquals("New", new JdbcTemplate(db.getDatasource()).queryForObject(
                "SELECT name FROM log_subjects WHERE id_string = ?", String.class, "doc-1"));
    }

    @Test
    public void clearEmptiesDatabaseAndList() {
        web.logActivity(OPENED, new User("ann"), "a.txt", null);
        final EventList<Activity> list = retriever.getActivities();
        // Cleared after the list was taken, so the list must empty as well as both tables.
        retriever.clear();
        close();
        assertEquals(0, list.size());
        assertEquals(0, count("activity_log"));
        assertEquals(0, count("log_subjects"));
    }

    @Test
    public void closeWaitsForQueuedWrites() {
        for (int i = 0; i < 50; i++) {
            web.logActivity(OPENED, null, "a.txt", "n" + i);
        }
        close();
        assertEquals(50, count("activity_log"));
    }

    @Test(expected = NullPointerException.class)
    public void nullTypeIdIsRefused() {
        web.logActivity(null, null, "a.txt", null);
    }

    @Test
    public void schemaUpdateForSameVersionKeepsTablesAndRows() {
        web.logActivity(OPENED, null, "a.txt", null);
        close();
        // When module_versions already holds 1 for this module, updateDb returns before any
        // script, so the row logged above stays.
        db.updateDb("com-norteto-activitylogger", 1, DerbyLogger.class, new String[]{"logger-initialize"});
        assertEquals(1, count("activity_log"));
    }
}
