package com.atlassian.sal.api.license;

/**
 * Stand-in for the host's licence handler: only the server ID, as the host stand-in sets it.
 */
public class LicenseHandler {

    private final String serverId;

    public LicenseHandler(String serverId) {
        this.serverId = serverId;
    }

    public String getServerId() {
        return serverId;
    }

}
