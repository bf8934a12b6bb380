/*
 * Checks the activity's starting states. A new user lands on the login screen. A logged-in user
 * sees the account header, the course list and every drawer destination. A new install shows a
 * dialog that cannot be dismissed and that blocks signing until the app is activated.
 */
package cn.daltaza.chaoxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import cn.chengzhi.chaoxinh.R;
import cn.daltaza.chaoxing.service.AnsIntentService;
import cn.daltaza.chaoxing.service.SignIntentService;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

    @Test
    public void newUserStartsOnTheLoginScreen() {
        MainActivity activity = start().get();
        assertEquals(R.id.loginFragment, destination(activity));
        assertEquals("登录", text(activity.getWindow().getDecorView(), R.id.login_button));
    }

    @Test
    public void loggedInUserSeesHeaderCoursesAndEveryDrawerItem() throws Exception {
        logIn();
        MainActivity activity = start().get();
        assertEquals(R.id.nav_course, destination(activity));
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertEquals("张三", text(nav.getHeaderView(0), R.id.header_name));
        assertEquals("示例大学", text(nav.getHeaderView(0), R.id.header_school));
        ImageView picture = nav.getHeaderView(0).findViewById(R.id.header_image);
        // The avatar arrives after the header texts, so the test waits for the drawable instead of
        // asserting it at once.
        await("avatar loaded", () -> picture.getDrawable() != null);
        RecyclerView courses = activity.findViewById(R.id.recycler_view);
        await("courses listed", () -> courses.getAdapter() != null && courses.getAdapter().getItemCount() == 2);

        // nav_course comes last, so the loop ends back on the start destination. Each item's id is
        // also the id of the destination it opens.
        int[] items = {R.id.nav_juan, R.id.nav_log, R.id.nav_setting, R.id.nav_fankui, R.id.nav_cloud, R.id.nav_chaoxing, R.id.nav_course};
        for (int item : items) {
            openDrawerItem(activity, item);
            assertEquals(item, destination(activity));
        }
    }

    @Test
    public void newInstallShowsTheActivationDialogAndTheMenuStartsNoSigning() {
        MainActivity activity = start().get();
        Dialog dialog = latestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        // The dialog's custom view holds the code picture as its first child.
        ImageView code = (ImageView) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        assertTrue(code.getDrawable() != null);
        // A back press must leave the dialog showing, and the activity stays not activated.
        dialog.onBackPressed();
        assertTrue("can't be cancelled", dialog.isShowing());
        assertFalse(activity.activated);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(activity).clickMenuItem(R.id.action_sign);
        // While the app is not activated, the sign menu item starts no service at all.
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(activity).clickMenuItem(R.id.action_stop);
        // The stop item stops both services in a fixed order: the sign service first and the
        // answer service second.
        Intent first = shadowOf(app).getNextStoppedService();
        Intent second = shadowOf(app).getNextStoppedService();
        assertEquals(SignIntentService.class.getName(), first.getComponent().getClassName());
        assertEquals(AnsIntentService.class.getName(), second.getComponent().getClassName());
    }
}
