package com.norteto.activitylogger.api;

import ca.odell.glazedlists.EventList;

public interface ActivityRetriever {

    /**
     * @return the logged activities in the order they were logged; the list
     * fills from the store and then follows new entries.
     */
    EventList<Activity> getActivities();

    /**
     * Deletes every logged activity and subject.
     */
    void clear();

    interface Activity {

        long getTimestamp();

        String getCategoryName();

        String getTypeName();

        /**
         * @return null if the activity was logged without a user
         */
        String getUserName();

        String getSubjectName();

        String getInfo();
    }
}
