/*
 * Loads one class's activity list from the remote server and sends sign-in requests, publishing
 * results through LiveData. loadActiveList reads the course and class ids from a Bundle and the
 * cookie and objectId from the "user" preferences, then fetches and parses the list on a worker
 * thread. sign reuses that cookie and objectId, so it must follow a loadActiveList call.
 */
package app.viewmodel;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import androidx.preference.PreferenceManager;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import app.data.account.HttpUtil;
import app.model.ActivityItem;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ActiveViewModel extends AndroidViewModel {
    public String courseId;
    public String classId;
    public String cookie;
    public String objectId;
    public MutableLiveData<List<ActivityItem>> activeList;
    public MutableLiveData<String> signResult;
    @SuppressLint("SimpleDateFormat")
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public Context context;

    public ActiveViewModel(Application application) {
        super(application);
        activeList = new MutableLiveData<>();
        signResult = new MutableLiveData<>();
        // Keeps the Application context, so it outlives any activity.
        context = application;
    }

    public MutableLiveData<List<ActivityItem>> getActiveList() {
        return activeList;
    }

    public String getClassId() {
        return classId;
    }

    public String getCourseId() {
        return courseId;
    }

    public MutableLiveData<String> getSignResult() {
        return signResult;
    }

    public void loadActiveList(Bundle bundle) {
        // Expects "id" and "classId" keys; a missing key leaves null, and string concatenation
        // puts "null" into the query.
        courseId = bundle.getString("id");
        classId = bundle.getString("classId");
        SharedPreferences pref = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        cookie = pref.getString("cookie", "");
        objectId = pref.getString("objectId", "");
        String url = "https://mobilelearn.chaoxing.com/ppt/activeAPI/taskactivelist?courseId=" + courseId + "&classId=" + classId;
        new Thread(() -> {
            String json = HttpUtil.fetchWithCookie(url, cookie);
            List<ActivityItem> activities = new ArrayList<>();
            JSONObject reply = JSON.parseObject(json);
            // a failed request gives an empty reply, and an expired session no list
            JSONArray activeList = reply == null ? null : reply.getJSONArray("activeList");
            // In that case nothing is posted, so observers keep the previous list.
            if (activeList == null)
                return;
            for (int i = 0; i < activeList.size(); i++) {
                JSONObject obj = activeList.getJSONObject(i);
                String name = obj.getString("nameOne");
                String startTime = obj.getString("startTime");
                if (startTime != null && !startTime.isEmpty())
                    startTime = dateFormat.format(new Date(Long.parseLong(startTime)));
                String id = obj.getString("id");
                String activeType = obj.getString("activeType");
                String picUrl = obj.getString("picUrl");
                String activeUrl = obj.getString("url");
                activities.add(new ActivityItem(activeType, id, name, startTime, picUrl, activeUrl));
            }
            // The this. prefix is needed because the local JSONArray shadows the LiveData field of
            // the same name. postValue is used because this runs off the main thread.
            this.activeList.postValue(activities);
        }).start();
    }

    public void sign(String id) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The address comes from the default preferences file, not "user", and is percent-encoded.
        // An empty stored address gives "address=".
        String url = "https://mobilelearn.chaoxing.com/pptSign/stuSignajax?activeId=" + id + "&address=" + Uri.encode(pref.getString("address", "")) + "&objectId=" + objectId;
        new Thread(() -> {
            String result = HttpUtil.fetchWithCookie(url, cookie);
            // The raw reply text is posted unparsed; an I/O failure posts "".
            this.signResult.postValue(result);
        }).start();
    }
}
