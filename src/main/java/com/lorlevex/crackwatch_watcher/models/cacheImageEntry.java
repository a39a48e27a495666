/*
 * Holds one cached image's name, local and remote locations and its download status. The three
 * strings are set once in the constructor; the status is volatile, so a change made on one thread
 * is seen by readers on other threads.
 */
package com.lorlevex.crackwatch_watcher.models;

class cacheImageEntry {
    private String name;
    private String localLocation;
    private String remoteLocation;
    private volatile CACHEIMAGE_STATUS Status;

    public enum CACHEIMAGE_STATUS {UNUSED, DOWNLOADING, IMAGE_AVAILABLE, IMAGE_NOT_AVAILABLE}

    public cacheImageEntry(String name, String localLocation, String remoteLocation, CACHEIMAGE_STATUS itemStatus){
        // Overwritten a few lines below with itemStatus, so a null argument leaves the status null
        // rather than UNUSED.
        Status =CACHEIMAGE_STATUS.UNUSED;

        this.name = name;
        this.localLocation = localLocation;
        this.remoteLocation = remoteLocation;
        Status = itemStatus;

    }

    public String getName() {
        return name;
    }
    public String getLocalLocation() {
        return localLocation;
    }
    public String getRemoteLocation() {
        return remoteLocation;
    }

    public CACHEIMAGE_STATUS getStatus() {
        return Status;
    }
    /**
     * A plain write with no check of the current state, so any transition between the enum values
     * is accepted.
     */
    public void setStatus(CACHEIMAGE_STATUS v){ Status=v;}
}
