/*
 * Plain holder for request settings: a network checker plus connect and read timeouts in
 * milliseconds, kept in public mutable fields exactly as given, with no range check; the send test
 * uses 2000 for both.
 */
package com.supersonic.wisdom.library.data.framework.network.core;

import com.supersonic.wisdom.library.data.framework.network.utils.NetworkChecker;

/**
 * HTTP settings: the network check and the timeouts, in milliseconds.
 */
public class HttpClient {
    public NetworkChecker networkChecker;
    public int connectTimeout;
    public int readTimeout;

    public HttpClient(NetworkChecker networkChecker, int connectTimeout, int readTimeout) {
        this.networkChecker = networkChecker;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }
}
