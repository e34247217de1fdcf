package com.norteto.activitylogger.api;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.openide.util.Lookup;
import org.openide.util.NbBundle;

public final class ActivityLoggers {

    private ActivityLoggers() {
    }

    /**
     * A type id is a package name and a key joined by a dot. That package's
     * Bundle holds the type's name under the key and its category's name under
     * the key followed by ".category".
     *
     * @return the type name and the category name, in this order
     * @throws MissingResourceException if the bundle or a key is missing
     */
    public static String[] localizeActivityTypeAndCategory(final String typeId) {
        final int dot = typeId.lastIndexOf('.');
        if (dot < 0) {
            throw new MissingResourceException("no package in " + typeId, null, typeId);
        }
        final ResourceBundle bundle = NbBundle.getBundle(typeId.substring(0, dot) + ".Bundle");
        final String key = typeId.substring(dot + 1);
        return new String[]{bundle.getString(key), bundle.getString(key + ".category")};
    }

    /**
     * The first LogSubjectDescriptor in the default Lookup that knows the
     * subject describes it; any other subject is described by its class name
     * and its toString().
     */
    public static LogSubjectDescriptor.SubjectDescription describeSubject(final Object subject) {
        for (LogSubjectDescriptor descriptor : Lookup.getDefault().lookupAll(LogSubjectDescriptor.class)) {
            final LogSubjectDescriptor.SubjectDescription description = descriptor.describe(subject);
            if (description != null) {
                return description;
            }
        }
        return new LogSubjectDescriptor.SubjectDescription(
                subject.getClass().getName() + ":" + subject, subject.toString());
    }
}
