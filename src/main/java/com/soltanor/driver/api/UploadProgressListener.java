/*
 * Receives upload progress: bytes sent, total bytes and whole percent.
 */
package com.soltanor.driver.api;

public interface UploadProgressListener {
    void onProgressUpdate(long startPoint, long length, int percentageComplete);
}
