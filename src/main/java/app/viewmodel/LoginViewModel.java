/*
 * Signs a user in on background threads, with phone and password or with a scanned QR code, and
 * reports the outcome through loginResult as a Bundle holding a message "mes" and a boolean
 * "status". Both paths end in finishLogin, which on success turns the response's Set-Cookie
 * headers into one cookie string, fetches the profile with it and saves both in the private "user"
 * preferences. The QR path also posts the code picture to qrCode and keeps asking for the scan
 * status while the shared polling flag stays true.
 */
package app.viewmodel;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import app.data.account.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.nodes.Document;
import org.jsoup.Jsoup;

import java.io.IOException;

public class LoginViewModel extends AndroidViewModel {
    public MutableLiveData<String> phone;
    public MutableLiveData<String> password;
    public MutableLiveData<Bundle> loginResult;
    public MutableLiveData<Bitmap> qrCode;
    /**
     * Written by the UI to stop the QR loop and read by the polling thread, hence volatile; the
     * loop also clears it once a scan is confirmed.
     */
    public volatile boolean polling;

    public LoginViewModel(Application application) {
        super(application);
        // Start as empty strings so a fresh screen shows empty fields.
        phone = new MutableLiveData<>("");
        password = new MutableLiveData<>("");
        loginResult = new MutableLiveData<>();
        qrCode = new MutableLiveData<>();
    }

    public MutableLiveData<Bundle> getLoginResult() {
        return loginResult;
    }

    public MutableLiveData<Bitmap> getQrCode() {
        return qrCode;
    }

    public void login() throws IOException {
        String url = "https://passport2-api.chaoxing.com/v11/loginregister?cx_xxt_passporttype=1&uname=" + phone.getValue() + "&code=" + password.getValue();
        // The request runs off the main thread; an IOException from the call or from reading the
        // body is reported as a network error with status false.
        new Thread(() -> {
            try (Response response = HttpUtil.getClient().newCall(new Request.Builder().url(url).build()).execute()) {
                JSONObject json = JSON.parseObject(response.body().string());
                finishLogin(response, json);
            } catch (IOException e) {
                e.printStackTrace();
                postResult("网络错误，请稍后重试", false);
            }
        }).start();
    }

    public void loadQrCode() {
        polling = true;
        new Thread(() -> {
            try {
                // The login page carries the uuid and enc values of this QR session: uuid fetches
                // the code image, and both are sent with each status check.
                Document page = Jsoup.parse(HttpUtil.fetchWithCookie("https://passport2.chaoxing.com/login", ""));
                String uuid = page.select("#uuid").attr("value");
                String enc = page.select("#enc").attr("value");
                Request qrRequest = new Request.Builder().url("https://passport2.chaoxing.com/createqr?uuid=" + uuid + "&fid=-1").build();
                try (Response qr = HttpUtil.getClient().newCall(qrRequest).execute()) {
                    qrCode.postValue(BitmapFactory.decodeStream(qr.body().byteStream()));
                }
                // 轮询扫码状态，取消二维码对话框时停止
                while (polling) {
                    Request statusRequest = new Request.Builder().url("https://passport2.chaoxing.com/getauthstatus")
                            .post(new FormBody.Builder().add("uuid", uuid).add("enc", enc).build()).build();
                    try (Response response = HttpUtil.getClient().newCall(statusRequest).execute()) {
                        JSONObject json = JSON.parseObject(response.body().string());
                        // A false status only means no scan yet, so the loop sleeps a second and
                        // asks again; polling is cleared before finishLogin so the loop ends after
                        // this pass.
                        if (json.getBooleanValue("status")) {
                            polling = false;
                            finishLogin(response, json);
                        }
                    }
                    Thread.sleep(1000);
                }
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
                postResult("二维码加载失败", false);
            }
        }).start();
    }

    // 登录成功时保存cookie和用户信息，然后发布结果
    private void finishLogin(Response response, JSONObject json) {
        boolean status = json.getBooleanValue("status");
        if (status) {
            // Only the name=value part of each Set-Cookie header is kept, joined with "; ":
            // headers "a=1; Path=/" and "b=2; HttpOnly" give "a=1; b=2".
            StringBuilder cookie = new StringBuilder();
            for (String header : response.headers("Set-Cookie")) {
                if (cookie.length() > 0) cookie.append("; ");
                cookie.append(header.split(";")[0]);
            }
            // The profile request needs that cookie; its "msg" object supplies the name, school,
            // phone and picture saved next to it.
            JSONObject user = JSON.parseObject(HttpUtil.fetchWithCookie("https://sso.chaoxing.com/apis/login/userLogin4Uname.do", cookie.toString())).getJSONObject("msg");
            SharedPreferences.Editor pref = getApplication().getSharedPreferences("user", Context.MODE_PRIVATE).edit();
            pref.putString("cookie", cookie.toString());
            pref.putString("name", user.getString("name"));
            pref.putString("schoolname", user.getString("schoolname"));
            pref.putString("phone", user.getString("phone"));
            pref.putString("pic", user.getString("pic"));
            pref.apply();
        }
        // The server's own "mes" text is posted on success and on failure alike.
        postResult(json.getString("mes"), status);
    }

    private void postResult(String mes, boolean status) {
        Bundle bundle = new Bundle();
        bundle.putString("mes", mes);
        bundle.putBoolean("status", status);
        // postValue, because this runs on worker threads.
        loginResult.postValue(bundle);
    }
}
