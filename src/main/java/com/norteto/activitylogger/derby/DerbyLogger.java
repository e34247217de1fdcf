package com.norteto.activitylogger.derby;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.GlazedLists;

import com.google.common.base.Function;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.norteto.acl.api.User;
import com.norteto.activitylogger.api.ActivityLoggers;
import com.norteto.activitylogger.api.ActivityRetriever;
import com.norteto.activitylogger.api.GuiActivityLogger;
import com.norteto.activitylogger.api.LogSubjectDescriptor;
import com.norteto.activitylogger.api.WebActivityLogger;
import com.norteto.db.api.DbProvider;

import java.lang.ref.SoftReference;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

/**
 * Every database write and every change to the loaded list runs as a task on the single executor
 * thread. Their order therefore matches the order of the calls.
 */
public class DerbyLogger implements GuiActivityLogger, WebActivityLogger,
        ActivityRetriever {

    private final static ResourceBundle BUNDLE = ResourceBundle.getBundle("com/norteto/activitylogger/derby/logger_sql_derby");
    //uses only one thread in order to perform operations on the datastore
    //in the right order
    private static final Executor executor = Executors.newSingleThreadExecutor();
    //it would be nicer to not have static but the above executor is static too
    //hence no benefit in non-static
    private static final SimpleJdbcTemplate jdbcTemplate;
    //this cache does not contain nulls
    private static final LoadingCache<String, String> nameCache = CacheBuilder.newBuilder().build(CacheLoader.from(new NameGetter()));
    /**
     * The soft reference lets the loaded list be reclaimed under memory pressure. After that, new
     * entries are only stored and the next getActivities reloads them.
     */
    private SoftReference<EventList<Activity>> activityList =
            new SoftReference<>(null);
    private EventList<Activity> listUnderConstruction = null;

    static {
        // Class loading needs a DbProvider in the default lookup and runs the schema update before
        // any query can be issued.
        final DbProvider dbProvider = Lookup.getDefault().lookup(DbProvider.class);
        dbProvider.updateDb("com-norteto-activitylogger", 1, DerbyLogger.class,
                new String[]{"logger-initialize"});
        jdbcTemplate = new SimpleJdbcTemplate(dbProvider.getDatasource());
    }

    /**
     * @return null if there has been any error with the database, or the name
     * associated with the id.
     */
    static String getSubjectNameFromId(final String id) {
        // Checked first because a Guava LoadingCache rejects null keys.
        if (id == null) {
            return null;
        }
        try {
            // An id with no row makes NameGetter throw, which Guava wraps as
            // UncheckedExecutionException. Nothing is cached then, so a subject added later is
            // still found.
            return nameCache.getUnchecked(id);
        } catch (UncheckedExecutionException ex) {
            return null;
        }
    }

    static void refreshSubjectNames() {
        nameCache.invalidateAll();
    }

    //blocks until the queue is cleared, to ensure all the logging actions have
    //been performed
    static void flush() throws InterruptedException {
        // A no-op task queued behind all earlier ones: once it has run, every task submitted
        // before flush has finished.
        final FutureTask<Object> task = new FutureTask<>(new Runnable() {

            @Override
            public void run() {
                //empty
            }
        }, null);
        executor.execute(task);
        try {
            task.get();
        } catch (ExecutionException ex) {
            //we could log it to the console
            //we could throw a RuntimeException, but the above, genuine runnable
            //will never throw anything
            throw new AssertionError(ex);
        }
    }

    @Override
    public void logActivity(final String typeId, final Object subject, final String info) {
        logActivity(typeId, Lookups.forPath("com-norteto-acl").lookup(
                User.class), subject, info);
    }

    /**
     *
     * @param user used to determine the user who performed the action, it can
     * be null
     */
    @Override
    public void logActivity(final String typeId, final User user,
            final Object subject, final String info) {
        if (typeId == null) {
            throw new NullPointerException("null typeId");
        }
        // Taken on the calling thread, so it records when the call was made, not when the queued
        // task runs.
        final Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        executor.execute(new Runnable() {

            @Override
            public void run() {
                //can be null only if user or object are null
                final String userId = getIdAndUpdateDB(user);
                final String subjectId = getIdAndUpdateDB(subject);
                final String sql = BUNDLE.getString("logActivity");
                final String truncatedInfo;
                //the stored info is cut to at most 255 characters
                if (info != null && info.length() > 255) {
                    truncatedInfo = info.substring(0, 255);
                } else {
                    truncatedInfo = info;
                }
                // A 300-character info is stored as its first 255 characters, and the in-memory
                // entry gets the same text, so it matches the list once reloaded.
                jdbcTemplate.update(sql, timestamp, typeId, userId, subjectId,
                        truncatedInfo);
                // If no list is loaded, the new row is picked up by the next load. A load queued
                // earlier has already set activityList by the time this runs, so no entry is lost
                // or added twice.
                final EventList<Activity> list = activityList.get();
                if (list != null) {
                    list.getReadWriteLock().writeLock().lock();
                    try {
                        //append at the end
                        list.add(new DerbyActivity(timestamp, typeId, userId,
                                subjectId, truncatedInfo));
                    } finally {
                        list.getReadWriteLock().writeLock().unlock();
                    }
                }
            }
        });
    }

    @Override
    public void refreshSubject(final Object subject) {
        executor.execute(new Runnable() {

            @Override
            public void run() {
                getIdAndUpdateDB(subject);
            }
        });
    }

    @Override
    public synchronized EventList<Activity> getActivities() {
        // Concurrent callers share the list being loaded instead of queueing a second load; the
        // lock guards listUnderConstruction.
        EventList<Activity> list = listUnderConstruction != null
                ? listUnderConstruction
                : activityList.get();
        if (list == null) {
            listUnderConstruction = new BasicEventList<Activity>();
            list = listUnderConstruction;
            // Runs on the executor, so the query sees every write queued before it.
            executor.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        final String sql = BUNDLE.getString("retrieveAll");
                        jdbcTemplate.getJdbcOperations().query(sql,
                                new ActivityHandler(listUnderConstruction));
                        assert (activityList.get() == null);
                        activityList = new SoftReference<>(listUnderConstruction);
                    } finally {
                        synchronized (DerbyLogger.this) {
                            // Cleared even if the query fails, so the next call starts a new load.
                            // On success activityList is already set at this point.
                            listUnderConstruction = null;
                        }
                    }
                }
            });
        }
        // Callers get a read-only view; changes come only from this class under the list's write
        // lock.
        return GlazedLists.readOnlyList(list);
    }

    @Override
    public void clear() {
        executor.execute(new Runnable() {

            @Override
            public void run() {
                jdbcTemplate.update(BUNDLE.getString("deleteLogs"));
                //delete all the subjects
                jdbcTemplate.update(BUNDLE.getString("deleteSubjects"));
                // Names of deleted subjects must not be served from the cache.
                nameCache.invalidateAll();
                final EventList<Activity> list = activityList.get();
                if (list != null) {
                    list.getReadWriteLock().writeLock().lock();
                    try {
                        list.clear();
                    } finally {
                        list.getReadWriteLock().writeLock().unlock();
                    }
                }
            }
        });
    }

    /**
     * Returns the subject's unique string id. The subject is added to the
     * database if it is not already there, otherwise its name is updated if it
     * has changed.
     */
    private String getIdAndUpdateDB(final Object subject) {
        if (subject == null) {
            return null;
        }
        final LogSubjectDescriptor.SubjectDescription description = ActivityLoggers.describeSubject(subject);
        final String id = description.getId();
        final String name = description.getName();
        assert id != null && name != null;
        // Null means either no row or a database error; both lead to an insert attempt.
        final String currentName = getSubjectNameFromId(id);
        //no name could be found for the id, so the subject is added
        if (currentName == null) {
            final String sql = BUNDLE.getString("addSubject");
            jdbcTemplate.update(sql, id, name);
        } else if (!currentName.equals(name)) {
            //update the name in the database, the cache and the current list
            final String sql = BUNDLE.getString("updateSubject");
            jdbcTemplate.update(sql, name, id);
            // Invalidated before the list update so that the resulting change events read the new
            // name.
            nameCache.invalidate(id);
            updateActivityList(id);
        }
        return id;
    }

    private void updateActivityList(final String id) {
        assert id != null;
        final EventList<Activity> list = activityList.get();
        if (list != null) {
            list.getReadWriteLock().writeLock().lock();
            try {
                final ListIterator<Activity> it = list.listIterator();
                while (it.hasNext()) {
                    final DerbyActivity a = (DerbyActivity) it.next();
                    //names are resolved from the id when they are read,
                    //so setting the same element again only fires an update;
                    //only done for the affected elements
                    if (a.hasId(id)) {
                        it.set(a);
                    }
                }
            } finally {
                list.getReadWriteLock().writeLock().unlock();
            }
        }
    }

    //MUST only be called in the executor's thread
    private class ActivityHandler implements RowCallbackHandler {

        private final EventList<Activity> list;

        private ActivityHandler(final EventList<Activity> list) {
            this.list = list;
        }

        @Override
        public void processRow(ResultSet rs) throws SQLException {
            final Activity a = new DerbyActivity(rs.getTimestamp("timestamp"),
                    rs.getString("type_id"), rs.getString("user_id_string"),
                    rs.getString("subject_id_string"), rs.getString("info"));
            // Locked per row, so readers may see a partly filled list while the load runs.
            list.getReadWriteLock().writeLock().lock();
            try {
                list.add(a);
            } finally {
                list.getReadWriteLock().writeLock().unlock();
            }
        }
    }

    //the name is not cached, must not be accessed frequently
    // the string argument will not be null
    private static class NameGetter implements Function<String, String> {

        @Override
        public String apply(final String input) {
            final String sql = BUNDLE.getString("getSubject");
            final ParameterizedRowMapper<String> mapper = new ParameterizedRowMapper<String>() {

                @Override
                public String mapRow(ResultSet rs, int rowNum) throws SQLException {
                    return rs.getString("name");
                }
            };
            final List<String> objs = jdbcTemplate.query(sql, mapper, input);
            if (objs.isEmpty()) {
                throw new NoSuchElementException();
            }
            // Expects subject ids to be unique in the table.
            assert (objs.size() == 1);
            return objs.get(0);
        }
    }
}
