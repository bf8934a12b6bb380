/*
 * Loads the user's courses, verifies the stored cookie and starts the background service for a
 * course, exposing results through LiveData. loadCourses serves the UserSession cache when
 * present. Otherwise it fetches the course JSON on a worker thread, and parseAndSaveCourses keeps
 * only channels with role type "3", posts the list and stores it under "courses" in the "user"
 * file. Failures surface as strings on errorMessage: "cookie" from checkLogin and a readable
 * message from loadCourses.
 */
package app.viewmodel;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;

import cn.chengzhi.chaoxinh.R;
import cn.daltaza.chaoxing.service.AnsIntentService;

import app.data.account.HttpUtil;
import app.data.account.UserSession;
import app.model.ActivityItem;

import java.util.ArrayList;
import java.util.List;

public class CourseViewModel extends AndroidViewModel {
    public Context context;
    public MutableLiveData<List<ActivityItem>> courses;
    /**
     * Carries both an error marker ("cookie") and user-facing text, so observers tell them apart
     * by value.
     */
    public MutableLiveData<String> errorMessage;
    public MutableLiveData<String> loadingStatus;

    public CourseViewModel(Application application) {
        super(application);
        context = application;
        courses = new MutableLiveData<>();
        errorMessage = new MutableLiveData<>();
        loadingStatus = new MutableLiveData<>();
    }

    public MutableLiveData<String> getLoadingStatus() {
        return loadingStatus;
    }

    public Context getContext() {
        return context;
    }

    public MutableLiveData<List<ActivityItem>> getCourses() {
        return courses;
    }

    public MutableLiveData<String> getErrorMessage() {
        return errorMessage;
    }

    public void checkLogin() {
        new Thread(() -> {
            // Calls the same endpoint as loadCourses, but only the result code is checked and the
            // course data is ignored.
            String rawJson = HttpUtil.fetchWithCookie("https://mooc1-api.chaoxing.com/mycourse/backclazzdata?view=json&mcode=", UserSession.getCookie(context));
            try {
                JSONObject json = JSON.parseObject(rawJson);
                int result = json.getIntValue("result");
                if (result != 1)
                    errorMessage.postValue("cookie");
            } catch (Exception any) {
                // Any exception, such as a reply that is not JSON, is treated the same as a
                // rejected cookie.
                errorMessage.postValue("cookie");
            }
        }).start();
    }

    public void loadCourses() {
        if (UserSession.getCourses(context) != null) {
            // setValue requires the main thread, so loadCourses must be called there; on this path
            // the result is delivered synchronously.
            courses.setValue(UserSession.getCourses(context));
            return;
        }
        new Thread(() -> {
            String rawJson = HttpUtil.fetchWithCookie("https://mooc1-api.chaoxing.com/mycourse/backclazzdata?view=json&mcode=", UserSession.getCookie(context));
            try {
                parseAndSaveCourses(rawJson);
            } catch (Exception e) {
                e.printStackTrace();
                // Covers unparseable replies and channels missing the expected nested fields. A
                // reply whose result is not 1 throws nothing and posts nothing.
                getErrorMessage().postValue("加载课程失败，请尝试重新登录");
            }
        }).start();
    }

    public final void parseAndSaveCourses(String rawJsonString) {
        JSONObject json = JSON.parseObject(rawJsonString);
        int result = json.getIntValue("result");
        if (1 == result) {
            // read name and id of every lesson from json
            List<ActivityItem> cache = new ArrayList<>();
            JSONArray channelList = json.getJSONArray("channelList");
            for (JSONObject channel : (Iterable<JSONObject>) (Iterable) channelList) {
                String roleType = channel.getJSONObject("content").getString("roletype");
                if (!"3".equals(roleType))
                    continue;
                String classId = channel.getJSONObject("content").getString("id");
                String cpi = channel.getJSONObject("content").getString("cpi");
                // Only the first entry of course.data is read for each channel.
                JSONObject obj = channel.getJSONObject("content").getJSONObject("course").getJSONArray("data").getJSONObject(0);
                String teacher = obj.getString("teacherfactor");
                String name = obj.getString("name");
                String pic = obj.getString("imageurl");
                String id = obj.getString("id");
                // The argument order maps classId to type, teacher to startTime and cpi to url;
                // startPickService reads the class id back through getType.
                cache.add(new ActivityItem(classId, id, name, teacher, pic, cpi));
            }
            getCourses().postValue(cache);

            // save the courses to Preferences to make liveData cache
            String courses = JSON.toJSONString(cache);
            // Written to storage only, not to UserSession.courses. UserSession.getCourses falls
            // back to this key while its field is null, so the next loadCourses call is served
            // from storage without a network request.
            SharedPreferences.Editor pref = context.getSharedPreferences("user", Context.MODE_PRIVATE).edit();
            pref.putString("courses", courses);
            pref.apply();
        }
    }

    public void startPickService(ActivityItem course) {
        Intent intentService = new Intent(getContext(), AnsIntentService.class);
        // getType holds the class id here, following the mapping in parseAndSaveCourses.
        intentService.putExtra("url", "https://mobilelearn.chaoxing.com/widget/pcpick/stu/index?courseId=" + course.getId() + "&jclassId=" + course.getType());
        intentService.putExtra("course", course.getName());
        getContext().startService(intentService);
    }

    public static void loadImage(ImageView imageView, String imageUrl) {
        // The launcher icon serves both as the placeholder while loading and as the fallback on
        // failure.
        Glide.with(imageView.getContext())
                .load(imageUrl)
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher)
                .into(imageView);
    }
}
