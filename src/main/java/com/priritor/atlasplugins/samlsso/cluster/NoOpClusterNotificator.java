/*
 * Cluster notificator whose send only writes a trace log and delivers nothing to registered
 * listeners; creating one logs a warning.
 */
package com.priritor.atlasplugins.samlsso.cluster;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoOpClusterNotificator extends AbstractClusterNotificator {

    private final static Logger logger = LoggerFactory.getLogger(NoOpClusterNotificator.class);

    public NoOpClusterNotificator() {
        logger.warn("This is the NoOpClusterNotificator. This implementation does nothing.");
    }

    @Override
    public void send(String message) {
        logger.trace("This is the NoOpClusterNotificator. Nothing is done here");
    }

}
