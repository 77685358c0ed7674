package com.atlassian.crowd.embedded.api;

/**
 * Stand-in for a host (JIRA) user: only its name.
 */
public class User {

    private final String name;

    public User(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
