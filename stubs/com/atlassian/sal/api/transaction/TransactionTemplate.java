package com.atlassian.sal.api.transaction;

/**
 * Stand-in for the host's transaction template: the plug-in only hands it on.
 */
public class TransactionTemplate {
}
