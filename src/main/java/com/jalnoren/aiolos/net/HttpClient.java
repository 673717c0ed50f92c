/*
 * One shared OkHttpClient posts a form built from the map, with an "sve" header carrying the SDK
 * version. The call is enqueued, so post returns at once and the callback runs on OkHttp's
 * threads.
 */
package com.jalnoren.aiolos.net;

import java.util.Map;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Posts forms asynchronously. The system property "aiolos.server", a base URL, sends every request
 * there instead, with the path kept and the original host in the Host header.
 */
public class HttpClient {

    private static final HttpClient instance = new HttpClient();

    private final OkHttpClient client = new OkHttpClient();

    public static synchronized HttpClient getInstance() {
        return instance;
    }

    public void post(String url, Map<String, String> params, Callback callback, String sdkVersion) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.add(param.getKey(), param.getValue());
        }
        // HttpUrl.get throws IllegalArgumentException for a malformed url, before any request is
        // made.
        HttpUrl target = HttpUrl.get(url);
        Request.Builder request = new Request.Builder().post(form.build()).header("sve", sdkVersion);
        // Read on every call, so changing the property takes effect on the next post.
        String server = System.getProperty("aiolos.server");
        if (server != null && !server.isEmpty()) {
            HttpUrl base = HttpUrl.get(server);
            request.header("Host", target.host());
            // Only the scheme, host and port come from the base URL; the target's path and query
            // stay, so any path in the base is dropped.
            target = target.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
        }
        client.newCall(request.url(target).build()).enqueue(callback);
    }
}
