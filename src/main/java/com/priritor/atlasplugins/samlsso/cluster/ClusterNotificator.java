/*
 * Contract for sending string messages across a cluster and managing the listeners that receive
 * them.
 */
package com.priritor.atlasplugins.samlsso.cluster;

public interface ClusterNotificator {

    public void send(String message);

    public void register(ClusterNotificationListener clusterNotificationListener);

    public void remove(ClusterNotificationListener clusterNotificationListener);

}
