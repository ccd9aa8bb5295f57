// Stand-in for okhttputils' Callback (com.zhy.http.okhttp.callback): the real library is not
// served here. parseNetworkResponse runs on OkHttp's thread, onError/onResponse on the main thread.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

public abstract class Callback<T> {
    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}
