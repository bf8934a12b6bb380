package app.viewmodel;

import a.q.p;

import android.app.Application;
import android.content.Context;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogViewModel extends a.q.a_2 {
    public p<String> logText;
    public boolean polling;

    public LogViewModel(Application application) {
        super(application);
        logText = new p<>();
        polling = true;
    }

    public void startPolling() throws IOException {
        new Thread(() -> {
            while (polling) {
                StringBuilder log = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(f().openFileInput("log")))) {
                    String cur;
                    while ((cur = reader.readLine()) != null) {
                        log.append(cur);
                    }
                    logText.j(log.toString());
                    Thread.sleep(10000);
                } catch (IOException | InterruptedException e) {
                    logText.j("日志为空");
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
        try(FileOutputStream fout = f().openFileOutput("log", Context.MODE_PRIVATE)) {
            fout.write("".getBytes());
        }
    }

    public void stopPolling() {
        polling = false;
    }
}
