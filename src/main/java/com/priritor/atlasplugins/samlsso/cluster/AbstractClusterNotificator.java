/*
 * Keeps the listeners for cluster notifications and hands a message to each of them in
 * registration order. Subclasses implement send and can call notifiyListeners to deliver a message
 * to the registered listeners.
 */
package com.priritor.atlasplugins.samlsso.cluster;

import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractClusterNotificator implements ClusterNotificator {

    /**
     * Duplicates are kept, so a listener registered twice gets each message twice, and remove
     * drops only the first occurrence.
     */
    private Collection<ClusterNotificationListener> notificationListeners = new ArrayList<>();

    private final static Logger logger = LoggerFactory.getLogger(AbstractClusterNotificator.class);

    @Override
    public void register(ClusterNotificationListener clusterNotificationListener) {
        notificationListeners.add(clusterNotificationListener);
        logger.trace("Added listener, we now have {} listeners", notificationListeners.size());
    }

    @Override
    public void remove(ClusterNotificationListener clusterNotificationListener) {
        notificationListeners.remove(clusterNotificationListener);
    }

    /**
     * Listeners are called one after another on the caller's thread; an exception thrown by one
     * stops delivery to those after it.
     */
    protected void notifiyListeners(String message) {
        logger.trace("Sending message {} to {} listeners", message, notificationListeners.size());
        for (ClusterNotificationListener listener : notificationListeners) {
            listener.receiveClusterNotification(message);
        }
    }
}
