package com.norteto.activitylogger.api;

import com.norteto.acl.api.User;

/**
 * Logs activities of a given user, or of none.
 */
public interface WebActivityLogger {

    /**
     * @param user may be null
     */
    void logActivity(String typeId, User user, Object subject, String info);

    /**
     * Stores the subject's current name.
     */
    void refreshSubject(Object subject);
}
