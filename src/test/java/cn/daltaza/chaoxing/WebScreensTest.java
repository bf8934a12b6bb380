/*
 * Checks the web-based screens: the addresses that the platform, cloud and exam screens load, and
 * the form that the feedback screen posts with the user's data. It also checks that back from a
 * web screen with no history returns to the course list. Loaded addresses are read through the
 * WebView shadow.
 */
package cn.daltaza.chaoxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import cn.chengzhi.chaoxinh.R;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

public class WebScreensTest extends AppTestBase {

    private static String open(MainActivity activity, int item) {
        // Every web screen is read through the WebView with id web_fankui, so the same lookup
        // serves all of them.
        openDrawerItem(activity, item);
        return lastUrl(activity);
    }

    private static String lastUrl(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.web_fankui)).getLastLoadedUrl();
    }

    @Test
    @Config(shadows = PostRecordingWebView.class)
    public void platformCloudAndFeedbackPagesLoadWithTheSession() throws Exception {
        logIn();
        MainActivity activity = start().get();
        assertEquals("https://mooc2-ans.chaoxing.com/visit/interaction", open(activity, R.id.nav_chaoxing));
        assertEquals("https://netdisk.example", open(activity, R.id.nav_cloud));
        open(activity, R.id.nav_fankui);
        await("feedback form posted", () -> PostRecordingWebView.data != null);
        // The feedback body holds the URL-encoded name, the avatar address on the test server and
        // the phone number as openid, in that order.
        assertEquals("nickname=" + Uri.encode("张三") + "&avatar=" + Uri.encode(System.getProperty("stub.url") + "/photo/1234567.png") + "&openid=" + PHONE,
                new String(PostRecordingWebView.data, StandardCharsets.UTF_8));
    }

    @Test
    public void backLeavesAWebScreenWithNoEarlierPage() throws Exception {
        logIn();
        MainActivity activity = start().get();
        for (int item : new int[]{R.id.nav_chaoxing, R.id.nav_cloud, R.id.nav_fankui}) {
            openDrawerItem(activity, item);
            // Back with no earlier page in the WebView must pop to the course destination; this is
            // checked for each of the three screens.
            activity.getOnBackPressedDispatcher().onBackPressed();
            idle();
            assertEquals(R.id.nav_course, destination(activity));
        }
    }

    /** WebView loads nothing here: this keeps what the feedback screen posts. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * Static so the test can read it. It stays null until the feedback screen posts, which the
         * test waits for.
         */
        static byte[] data;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            data = postData;
        }
    }

    @Test
    public void examButtonsOpenTheCodePageAndTheListWithUidAndEnc() throws Exception {
        logIn();
        MainActivity activity = start().get();
        openDrawerItem(activity, R.id.nav_juan);
        // The code button loads its page at once, while the list button waits on a request, hence
        // the idle here and the await below.
        activity.findViewById(R.id.kaoshi_btn).performClick();
        idle();
        assertEquals(R.id.webFragment, destination(activity));
        assertEquals("https://mooc1-api.chaoxing.com/exam/phone/examcode", lastUrl(activity));
        activity.navController.popBackStack();
        idle();
        activity.findViewById(R.id.kaoshi_all).performClick();
        await("exam list", () -> destination(activity) == R.id.webFragment);
        assertTrue(lastUrl(activity), lastUrl(activity).matches(
                "https://mooc1-api.chaoxing.com/exam/phone/examcode/examlist\\?uid=1234567&enc=[0-9a-f]{32}"));
    }
}
