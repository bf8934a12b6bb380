package app.viewmodel;

import a.q.p;

import a.u.j;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.data.account.HttpUtil;
import app.model.ActivityItem;

import c.a.a.a_2;
import c.a.a.b_2;
import c.a.a.e_2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ActiveViewModel extends a.q.a_2 {
    public String courseId;
    public String classId;
    public String cookie;
    public String objectId;
    public p<List<ActivityItem>> activeList;
    public p<String> signResult;
    @SuppressLint("SimpleDateFormat")
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public Context context;

    public ActiveViewModel(Application application) {
        super(application);
        activeList = new p<>();
        signResult = new p<>();
        context = application;
    }

    public p<List<ActivityItem>> getActiveList() {
        return activeList;
    }

    public String getClassId() {
        return classId;
    }

    public String getCourseId() {
        return courseId;
    }

    public p<String> getSignResult() {
        return signResult;
    }

    public void loadActiveList(Bundle bundle) {
        courseId = bundle.getString("id");
        classId = bundle.getString("classId");
        SharedPreferences pref = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        cookie = pref.getString("cookie", "");
        objectId = pref.getString("objectId", "");
        String url = "https://mobilelearn.chaoxing.com/ppt/activeAPI/taskactivelist?courseId=" + courseId + "&classId=" + classId;
        new Thread(() -> {
            String cur = HttpUtil.fetchWithCookie(url, cookie);
            List<ActivityItem> x = new ArrayList<>();
            b_2 activeList = a_2.j(cur).x("activeList");
            for (int i = 0; i < activeList.size(); i++) {
                e_2 obj = activeList.v(i);
                String name = obj.z("nameOne");
                String startTime = obj.z("startTime");
                if (!startTime.isEmpty())
                    startTime = dateFormat.format(new Date(Long.parseLong(startTime)));
                String id = obj.z("id");
                String activeType = obj.z("activeType");
                String picUrl = obj.z("picUrl");
                String activeUrl = obj.z("url");
                x.add(new ActivityItem(activeType, id, name, startTime, picUrl, activeUrl));
            }
            this.activeList.j(x);
        }).start();
    }

    public void sign(String id) {
        SharedPreferences pref = j.b(context);
        String url = "https://mobilelearn.chaoxing.com/pptSign/stuSignajax?activeId=" + id + "&address=" + pref.getString("address", "") + "&objectId=" + objectId;
        new Thread(() -> {
            String result = HttpUtil.fetchWithCookie(url, cookie);
            this.signResult.j(result);
        }).start();
    }
}
