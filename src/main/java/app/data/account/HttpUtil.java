/*
 * Holds one shared OkHttpClient with one-minute connect and read timeouts and an interceptor that
 * can redirect requests. fetchWithCookie is a blocking GET that sends a cookie header and a fixed
 * mobile user agent. It returns the response body as text, or an empty string on I/O failure.
 */
package app.data.account;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class HttpUtil {
    /**
     * Built once in the static initializer; getClient returns this same instance.
     */
    public static OkHttpClient client;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(1, TimeUnit.MINUTES);
        builder.readTimeout(1, TimeUnit.MINUTES);
        // -Dstub.url=http://127.0.0.1:8089 sends every request to the server stand-in (stubs/), keeping path and query
        builder.addInterceptor(chain -> {
            String stub = System.getProperty("stub.url");
            // Without the property, the request passes through unchanged.
            if (stub == null) return chain.proceed(chain.request());
            HttpUrl to = HttpUrl.get(stub);
            HttpUrl url = chain.request().url().newBuilder().scheme(to.scheme()).host(to.host()).port(to.port()).build();
            return chain.proceed(chain.request().newBuilder().url(url).build());
        });
        client = builder.build();
    }

    public static OkHttpClient getClient() {
        return client;
    }

    public static String fetchWithCookie(String url, String cookie) {
        try {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.addHeader("cookie", cookie);
            requestBuilder.addHeader("user-agent", "Linux; U; Android 5.1.1; TAS-AN00 Build/TAS-AN00) com.chaoxing.mobile/ChaoXingStudy_3_4.3.4_android_phone_494_27");
            Request request = requestBuilder.build();
            // execute() blocks the calling thread until the body is read, and every caller in this
            // document runs it on a worker thread. Non-2xx responses are not treated as errors;
            // their body is returned as is.
            return Objects.requireNonNull(client.newCall(request).execute().body()).string();
        } catch (IOException e) {
            e.printStackTrace();
            // An empty string therefore means either an I/O failure or a genuinely empty body.
            return "";
        }
    }
}
