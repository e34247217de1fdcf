package com.norteto.acl.api;

/**
 * A user of the application; toString() gives the name.
 */
public class User {

    private final String name;

    public User(final String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
