package cn.daltaza.chaoxing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.data.account.UserSession;
import app.viewmodel.LoginViewModel;

import cn.chengzhi.chaoxinh.R;

import com.google.android.material.navigation.NavigationView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import platform.PlatformStub;

/** Starts the server stand-in once, resets it and the session before each test, and waits for background work. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String PHONE = "13800000001";
    protected static final String PASSWORD = "pass1234";
    protected final Application app = RuntimeEnvironment.getApplication();
    /** The stand-in; holding its lock holds back its answers. */
    protected static PlatformStub platform;
    /** Exceptions that no thread caught: each would end the app's process. */
    protected final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    @Before
    public void resetStubAndSession() throws Exception {
        if (platform == null) {
            platform = PlatformStub.start(0);
        }
        restoreNetwork();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        stub("/stub/reset");
        // the factory keeps the first test's Application; the app has only one
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
        UserSession.name = UserSession.schoolName = UserSession.cookie = UserSession.uid = null;
        UserSession.phone = UserSession.pic = null;
        UserSession.courses = null;
    }

    @After
    public void noThreadCrashed() {
        assertTrue(String.valueOf(crashes), crashes.isEmpty());
    }

    /** Points the app's requests at an address where nothing answers, as with no network. */
    protected static void cutNetwork() throws IOException {
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("stub.url", "http://127.0.0.1:" + closed.getLocalPort());
        }
    }

    protected static void restoreNetwork() {
        System.setProperty("stub.url", platform.url());
    }

    /** A GET on the stand-in, as a teacher or a phone would do it. */
    protected static String stub(String pathAndQuery) throws IOException {
        try (InputStream in = new URL(System.getProperty("stub.url") + pathAndQuery).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Starts an open activity of a type in class 300001 on the stand-in, as a teacher does; answers its id. */
    protected static String startActivity(int type, String name) throws IOException {
        return stub("/stub/start?classId=300001&type=" + type + "&name=" + URLEncoder.encode(name, "UTF-8"));
    }

    /** Opens a top-level screen from the drawer. */
    protected static void openDrawerItem(MainActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Lets the main looper run until the condition holds, for work done on the app's threads. */
    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(40);
            idle();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** Logs in through the app's own view model, as the login screen does. */
    protected void logIn() throws Exception {
        LoginViewModel login = new LoginViewModel(app);
        login.phone.setValue(PHONE);
        login.password.setValue(PASSWORD);
        login.login();
        await("logged in", () -> login.getLoginResult().getValue() != null);
        UserSession.cookie = null;
    }

    protected static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    protected static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    protected static int destination(MainActivity activity) {
        return activity.navController.getCurrentDestination().getId();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Whether Glide finished loading a picture into the view (a placeholder doesn't count). */
    protected static boolean pictureLoaded(ImageView view) {
        Object request = view.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        return request != null && ((com.bumptech.glide.request.Request) request).isComplete();
    }

    /** Opens the course menu of a row and picks an item from it. */
    protected static void pickCourseMenuItem(RecyclerView list, int row, int item) {
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        idle();
        shadowOf(((AlertDialog) latestDialog()).getListView()).performItemClick(item);
        idle();
    }

    /** Whether a Snackbar with this text is on the screen. */
    protected static boolean snackbarShows(MainActivity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.stream().anyMatch(v -> v.getId() == com.google.android.material.R.id.snackbar_text);
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
