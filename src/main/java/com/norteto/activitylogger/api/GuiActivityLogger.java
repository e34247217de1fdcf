package com.norteto.activitylogger.api;

/**
 * Logs activities of the signed-in user.
 */
public interface GuiActivityLogger {

    void logActivity(String typeId, Object subject, String info);

    /**
     * Stores the subject's current name.
     */
    void refreshSubject(Object subject);
}
