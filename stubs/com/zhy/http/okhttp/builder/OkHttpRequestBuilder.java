// Stand-in for okhttputils' OkHttpRequestBuilder (com.zhy.http.okhttp.builder): the real library
// is not served here. Url, headers and params of a request; a null value is sent as "".
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.Request;

@SuppressWarnings("unchecked")
public abstract class OkHttpRequestBuilder<T extends OkHttpRequestBuilder<T>> {
    protected String url;
    protected final Map<String, String> params = new LinkedHashMap<>();
    private final Headers.Builder headers = new Headers.Builder();

    public T url(String url) { this.url = url; return (T) this; }

    public T addHeader(String key, String val) { headers.add(key, val == null ? "" : val); return (T) this; }

    public T addParams(String key, String val) { params.put(key, val == null ? "" : val); return (T) this; }

    public abstract RequestCall build();

    protected RequestCall build(Request.Builder request) {
        return new RequestCall(request.headers(headers.build()).build());
    }
}
