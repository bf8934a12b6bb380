/*
 * Gates the app behind a one-time unlock and a periodic announcement, both tracked in the "check"
 * preferences file. Until "status" is true, checkAnnouncement shows an image dialog and returns
 * false, and it unlocks once the clipboard text equals HashUtil.generateToken(). After unlock it
 * returns true. When two hours have passed since "time", it also fetches announcement text on a
 * background thread and shows it on the UI thread, unless the reply is the switch-off string it
 * compares against.
 */
package app.data.account;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import cn.chengzhi.chaoxinh.R;

public class AnnouncementChecker {
    /**
     * Returns false only while locked; the unlocked path always returns true, whatever the
     * background fetch later does.
     */
    public static boolean checkAnnouncement(Context context, AppCompatActivity activity) {
        SharedPreferences pref = context.getSharedPreferences("check", Context.MODE_PRIVATE);
        boolean checked = pref.getBoolean("status", false);
        // "time" defaults to 0, so the first unlocked call is always past the interval.
        long lastCheckTime = pref.getLong("time", 0);
        long now = System.currentTimeMillis();
        if (!checked) {
            ImageView imageView = new ImageView(context);
            imageView.setImageDrawable(context.getDrawable(R.drawable.weixin));
            imageView.setMaxHeight(300);
            imageView.setMaxWidth(300);
            // The dialog can't be cancelled, so the user must pick a button: the positive one
            // hands off to OpenLinkClickListener and the negative one does nothing.
            new MaterialAlertDialogBuilder(activity)
                    .setView(imageView)
                    .setCancelable(false)
                    .setPositiveButton("公众号二维码", new OpenLinkClickListener(context, activity))
                    .setNegativeButton("我知道了", new NoOpClickListener())
                    .show();
            // Posting defers the clipboard read to the UI thread's queue, after the dialog is
            // shown. The check runs once per call, so an unlock only takes effect on a later call.
            activity.getWindow().getDecorView().post(() -> {
                // Unlocked once the clipboard holds the current token
                String s = ClipboardUtil.getClipboardText(context);
                // The token depends on the current time, so the clipboard must match the value
                // computed at this moment.
                if (HashUtil.generateToken().equals(s)) {
                    SharedPreferences.Editor edit = context.getSharedPreferences("check", Context.MODE_PRIVATE).edit();
                    edit.putBoolean("status", true);
                    edit.apply();
                }
            });
            return false;
        } else {
            // 2 * 60 * 60 * 1000 = 7,200,000 ms, which is two hours.
            if (now - lastCheckTime >= 2 * 60 * 60 * 1000) {
                System.out.println("大于");
                // The fetch blocks, so it runs off the UI thread, and the dialog is then built
                // through runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String result = HttpUtil.fetchWithCookie("gg", "");
                        // Any other reply, including "" from a failed fetch, still shows the
                        // dialog.
                        if (!"关闭".equals(result)) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new MaterialAlertDialogBuilder(context)
                                            .setTitle("公告")
                                            .setMessage(result)
                                            .setCancelable(false)
                                            .setMessage("关注公众号【示例开发组】获取更多软件\n" +
                                                    "更多科技小知识欢迎关注公众号\n" +
                                                    "请及时关注公众号获取最新公告").setPositiveButton("公众号二维码", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            SharedPreferences.Editor edit = context.getSharedPreferences("check", Context.MODE_PRIVATE).edit();
                                                            // The timestamp is saved only when the positive
                                                            // button is pressed, so closing with the other
                                                            // button leaves "time" unchanged and the
                                                            // announcement returns on the next call. now is the
                                                            // time captured at the start of checkAnnouncement.
                                                            edit.putLong("time", now);
                                                            edit.apply();
                                                        }
                                                    })
                                                    .setNegativeButton("我知道了", null)
                                                    .show();
                                }
                            });
                        }
                    }
                }).start();
            }
        }
        return true;
    }
}
