package app.data.account;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class OpenLinkClickListener implements DialogInterface.OnClickListener {
    public final Context context;
    public final AppCompatActivity activity;

    public OpenLinkClickListener(Context context, AppCompatActivity activity) {
        this.context = context;
        this.activity = activity;
    }

    /**
     * This method will be invoked when a button in the dialog is clicked.
     *
     * @param dialog The dialog that received the click.
     * @param which  The button that was clicked (e.g.
     *               {@link DialogInterface#BUTTON1}) or the position
     *               of the item clicked.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Uri uri = Uri.parse("http://p.ananas.chaoxing.com/star3/origin/63f5cb6dd08cd23929e2f74c2c7cc687.png");

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivityForResult(intent, -1);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "暂时无法打开", Toast.LENGTH_SHORT).show();
        }
    }
}
