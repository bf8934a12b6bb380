package app.viewmodel;

import a.q.p;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageView;

import c.a.a.a_2;
import c.a.a.b_2;
import c.a.a.e_2;

import cn.chengzhi.chaoxinh.R;
import cn.daltaza.chaoxing.service.AnsIntentService;

import app.data.account.HttpUtil;
import app.data.account.UserSession;
import app.model.ActivityItem;

import java.util.ArrayList;
import java.util.List;

public class CourseViewModel extends a.q.a_2 {
    public Context context;
    public p<List<ActivityItem>> courses;
    public p<String> errorMessage;
    public p<String> loadingStatus;

    public CourseViewModel(Application application) {
        super(application);
        context = application;
        courses = new p<>();
        errorMessage = new p<>();
        loadingStatus = new p<>();
        new p<>();
    }

    public p<String> getLoadingStatus() {
        return loadingStatus;
    }

    public Context getContext() {
        return context;
    }

    public p<List<ActivityItem>> getCourses() {
        return courses;
    }

    public p<String> getErrorMessage() {
        return errorMessage;
    }

    public void checkLogin() {
        new Thread(() -> {
            String rawJson = HttpUtil.fetchWithCookie("https://mooc1-api.chaoxing.com/mycourse/backclazzdata?view=json&mcode=", UserSession.getCookie(context));
            try {
                e_2 json = a_2.j(rawJson);
                int result = json.w("result");
                if (result != 1)
                    errorMessage.j("cookie");
            } catch (Exception any) {
                errorMessage.j("cookie");
            }
        }).start();
    }

    public void loadCourses() {
        if (UserSession.getCourses(context) != null) {
            courses.l(UserSession.getCourses(context));
            return;
        }
        new Thread(() -> {
            String rawJson = HttpUtil.fetchWithCookie("https://mooc1-api.chaoxing.com/mycourse/backclazzdata?view=json&mcode=", UserSession.getCookie(context));
            try {
                parseAndSaveCourses(rawJson);
            } catch (Exception e) {
                e.printStackTrace();
                getErrorMessage().j("加载课程失败，请尝试重新登录");
            }
        }).start();
    }

    public final void parseAndSaveCourses(String rawJsonString) {
        e_2 json = a_2.j(rawJsonString);
        int result = json.w("result");
        if (1 == result) {
            // read name and id of every lesson from json
            List<ActivityItem> cache = new ArrayList<>();
            b_2 channelList = json.x("channelList");
            for (e_2 channel : (Iterable<e_2>) (Iterable) channelList) {
                String roleType = channel.y("content").z("roletype");
                if (!"3".equals(roleType))
                    continue;
                String classId = channel.y("content").z("id");
                String cpi = channel.y("content").z("cpi");
                e_2 obj = channel.y("content").y("course").x("data").v(0);
                String teacher = obj.z("teacherfactor");
                String name = obj.z("name");
                String pic = obj.z("imageurl");
                String id = obj.z("id");
                cache.add(new ActivityItem(classId, id, name, teacher, pic, cpi));
            }
            getCourses().j(cache);

            // save the courses to Preferences to make liveData cache
            String courses = a_2.p(cache);
            SharedPreferences.Editor pref = context.getSharedPreferences("user", Context.MODE_PRIVATE).edit();
            pref.putString("courses", courses);
            pref.apply();
        }
    }

    public void startPickService(ActivityItem course) {
        Intent intentService = new Intent(getContext(), AnsIntentService.class);
        intentService.putExtra("url", "https://mobilelearn.chaoxing.com/widget/pcpick/stu/index?courseId=" + course.getId() + "&jclassId=" + course.getType());
        intentService.putExtra("course", course.getName());
        getContext().startService(intentService);
    }

    public static void loadImage(ImageView imageView, String imageUrl) {
        c.b.a.b_2.t(imageView.getContext())
                .q(imageUrl)
                .T(R.mipmap.ic_launcher)
                .i(R.mipmap.ic_launcher)
                .t0(imageView);
    }
}
