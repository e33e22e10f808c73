/*
 * Checks for network access by scanning the device's interfaces, so any interface that is up and
 * has an address counts, whether or not it reaches the internet.
 */
package com.ixdato.roqya.Sheikhs;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    /** Whether the device has a network interface that is up, other than loopback, with an address. */
    public static boolean isNetworkAvailable() {
        try {
            // A null interface list makes Collections.list throw a NullPointerException. It is
            // caught below and read as no network.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback() && networkInterface.getInetAddresses().hasMoreElements()) {
                    return true;
                }
            }
        } catch (SocketException | NullPointerException e) {
            // no interfaces to read
        }
        return false;
    }
}
