/*
 * Reads and writes plain text on the system clipboard through ClipboardManager, returning an empty
 * string when there is nothing to read.
 */
package app.data.account;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

import java.util.Objects;

public class ClipboardUtil {
    // 获取剪贴板内容
    public static String getClipboardText(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the first item of the primary clip is read.
        if (clipboard != null && clipboard.hasPrimaryClip() && Objects.requireNonNull(clipboard.getPrimaryClip()).getItemCount() > 0) {
            CharSequence text = clipboard.getPrimaryClip().getItemAt(0).getText();
            String s = String.valueOf(text);
            if (!TextUtils.isEmpty(s)) {
                return s;
            }
        }
        return "";
    }

    // 复制内容到剪贴板
    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Setting this clip replaces whatever primary clip was there before.
        ClipData clip = ClipData.newPlainText("Label", text);
        clipboard.setPrimaryClip(clip);
    }
}
