/*
 * Keeps the logged-in user's profile, cookie and course list in static fields backed by the "user"
 * preferences file. Each getter treats a null field as not yet loaded, reads the stored value once
 * and caches it. load fills most fields in one pass, and saveCourses and clearCourses keep memory
 * and storage in step. logout wipes both after saving the phone number to the "input" file for the
 * login form.
 */
package app.data.account;

import android.content.Context;
import android.content.SharedPreferences;

import app.model.ActivityItem;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserSession {
        public static String name;
        public static String schoolName;
        public static String cookie;
        public static String uid;
        public static String phone;
        public static String pic;
        public static List<ActivityItem> courses;

        public static String getCookie(Context context) {
            // A missing key yields "", which is cached, so later calls skip the preferences even
            // when nobody is logged in.
            if (cookie != null) return cookie;
            cookie = context
                    .getSharedPreferences("user", Context.MODE_PRIVATE)
                    .getString("cookie", "");
            return cookie;
        }

        public static List<ActivityItem> getCourses(Context context) {
            // If parsing yields null, the field stays null and the next call reads the preferences
            // again. CourseViewModel.loadCourses relies on a non-null result to skip the network.
            if (courses != null) return courses;
            String json = context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("courses", "");
            courses = JSON.parseArray(json, ActivityItem.class);
            return courses;
        }

        public static String getSavedPhone(Context context) {
            // Reads the separate "input" file, which logout fills and which survives the clearing
            // of "user".
            return context.getSharedPreferences("input", Context.MODE_PRIVATE).getString("phone", "");
        }

        public static String getName(Context context) {
            if (name != null) return name;
            name = context
                    .getSharedPreferences("user", Context.MODE_PRIVATE)
                    .getString("name", "");
            return name;
        }

        public static String getPhone(Context context) {
            if (phone != null) return phone;
            phone = context
                    .getSharedPreferences("user", Context.MODE_PRIVATE)
                    .getString("phone", "");
            return phone;
        }

        public static String getPic(Context context) {
            if (pic != null) return pic;
            pic = context
                    .getSharedPreferences("user", Context.MODE_PRIVATE)
                    .getString("pic", "");
            return pic;
        }

        public static String getSchoolName(Context context) {
            if (schoolName != null) return schoolName;
            schoolName = context
                    .getSharedPreferences("user", Context.MODE_PRIVATE)
                    .getString("schoolname", "");
            return schoolName;
        }

        public static String getUid(Context context) {
            if (uid != null) return uid;
            // Matches "_uid=" followed by 6 to 11 digits. The +5 skips the five-character "_uid="
            // prefix, so a cookie containing "_uid=12345678;" gives "12345678". The substring
            // reads the cookie field, which getCookie has just set.
            Matcher matcher = Pattern.compile("_uid=\\d{6,11}").matcher(getCookie(context));
            if (matcher.find()) uid = cookie.substring(matcher.start() + 5, matcher.end());
            else uid = "";
            return uid;
        }

        public static void saveCourses(Context context, List<ActivityItem> courses) {
            UserSession.courses = courses;
            String json = JSON.toJSONString(courses);
            SharedPreferences.Editor pref = context.getSharedPreferences("user", Context.MODE_PRIVATE).edit();
            pref.putString("courses", json);
            pref.apply();
        }

        /**
         * Overwrites the cached fields with stored values. uid is left untouched and is derived
         * from the cookie on demand.
         */
        public static void load(Context context) {
            SharedPreferences pref = context.getSharedPreferences("user", Context.MODE_PRIVATE);
            UserSession.name = pref.getString("name", "");
            UserSession.schoolName = pref.getString("schoolname", "");
            UserSession.phone = pref.getString("phone", "");
            UserSession.cookie = pref.getString("cookie", "");
            UserSession.pic = pref.getString("pic", "");
            String json = pref.getString("courses", "");
            // Courses are replaced only when the stored JSON is non-empty, so an existing
            // in-memory list survives an empty store.
            if (!json.isEmpty()) {
                UserSession.courses = JSON.parseArray(json, ActivityItem.class);
            }
        }

        public static void logout(Context context) {
            SharedPreferences pref = context.getSharedPreferences("input", Context.MODE_PRIVATE);
            // Must run before the "user" file is cleared below, since getPhone may read the phone
            // from there.
            pref.edit().putString("phone", UserSession.getPhone(context)).apply();
            // name and schoolName get fixed non-null values, so their getters return these instead
            // of rereading storage until load runs. The fields set to null reread storage and find
            // it cleared.
            UserSession.name = "name";
            UserSession.schoolName = "未知学校";
            UserSession.phone = null;
            UserSession.uid = null;
            UserSession.cookie = null;
            UserSession.pic = null;
            UserSession.courses = null;
            pref = context.getSharedPreferences("user", Context.MODE_PRIVATE);
            pref.edit().clear().apply();
        }

        public static void clearCourses(Context context) {
            courses = null;
            SharedPreferences pref = context.getSharedPreferences("user", Context.MODE_PRIVATE);
            pref.edit().remove("courses").apply();
        }
}
