/*
 * Callback for a finished download, given its reference id and local file path.
 */
package com.dradavex.newsflash;

public interface DownloadCompleteHandler {

    void onDownloadComplete(long referenceId, String filePath);

}
