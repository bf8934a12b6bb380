/*
 * Tests the settings screen: picking, uploading, replacing and deleting the sign picture; refusing
 * a picked picture that has no file path; and saving text settings with a 20-character cap on the
 * cloud address. Gallery, registered under the media authority, answers the picker's content Uri
 * with the path that pick sets. typeInto drives the preference edit dialogs.
 */
package cn.daltaza.chaoxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import cn.chengzhi.chaoxinh.R;
import cn.daltaza.chaoxing.view.SettingFragment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class SettingsTest extends AppTestBase {

    /** The gallery: a picked picture's content Uri resolves to its file. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by pick before each answer. When it is null, the query yields one row whose data
         * column is null.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the Uri and every filter and returns a single row, so any image Uri resolves to
         * the current path.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private SettingFragment openSettings(MainActivity activity) {
        openDrawerItem(activity, R.id.nav_setting);
        return (SettingFragment) current(activity);
    }

    /** Answers the gallery request with a picture file, or with no file path when name is null. */
    private void pick(MainActivity activity, String name) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        // Cleared first so a path from an earlier call cannot leak into a request that should have
        // none.
        Gallery.path = null;
        if (name != null) {
            File picture = new File(app.getCacheDir(), name);
            // Copies a picture from the app's resources using a path resolved against the working
            // directory, so the tests expect to run from the module folder.
            Files.write(picture.toPath(), Files.readAllBytes(new File("src/main/res/drawable/weixin.png").toPath()));
            Gallery.path = picture.getPath();
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
    }

    private static void typeInto(SettingFragment settings, String key, String value) {
        settings.findPreference(key).performClick();
        idle();
        // The edit dialog is a fragment that the preference library adds under this tag. The idle
        // before it lets that transaction run.
        DialogFragment edit = (DialogFragment) settings.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        ((EditText) edit.getDialog().findViewById(android.R.id.edit)).setText(value);
        ((AlertDialog) edit.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void signPictureIsUploadedShownChangedAndDeleted() throws Exception {
        Robolectric.setupContentProvider(Gallery.class, "media");
        logIn();
        MainActivity activity = start().get();
        SettingFragment settings = openSettings(activity);
        SharedPreferences user = app.getSharedPreferences("user", 0);

        settings.findPreference("sign_pic").performClick();
        idle();
        pick(activity, "first.png");
        await("uploaded", () -> snackbarShows(activity, "上传成功"));
        String firstId = user.getString("objectId", "");
        // objectId comes from the upload reply, while sign_pic keeps the path of the picked file.
        assertTrue(firstId.matches("[0-9a-f]{32}"));
        assertTrue(user.getString("sign_pic", "").endsWith("first.png"));

        settings.findPreference("sign_pic").performClick();
        idle();
        // With a picture already set, a click opens this dialog instead of the picker. Its
        // negative button starts a new pick.
        AlertDialog shown = (AlertDialog) latestDialog();
        assertTrue(shown.isShowing());
        shown.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        pick(activity, "second.png");
        await("changed", () -> user.getString("sign_pic", "").endsWith("second.png"));
        // Replacing the picture uploads again, so a different objectId must be stored.
        assertNotEquals(firstId, user.getString("objectId", ""));

        settings.findPreference("sign_pic").performClick();
        idle();
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("", user.getString("objectId", ""));
        assertEquals("", user.getString("sign_pic", ""));
    }

    @Test
    public void aPickedPictureWithNoFilePathIsNotUploaded() throws Exception {
        Robolectric.setupContentProvider(Gallery.class, "media");
        logIn();
        MainActivity activity = start().get();
        openSettings(activity).findPreference("sign_pic").performClick();
        idle();
        pick(activity, null);
        idle();
        assertEquals("", app.getSharedPreferences("user", 0).getString("sign_pic", ""));
    }

    @Test
    public void settingsAreKeptForTheServicesAndALongCloudAddressIsRefused() throws Exception {
        logIn();
        MainActivity activity = start().get();
        SettingFragment settings = openSettings(activity);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // The defaults must already be in the shared preferences, as strings, before any edit is
        // made.
        assertEquals("180", preferences.getString("signtime", ""));
        assertEquals("1", preferences.getString("anstime", ""));
        typeInto(settings, "address", "第一教学楼");
        assertEquals("第一教学楼", preferences.getString("address", ""));

        // Twenty-one characters is one over the cap, so the change is refused with a message and
        // the stored value stays empty. Exactly twenty characters, two lines below, is kept.
        typeInto(settings, "cloud_address", "123456789012345678901");
        assertTrue(snackbarShows(activity, "修改失败，最大长度不能超过20"));
        assertEquals("", preferences.getString("cloud_address", ""));
        typeInto(settings, "cloud_address", "12345678901234567890");
        assertEquals("12345678901234567890", preferences.getString("cloud_address", ""));
    }
}
