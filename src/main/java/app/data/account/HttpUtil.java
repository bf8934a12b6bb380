package app.data.account;

import e.a0;
import e.c0;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class HttpUtil {
    public static a0 client;

    static {
        a0.a_2 builder = new a0.a_2();
        builder.b(1, TimeUnit.MINUTES);
        builder.F(1, TimeUnit.MINUTES);
        client = builder.a();
    }

    public static a0 getClient() {
        return client;
    }

    public static String fetchWithCookie(String url, String cookie) {
        try {
            c0.a_2 requestBuilder = new c0.a_2();
            requestBuilder.h(url);
            requestBuilder.c("cookie", cookie);
            requestBuilder.c("user-agent", "Linux; U; Android 5.1.1; TAS-AN00 Build/TAS-AN00) com.chaoxing.mobile/ChaoXingStudy_3_4.3.4_android_phone_494_27");
            c0 request = requestBuilder.b();
            return Objects.requireNonNull(client.u(request).S().a()).g();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
