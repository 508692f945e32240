/*
 * Wraps the local data source; the storage test passes it as the repository's second argument,
 * with null for the network side.
 */
package com.supersonic.wisdom.library.data.repository.datasource;

import com.supersonic.wisdom.library.data.framework.local.LocalDataSource;

public class StorageSource {
    public LocalDataSource localDataSource;

    public StorageSource(LocalDataSource localDataSource) {
        this.localDataSource = localDataSource;
    }
}
