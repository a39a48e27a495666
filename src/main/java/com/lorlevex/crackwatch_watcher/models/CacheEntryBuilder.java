/*
 * Collects a cache image entry's name, local and remote locations, and status step by step, then
 * builds the cacheImageEntry from these values in create().
 */
package com.lorlevex.crackwatch_watcher.models;

class CacheEntryBuilder {
    private String name;
    private String localLocation;
    private String remoteLocation;
    /**
     * Status starts as UNUSED, so create() called without setStatus gives an UNUSED entry; both
     * locations start null.
     */
    private volatile cacheImageEntry.CACHEIMAGE_STATUS Status = cacheImageEntry.CACHEIMAGE_STATUS.UNUSED;

    public CacheEntryBuilder(String _name) {
        name = _name;
        localLocation = null;
        remoteLocation = null;
    }

    public CacheEntryBuilder setLocalLocation(String _localLocation) {
        localLocation = _localLocation;
        return this;
    }

    public CacheEntryBuilder setRemoteLocation(String _remoteLocation) {
        remoteLocation = _remoteLocation;
        return this;
    }

    public CacheEntryBuilder setStatus(cacheImageEntry.CACHEIMAGE_STATUS _status) {
        Status = _status;
        return this;
    }

    public cacheImageEntry create() {
        return new cacheImageEntry(name, localLocation, remoteLocation, Status);
    }
}
