/*
 * Publishes the app-private file "log" to observers every ten seconds and can truncate it.
 * startPolling runs a loop on a new thread until stopPolling clears the volatile flag. A missing
 * or unreadable file posts a fixed fallback text instead.
 */
package app.viewmodel;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import android.app.Application;
import android.content.Context;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogViewModel extends AndroidViewModel {
    public MutableLiveData<String> logText;
    /**
     * volatile so the worker thread sees the write from stopPolling. Nothing sets it back to true,
     * so a startPolling call after stopPolling ends its loop at once.
     */
    public volatile boolean polling;

    public LogViewModel(Application application) {
        super(application);
        logText = new MutableLiveData<>();
        polling = true;
    }

    public void startPolling() throws IOException {
        new Thread(() -> {
            // The flag is checked only between passes, so stopping can take up to ten seconds.
            while (polling) {
                StringBuilder log = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(getApplication().openFileInput("log")))) {
                    String cur;
                    while ((cur = reader.readLine()) != null) {
                        // readLine drops line breaks, so lines are joined without separators.
                        log.append(cur);
                    }
                    logText.postValue(log.toString());
                    Thread.sleep(10000);
                } catch (IOException | InterruptedException e) {
                    logText.postValue("日志为空");
                    // keep the polling interval when the log cannot be read
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }).start();
    }

    public void clearLog() throws IOException {
        try(FileOutputStream fout = getApplication().openFileOutput("log", Context.MODE_PRIVATE)) {
            // MODE_PRIVATE opens the file for overwrite, so writing nothing leaves it empty and
            // the next poll posts "".
            fout.write("".getBytes());
        }
    }

    public void stopPolling() {
        polling = false;
    }
}
