/*
 * Bundles the target URL, the HTTP settings and the event mapper; the URL stays a raw string, and
 * the send test expects -2 from sending when it is not a URL.
 */
package com.supersonic.wisdom.library.data.framework.remote;

import com.supersonic.wisdom.library.data.framework.network.core.HttpClient;
import com.supersonic.wisdom.library.domain.mapper.EventMapper;

/**
 * Where events are sent, and how.
 */
public class RemoteApi {
    public String url;
    public HttpClient httpClient;
    public EventMapper eventMapper;

    public RemoteApi(String url, HttpClient httpClient, EventMapper eventMapper) {
        this.url = url;
        this.httpClient = httpClient;
        this.eventMapper = eventMapper;
    }
}
