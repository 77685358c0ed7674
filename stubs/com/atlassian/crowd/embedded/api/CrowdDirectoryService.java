package com.atlassian.crowd.embedded.api;

/**
 * Stand-in for the host's user directory service: the plug-in only hands it on.
 */
public class CrowdDirectoryService {
}
