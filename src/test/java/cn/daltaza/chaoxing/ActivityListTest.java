/*
 * Drives the course list into a course's activity list against the test server and checks two
 * things: that a list opened with no network stays empty and loads when opened again, and how
 * tapping each kind of activity behaves. Helpers open the list, tap a row by its name and read the
 * URL last loaded into the web screen.
 */
package cn.daltaza.chaoxing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.CourseItemAdapter;
import app.model.ActivityItem;

import cn.chengzhi.chaoxinh.R;
import cn.daltaza.chaoxing.view.ChaoXingFragment;

import java.util.List;

import org.junit.Test;

public class ActivityListTest extends AppTestBase {

    private RecyclerView openActivities(MainActivity activity) throws InterruptedException {
        RecyclerView courses = activity.findViewById(R.id.recycler_view);
        await("courses listed", () -> courses.getAdapter() != null && courses.findViewHolderForAdapterPosition(0) != null);
        // Menu item 2 of the first course opens its activity list.
        pickCourseMenuItem(courses, 0, 2);
        RecyclerView list = activity.findViewById(R.id.recyclerview_activity);
        await("activities listed", () -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(0) != null);
        return list;
    }

    private static void tap(RecyclerView list, String name) {
        List<ActivityItem> items = ((CourseItemAdapter) list.getAdapter()).items;
        // The row is found by name in the adapter's items; a missing name fails the test through
        // get().
        int row = items.indexOf(items.stream().filter(item -> item.getName().equals(name)).findFirst().get());
        // Scrolling first gives the row a view holder to click.
        list.scrollToPosition(row);
        idle();
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        idle();
    }

    private static String webUrl(MainActivity activity) {
        return shadowOf(((ChaoXingFragment) current(activity)).webView).getLastLoadedUrl();
    }

    @Test
    public void aListLoadedWithNoNetworkStaysEmptyAndLoadsWhenOpenedAgain() throws Exception {
        logIn();
        MainActivity activity = start().get();
        RecyclerView courses = activity.findViewById(R.id.recycler_view);
        await("courses listed", () -> courses.getAdapter() != null && courses.findViewHolderForAdapterPosition(0) != null);
        cutNetwork();
        pickCourseMenuItem(courses, 0, 2);
        // Gives the failed request time to finish before checking that no adapter was set.
        Thread.sleep(500);
        idle();
        assertEquals(null, ((RecyclerView) activity.findViewById(R.id.recyclerview_activity)).getAdapter());
        restoreNetwork();
        // Going back and opening the list again shows the load is retried rather than kept empty.
        activity.navController.popBackStack();
        idle();
        openActivities(activity);
    }

    @Test
    public void signInsSignOnceAndOtherActivitiesOpenTheirPages() throws Exception {
        // Types 2, 4, 5 and 19 are started in class 300001 before login, so the list holds them
        // when it loads.
        startActivity(2, "随堂签到");
        String quiz = startActivity(4, "抢答一");
        startActivity(5, "投票");
        startActivity(19, "讨论");
        logIn();
        MainActivity activity = start().get();
        RecyclerView list = openActivities(activity);
        assertEquals(5, list.getAdapter().getItemCount());

        tap(list, "随堂签到");
        await("signed", () -> snackbarShows(activity, "success"));
        // A second tap on the same sign-in must show the already-signed message and leave the
        // screen on the activity list.
        tap(list, "随堂签到");
        await("signed once", () -> snackbarShows(activity, "您已签到过了"));
        assertEquals(R.id.activityFragment, destination(activity));

        tap(list, "抢答一");
        assertEquals(R.id.webFragment, destination(activity));
        assertEquals(System.getProperty("stub.url") + "/page/active?activeId=" + quiz, webUrl(activity));
        activity.navController.popBackStack();
        idle();

        // Popping back rebuilds the list's view, so it is looked up again.
        list = activity.findViewById(R.id.recyclerview_activity);
        tap(list, "投票");
        assertEquals("https://mobilelearn.chaoxing.com/widget/pcpick/main/index?courseId=200001&jclassId=300001&fid=0&status=0&s=",
                webUrl(activity));
    }
}
