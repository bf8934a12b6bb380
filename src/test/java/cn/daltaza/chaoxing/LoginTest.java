/*
 * Drives both login paths from the login screen. A password attempt fails and then succeeds. A QR
 * login must ignore a confirmation that arrives after its dialog was cancelled, and must finish
 * only after a confirmation while the dialog is open. courseListShown is the shared end check for
 * a completed login.
 */
package cn.daltaza.chaoxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import cn.chengzhi.chaoxinh.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

    private static void courseListShown(MainActivity activity) throws InterruptedException {
        await("course screen", () -> destination(activity) == R.id.nav_course);
        RecyclerView courses = activity.findViewById(R.id.recycler_view);
        // The adapter can still be null while the course request runs, so it is checked before its
        // count is read. Two is the number of courses the logged-in account is expected to have.
        await("courses listed", () -> courses.getAdapter() != null && courses.getAdapter().getItemCount() == 2);
    }

    @Test
    public void passwordLoginStaysOnAWrongPasswordAndReachesTheCourses() throws Exception {
        MainActivity activity = start().get();
        ((EditText) activity.findViewById(R.id.phone)).setText(PHONE);
        ((EditText) activity.findViewById(R.id.password)).setText("wrong");
        activity.findViewById(R.id.login_button).performClick();
        // The toast shows the server's own message for a wrong password, and the screen must stay
        // on the login destination.
        await("server's message", () -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.id.loginFragment, destination(activity));

        ((EditText) activity.findViewById(R.id.password)).setText(PASSWORD);
        activity.findViewById(R.id.login_button).performClick();
        courseListShown(activity);
        assertTrue(app.getSharedPreferences("user", 0).getString("cookie", "").contains("_uid=1234567"));
        assertEquals("张三", app.getSharedPreferences("user", 0).getString("name", ""));
    }

    @Test
    public void qrLoginPollsUntilThePhoneConfirmsAndStopsWhenCancelled() throws Exception {
        MainActivity activity = start().get();
        // A new install opens the activation dialog at start, so the QR dialog is told apart from
        // it by identity rather than by type.
        Dialog activation = latestDialog();
        activity.findViewById(R.id.qr_login_button).performClick();
        await("QR dialog", () -> latestDialog() != activation && latestDialog().isShowing());
        Dialog cancelled = latestDialog();
        ((AlertDialog) cancelled).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("ok", stub("/stub/confirmqr?phone=" + PHONE));
        // The sleep and idle give any leftover polling time to run. After a cancel, the confirmed
        // code must not log the user in.
        Thread.sleep(1500);
        idle();
        assertEquals("cancelled", R.id.loginFragment, destination(activity));

        activity.findViewById(R.id.qr_login_button).performClick();
        await("QR dialog again", () -> latestDialog() != cancelled && latestDialog().isShowing());
        Dialog qr = latestDialog();
        Thread.sleep(1500);
        idle();
        assertEquals("waiting", R.id.loginFragment, destination(activity));

        assertEquals("ok", stub("/stub/confirmqr?phone=" + PHONE));
        courseListShown(activity);
        assertFalse(qr.isShowing());
    }
}
