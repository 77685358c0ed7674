package com.atlassian.crowd.embedded.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host's user service: knows the users that the host stand-in adds.
 */
public class CrowdService {

    private final Map<String, User> users = new HashMap<>();

    public void addUser(String name) {
        users.put(name, new User(name));
    }

    /**
     * @return the user of that name, or null when there is none.
     */
    public User getUser(String name) {
        return users.get(name);
    }

}
