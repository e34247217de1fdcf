package com.norteto.acl.stub;

import com.norteto.acl.api.User;

/**
 * Stand-in for the application's sign-in (ACL) module, which is not part of
 * this project: registers at the lookup path com-norteto-acl a user named
 * after the account running the program.
 */
public class SignedInUser extends User {

    public SignedInUser() {
        super(System.getProperty("user.name"));
    }
}
