/*
 * Callback given the new cache status of the item for a source URI.
 */
package com.ixdato.roqya.Sheikhs;

public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.Status status);
}
