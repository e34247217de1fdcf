package com.norteto.activitylogger.api;

/**
 * Tells the id and name of the subjects it knows; registered in the default
 * Lookup.
 */
public interface LogSubjectDescriptor {

    /**
     * @return null for a subject this descriptor doesn't know
     */
    SubjectDescription describe(Object subject);

    final class SubjectDescription {

        private final String id, name;

        public SubjectDescription(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
