/*
 * Callback that receives each cluster notification as a string.
 */
package com.priritor.atlasplugins.samlsso.cluster;

public interface ClusterNotificationListener {

    public void receiveClusterNotification(String message);

}
