/*
 * Callbacks for a background HTTP task: start, progress, finish, and a success flag with the
 * response.
 */
package com.fendaria.johnnysapp.store.online;

import com.fendaria.johnnysapp.store.utils.Http;

public interface AsyncListener {
    void onStart();

    void onFinish();

    void onResult(Boolean success, Http.Response result);

    void onProgressUpdate(Integer... progress);
}
