// Stand-in for Play services' com.google.android.gms.common.api.PendingResult, because Play
// services' wearable part is not served. Results are ready at once: setResultCallback calls back
// synchronously with await()'s result.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {

    public abstract R await();

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(await());
    }
}
