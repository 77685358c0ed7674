package com.atlassian.sal.api;

/**
 * Stand-in for the host's (JIRA's) application properties: only the base URL, which the host
 * stand-in sets to the address it serves on.
 */
public class ApplicationProperties {

    private final String baseUrl;

    public ApplicationProperties(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

}
