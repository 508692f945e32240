/*
 * Wraps the remote API so the repository gets its network side as one object.
 */
package com.supersonic.wisdom.library.data.repository.datasource;

import com.supersonic.wisdom.library.data.framework.remote.RemoteApi;

public class DataSources {
    public RemoteApi remoteApi;

    public DataSources(RemoteApi remoteApi) {
        this.remoteApi = remoteApi;
    }
}
