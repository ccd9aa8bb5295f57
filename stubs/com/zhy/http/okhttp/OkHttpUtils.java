// Stand-in for okhttputils' OkHttpUtils (com.zhy.http.okhttp): the real library is not served
// here; the builders hand on to OkHttp 4 (one shared client in RequestCall).
package com.zhy.http.okhttp;

import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.builder.PostFormBuilder;

public class OkHttpUtils {
    public static GetBuilder get() { return new GetBuilder(); }

    public static PostFormBuilder post() { return new PostFormBuilder(); }
}
