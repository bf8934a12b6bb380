package app.data.account;

import android.content.DialogInterface;

public class NoOpClickListener implements DialogInterface.OnClickListener {
    public NoOpClickListener() {
    }

    /**
     * This method will be invoked when a button in the dialog is clicked.
     *
     * @param dialog The dialog that received the click.
     * @param which  The button that was clicked (e.g.
     *               {@link android.content.DialogInterface#BUTTON_POSITIVE}) or the position
     *               of the item clicked.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
