/*
 * Renders the app for a person to look at rather than checking anything. launch starts
 * MainActivity and, when the system properties are given, logs in. It then draws the decor view,
 * plus any showing dialog on top of it, into one bitmap and walks both view trees to print their
 * visible texts. run is the shared way to let time pass, and printTexts is the shared text dump.
 */
package cn.daltaza.chaoxing;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import cn.chengzhi.chaoxinh.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command, not a test (left out of the test run): starts the server stand-in and MainActivity
 * under Robolectric, prints the texts on the screen and saves target/screen.png. With -Dphone and
 * -Dpassword it logs in on the login screen first and shows the drawer and the course list.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestBase {

    /**
     * Sleeps in 100 ms steps and idles after each one, so background threads and the main looper
     * both move forward. For example, run(3) gives 30 steps: about three seconds plus the idle
     * time.
     */
    private static void run(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(100);
            idle();
        }
    }

    private static void printTexts(View view) {
        // An invisible view skips its whole subtree. Any TextView, including buttons and edit
        // fields, prints its text when the text is non-empty.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }

    @Test
    public void launch() throws Exception {
        MainActivity activity = start().get();
        run(3);
        String phone = System.getProperty("phone");
        if (phone != null) {
            ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            ((EditText) activity.findViewById(R.id.phone)).setText(phone);
            ((EditText) activity.findViewById(R.id.password)).setText(System.getProperty("password", ""));
            activity.findViewById(R.id.login_button).performClick();
            run(5);
            ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
            run(2);
        }
        View screen = activity.getWindow().getDecorView();
        // The qualifier gives a 360 by 640 dp screen at xhdpi, so the bitmap is about 720 by 1280
        // pixels once the view is laid out.
        Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(png);
        screen.draw(canvas);
        System.out.println("Screen:");
        printTexts(screen);
        Dialog dialog = latestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            // Centres the dialog on the screen. For example, a 720-pixel-wide screen and a
            // 600-pixel-wide dialog window give a shift of 60 pixels.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            System.out.println("Dialog:");
            printTexts(window);
        }
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }
}
