/*
 * Checks the course list against the test server: its rows, pictures and cache, a load that lands
 * while another screen is open, an expired cookie leading back to login, each course menu action,
 * and the task list built from a course outline.
 */
package cn.daltaza.chaoxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.model.ClassInfo;

import cn.chengzhi.chaoxinh.R;
import cn.daltaza.chaoxing.service.AnsIntentService;
import cn.daltaza.chaoxing.view.ChaoXingFragment;

import org.junit.Test;

public class CourseTest extends AppTestBase {

    private RecyclerView courseList(MainActivity activity) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Ready only once both courses are listed and the second row has a view, so its picture
        // can be checked.
        await("courses listed", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2
                && list.findViewHolderForAdapterPosition(1) != null);
        return list;
    }

    @Test
    public void listShowsTheStudentsCoursesWithPicturesAndCachesThem() throws Exception {
        logIn();
        RecyclerView list = courseList(start().get());
        TextView name = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_name);
        TextView teacher = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_detail);
        assertEquals("高等数学", name.getText().toString());
        assertEquals("王老师", teacher.getText().toString());
        ImageView picture = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_picture);
        // Glide loads the picture asynchronously, so the test waits until the request completes.
        await("course picture", () -> pictureLoaded(picture));
        // The course cache in the user preferences must name the second course and must not
        // contain 程序设计.
        String cache = app.getSharedPreferences("user", 0).getString("courses", "");
        assertTrue(cache.contains("大学英语") && !cache.contains("程序设计"));
    }

    @Test
    public void coursesLoadedWhileAwayShowOnReturn() throws Exception {
        logIn();
        MainActivity activity;
        // the stand-in answers the course load only once the screen is left
        synchronized (platform) {
            activity = start().get();
            openDrawerItem(activity, R.id.nav_log);
        }
        // Back returns to the course screen, whose list must now show the courses that arrived
        // meanwhile.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        courseList(activity);
    }

    @Test
    public void deadCookieAsksToLogOutAndRestartsIntoLogin() throws Exception {
        // A stored cookie the server no longer accepts, with a phone and a name, as if the user
        // had logged in earlier.
        app.getSharedPreferences("user", 0).edit().putString("cookie", "_uid=1234567; vc3=expired")
                .putString("phone", PHONE).putString("name", "张三").apply();
        MainActivity activity = start().get();
        await("cookie dialog", () -> latestDialog() != null && latestDialog().findViewById(android.R.id.message) != null
                && ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString().contains("cookie"));
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming clears the cookie, keeps the phone in the "input" preferences for the login
        // form, finishes the activity and asks for a new MainActivity.
        assertEquals("", app.getSharedPreferences("user", 0).getString("cookie", ""));
        assertEquals(PHONE, app.getSharedPreferences("input", 0).getString("phone", ""));
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The restarted activity must open on login with the saved phone filled in.
        MainActivity restarted = start().get();
        assertEquals(R.id.loginFragment, destination(restarted));
        assertEquals("saved phone filled in", PHONE, text(restarted.getWindow().getDecorView(), R.id.phone));
    }

    @Test
    public void courseMenuStartsQuickAnswersOpensListsHidesAndShowsStudyData() throws Exception {
        logIn();
        MainActivity activity = start().get();
        RecyclerView list = courseList(activity);

        // Item 0 starts the answer service with the course's URL, ending in its course and class
        // ids, and with its name.
        pickCourseMenuItem(list, 0, 0);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AnsIntentService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getStringExtra("url").endsWith("courseId=200001&jclassId=300001"));
        assertEquals("高等数学", service.getStringExtra("course"));
        // Closes the latest dialog before the next menu is opened.
        latestDialog().dismiss();

        // Items 1 and 2 open the task and activity screens; after each pop the list is fetched
        // again, since its view was rebuilt.
        pickCourseMenuItem(list, 0, 1);
        assertEquals(R.id.taskFragment, destination(activity));
        activity.navController.popBackStack();
        idle();
        pickCourseMenuItem(courseList(activity), 0, 2);
        assertEquals(R.id.activityFragment, destination(activity));
        activity.navController.popBackStack();
        idle();

        // Item 4 on the second course opens the study data page in the web screen.
        pickCourseMenuItem(courseList(activity), 1, 4);
        assertEquals(R.id.webFragment, destination(activity));
        assertEquals("https://intellectual-education-ans.chaoxing.com/studentportrait/index",
                shadowOf(((ChaoXingFragment) current(activity)).webView).getLastLoadedUrl());
        activity.navController.popBackStack();
        idle();

        list = courseList(activity);
        // Item 3 hides the first course from the list and from the cache, leaving only the second.
        pickCourseMenuItem(list, 0, 3);
        assertEquals(1, list.getAdapter().getItemCount());
        String cache = app.getSharedPreferences("user", 0).getString("courses", "");
        assertFalse(cache.contains("高等数学"));
        assertTrue(cache.contains("大学英语"));
    }

    @Test
    public void taskListShowsChaptersAndTheirSectionsOpenTasks() throws Exception {
        logIn();
        MainActivity activity = start().get();
        // Item 1 on the first course opens its task list, whose adapter is set after a background
        // fetch.
        pickCourseMenuItem(courseList(activity), 0, 1);
        ExpandableListView tasks = (ExpandableListView) current(activity).getView();
        await("chapters", () -> tasks.getExpandableListAdapter() != null);
        ExpandableListAdapter adapter = tasks.getExpandableListAdapter();
        // The outline from the test server holds two chapters; the first has two sections, the
        // first of them with a task count of 2, shown as its label and name.
        assertEquals(2, adapter.getGroupCount());
        assertEquals("1 函数与极限", adapter.getGroup(0));
        assertEquals(2, adapter.getChildrenCount(0));
        ClassInfo section = (ClassInfo) adapter.getChild(0, 0);
        assertEquals(2, section.getStatus());
        assertEquals("1.1 映射与函数", ((TextView) adapter.getChildView(0, 0, false, null, tasks)
                .findViewById(R.id.task_childs)).getText().toString());
        assertEquals(1, adapter.getChildrenCount(1));
    }
}
