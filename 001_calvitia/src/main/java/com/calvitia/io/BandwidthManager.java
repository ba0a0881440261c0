package com.calvitia.io;

/**
 * Helper to manage throttling of bandwidth for both streams.
 * 
 */
public class BandwidthManager {

    /**
     * Either throttle may be null, which leaves that direction unlimited.
     */
    private BandwidthThrottle downloadThrottle;
    private BandwidthThrottle uploadThrottle;
    
    
    public void setDownloadThrottle(BandwidthThrottle downloadThrottle) {
        this.downloadThrottle = downloadThrottle;
    }

    public BandwidthThrottle getDownloadThrottle() {
        return downloadThrottle;
    }
    
    public void setUploadThrottle(BandwidthThrottle uploadThrottle) {
        this.uploadThrottle = uploadThrottle;
    }

    public BandwidthThrottle getUploadThrottle() {
        return uploadThrottle;
    }
    
    /**
     * Throttles bandwidth based on the download throttle being set.
     * @param bytes The number of bytes that are about to be downloaded.
     * @throws InterruptedException 
     */
    public void throttleDownload(int bytes) throws InterruptedException {
        // Skipped when no download throttle is set, so callers need not check.
        if (downloadThrottle != null) {
            downloadThrottle.throttle(bytes);
        }
    }
    
    /**
     * Throttles bandwidth based on the upload throttle being set.
     * @param bytes The number of bytes that are about to be uploaded.
     * @throws InterruptedException 
     */
    public void throttleUpload(int bytes) throws InterruptedException {
        if (uploadThrottle != null) {
            uploadThrottle.throttle(bytes);
        }
    }
       
}
