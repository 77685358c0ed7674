package com.atlassian.event.api;

/**
 * Stand-in for the host's event publisher: the plug-in only hands it on.
 */
public class EventPublisher {
}
