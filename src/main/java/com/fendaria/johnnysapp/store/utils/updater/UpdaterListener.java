/*
 * Callbacks through which a download task reports start, chunk progress, and success or failure.
 */
package com.fendaria.johnnysapp.store.utils.updater;

public interface UpdaterListener {

    void onStart();
    void onFinish();
    void onProgress(final long currentBytes, final long totalBytes);
    void onError(String errorMessage);

}
