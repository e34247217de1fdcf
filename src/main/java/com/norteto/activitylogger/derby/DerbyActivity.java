/*
 * An immutable activity record: the constructor turns the type id into localized type and category
 * names once, falling back to the raw type id and a generic category if the resource is missing.
 * User and subject names are not stored but looked up by id through DerbyLogger on each read, so a
 * renamed subject shows its new name. hasId lets the logger find records that mention a subject.
 */
package com.norteto.activitylogger.derby;

import com.norteto.activitylogger.api.ActivityLoggers;
import com.norteto.activitylogger.api.ActivityRetriever;

import java.util.Date;
import java.util.MissingResourceException;

import org.openide.util.Exceptions;
import org.openide.util.NbBundle;

class DerbyActivity implements ActivityRetriever.Activity {

    private final long timestamp;
    private final String categoryName, typeName;
    //userId may be null, if there is no user defined (for the "userless logger")
    private final String userId, subjectId, info;

    /**
     * @param userId may be null, if there is no user defined (for the "userless
     * logger")
     */
    DerbyActivity(final Date date, final String typeId, final String userId,
            final String subjectId, final String info) {
        assert (typeId != null);
        String[] names;
        try {
            names = ActivityLoggers.localizeActivityTypeAndCategory(typeId);
        } catch (MissingResourceException ex) {
            Exceptions.printStackTrace(ex);
            //prevent further throwing
            names = new String[]{typeId, NbBundle.getMessage(DerbyActivity.class, "unknownactivities")};
        }
        assert (names.length == 2);
        // The localizer returns the type name at index 0 and the category at index 1.
        this.categoryName = names[1];
        this.typeName = names[0];
        this.timestamp = date.getTime();
        this.userId = userId;
        this.subjectId = subjectId;
        this.info = info;
        assert (this.categoryName != null && this.typeName != null);
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String getCategoryName() {
        return categoryName;
    }

    @Override
    public String getTypeName() {
        return typeName;
    }

    @Override
    public String getUserName() {
        // A null userId, as in the userless logger, yields a null name.
        return DerbyLogger.getSubjectNameFromId(userId);
    }

    @Override
    public String getSubjectName() {
        return DerbyLogger.getSubjectNameFromId(subjectId);
    }

    @Override
    public String getInfo() {
        return info;
    }

    boolean hasId(final String id) {
        // The id must not be null; null fields simply never match.
        return id.equals(subjectId) || id.equals(userId);
    }
}
