/*
 * Shows, uploads and forgets one of two pictures, chosen by the cloud flag that checkImage sets,
 * so checkImage must run first for uploadImage and deleteImage to act on the right one. Results
 * reach the screen through message, as text or as "start" when no stored picture exists, and
 * through image when a saved file can be decoded.
 */
package app.viewmodel;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.data.account.HttpUtil;
import app.data.account.UserSession;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;

/**
 * The sign picture and the cloud picture: their paths and object ids are kept in the "user"
 * preferences, the sign picture's object id as "objectId", which the sign requests send.
 */
public class ProfileViewModel extends AndroidViewModel {
    public MutableLiveData<String> message;
    public MutableLiveData<Bitmap> image;
    /**
     * Read once from the default preferences at creation; setCloudAddress changes only this copy,
     * which uploads of the cloud picture send as their folder.
     */
    public String cloudAddress;
    // true while the cloud picture is picked, false for the sign picture
    public boolean cloud;

    public ProfileViewModel(Application application) {
        super(application);
        message = new MutableLiveData<>();
        image = new MutableLiveData<>();
        cloudAddress = PreferenceManager.getDefaultSharedPreferences(application).getString("cloud_address", "");
    }

    public MutableLiveData<String> getMessage() {
        return message;
    }

    public MutableLiveData<Bitmap> getImage() {
        return image;
    }

    public void setCloudAddress(String address) {
        cloudAddress = address;
    }

    public void checkImage(boolean cloud) {
        this.cloud = cloud;
        String path = getUserPref().getString(cloud ? "cloud_pic" : "sign_pic", "");
        // An empty path and a file removed since upload both count as no picture.
        if (!path.isEmpty() && new File(path).exists()) {
            image.setValue(BitmapFactory.decodeFile(path));
        } else {
            message.setValue("start");
        }
    }

    public void uploadImage(File file) {
        // The picture goes as a multipart form part named "file"; the folder part is added only
        // for the cloud picture.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(file, MediaType.parse("image/*")));
        if (cloud) body.addFormDataPart("folder", cloudAddress);
        // The session cookie is read on the calling thread, when the request is built.
        Request request = new Request.Builder().url("https://pan-yz.chaoxing.com/upload")
                .addHeader("cookie", UserSession.getCookie(getApplication()))
                .post(body.build()).build();
        new Thread(() -> {
            try (Response response = HttpUtil.getClient().newCall(request).execute()) {
                JSONObject json = JSON.parseObject(response.body().string());
                // Only a true "result" saves the local path and the returned object id under the
                // current picture's keys; any other answer shows the server's "msg".
                if (json.getBooleanValue("result")) {
                    getUserPref().edit()
                            .putString(cloud ? "cloud_pic" : "sign_pic", file.getPath())
                            .putString(cloud ? "cloud_objectId" : "objectId", json.getString("objectId"))
                            .apply();
                    message.postValue("上传成功");
                } else {
                    message.postValue("上传失败：" + json.getString("msg"));
                }
            } catch (IOException e) {
                e.printStackTrace();
                message.postValue("上传失败");
            }
        }).start();
    }

    public void deleteImage() {
        // Only the stored path and object id are removed; the picture file itself stays on disk.
        getUserPref().edit()
                .remove(cloud ? "cloud_pic" : "sign_pic")
                .remove(cloud ? "cloud_objectId" : "objectId")
                .apply();
        message.setValue("已删除");
    }

    private SharedPreferences getUserPref() {
        return getApplication().getSharedPreferences("user", Context.MODE_PRIVATE);
    }
}
