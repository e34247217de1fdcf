/*
 * Checks how ActivityLoggers names activity types and describes subjects, and how DerbyActivity
 * shows a type id that has no bundle entry. Document is a subject that DocumentDescriptor knows;
 * DerbyLoggerTest reuses Document.
 */
package com.norteto.activitylogger.derby;

import com.norteto.activitylogger.api.ActivityLoggers;
import com.norteto.activitylogger.api.LogSubjectDescriptor;

import java.util.Date;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class ActivityLoggersTest {

    static final class Document {

        final String id;
        /**
         * Not final, so DerbyLoggerTest can rename a document before refreshing it.
         */
        String name;

        Document(final String id, final String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * describeSubject finds descriptors only through the default Lookup, so the subject test
     * expects this class to be registered there.
     */
    public static final class DocumentDescriptor implements LogSubjectDescriptor {

        @Override
        public SubjectDescription describe(final Object subject) {
            return subject instanceof Document
                    ? new SubjectDescription(((Document) subject).id, ((Document) subject).name)
                    : null;
        }
    }

    @Test
    public void typeIdIsNamedFromItsPackageBundle() {
        // The id splits at its last dot: bundle com.norteto.example.Bundle, keys "opened" and
        // "opened.category".
        assertArrayEquals(new String[]{"Document opened", "Documents"},
                ActivityLoggers.localizeActivityTypeAndCategory("com.norteto.example.opened"));
    }

    @Test
    public void unknownTypeFallsBackToItsIdUnderUnknownCategory() {
        // a missing key, a missing bundle, and no package at all
        for (String typeId : new String[]{"com.norteto.example.missing", "no.such.type", "nodot"}) {
            // Each id makes localizeActivityTypeAndCategory throw MissingResourceException
            // ("nodot" before any bundle is read); the assertions expect DerbyActivity to show the
            // raw id instead.
            final DerbyActivity activity = new DerbyActivity(new Date(), typeId, null, null, null);
            assertEquals(typeId, activity.getTypeName());
            assertEquals("Unknown activities", activity.getCategoryName());
        }
    }

    @Test
    public void subjectIsDescribedByItsDescriptorOrItsClassAndText() {
        final LogSubjectDescriptor.SubjectDescription known =
                ActivityLoggers.describeSubject(new Document("doc-1", "Report"));
        assertEquals("doc-1", known.getId());
        assertEquals("Report", known.getName());
        // 42 is boxed to Integer, which no descriptor knows, so the id is the class name, ":" and
        // toString().
        final LogSubjectDescriptor.SubjectDescription other = ActivityLoggers.describeSubject(42);
        assertEquals("java.lang.Integer:42", other.getId());
        assertEquals("42", other.getName());
    }
}
