// Stand-in for the credentials plug-in: a user name and password stored under an id.
package com.cloudbees.plugins.credentials.common;

import hudson.util.Secret;

public class UsernamePasswordCredentials {

    private final String id;
    private final String username;
    private final Secret password;

    public UsernamePasswordCredentials(String id, String username, Secret password) {
        this.id = id;
        this.username = username;
        this.password = password;
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public Secret getPassword() {
        return password;
    }
}
