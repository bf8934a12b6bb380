/*
 * Runs the sign and quick-answer services under Robolectric and checks what they append to the
 * app's log file and the foreground notification each one shows. It also checks how sign-in rounds
 * treat ended activities, and that scanning carries on when the network is cut and later restored.
 */
package cn.daltaza.chaoxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import app.data.account.ClipboardUtil;
import cn.daltaza.chaoxing.service.AnsIntentService;
import cn.daltaza.chaoxing.service.SignIntentService;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class ServicesTest extends AppTestBase {

    /**
     * Reads the whole app-private log file as UTF-8. A missing or unreadable file gives an empty
     * string, so a wait on its content keeps polling instead of failing.
     */
    private String log() {
        try (FileInputStream in = app.openFileInput("log")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    @Test
    public void autoSignSignsOpenSignInsOnceAndRanksQuickAnswers() throws Exception {
        logIn();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("signtime", "1").putBoolean("ans", true).apply();
        // Type 2 goes with sign-in names and type 4 with a quick-answer name. startActivity
        // returns the new activity's id, which the ended case uses below.
        startActivity(2, "随堂签到");
        startActivity(4, "抢答一");
        // This sign-in is ended before the service starts, so no round may sign it or log its
        // name.
        String ended = startActivity(2, "已结束签到");
        stub("/stub/end?id=" + ended);
        // signRound is static and keeps counting across tests, so each test waits relative to the
        // value it reads first.
        int firstRound = SignIntentService.signRound;

        ServiceController<SignIntentService> service = Robolectric.buildService(SignIntentService.class).create().startCommand(0, 1);
        await("three rounds", () -> SignIntentService.signRound >= firstRound + 3);
        String log = log();
        assertTrue(log, log.contains("服务已启动"));
        // Splitting on the success phrase gives one more part than it has occurrences. Exactly one
        // success over three rounds therefore means the open sign-in was signed once and never
        // again. The escape after each line keeps the last part non-empty.
        assertEquals(log, 1, log.split("随堂签到  签到成功").length - 1);
        assertTrue(log, log.contains("课程《高等数学》 抢答一 我的排名：1"));
        assertTrue(log, !log.contains("已结束签到"));
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("学习助手", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).startsWith("正在扫描第"));

        service.destroy();
        // Each log line ends with a backslash and n as two characters, which is why the expected
        // ending is written with a double backslash.
        assertTrue(log().endsWith("服务已关闭\\n"));
    }

    @Test
    public void autoSignKeepsScanningAfterARoundWithNoNetwork() throws Exception {
        logIn();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("signtime", "1").apply();
        int firstRound = SignIntentService.signRound;
        ServiceController<SignIntentService> service = Robolectric.buildService(SignIntentService.class).create().startCommand(0, 1);
        await("scanning", () -> SignIntentService.signRound > firstRound);
        cutNetwork();
        int cutRound = SignIntentService.signRound;
        // Waiting past cutRound plus one means at least one round both started and finished while
        // the network was off.
        await("a round with no network", () -> SignIntentService.signRound > cutRound + 1);
        restoreNetwork();
        startActivity(2, "随堂签到");
        await("signed after", () -> log().contains("随堂签到  签到成功"));
        service.destroy();
    }

    @Test
    public void quickAnswerCopiesTheQuestionAndReportsItsRank() throws Exception {
        logIn();
        Intent intent = new Intent(app, AnsIntentService.class)
                .putExtra("url", "https://mobilelearn.chaoxing.com/widget/pcpick/stu/index?courseId=200001&jclassId=300001")
                .putExtra("course", "高等数学");
        ServiceController<AnsIntentService> service = Robolectric.buildService(AnsIntentService.class, intent).create().startCommand(0, 1);
        // There is no wait here: the opening line must already be in the log when startCommand
        // returns.
        assertTrue(log().contains("课程《高等数学》极速抢答已开启"));
        startActivity(2, "随堂签到");
        startActivity(4, "抢答一");

        await("question copied", () -> "抢答一".equals(ClipboardUtil.getClipboardText(app)));
        await("rank asked", () -> log().contains("课程《高等数学》发现抢答 我的排名：1"));
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertTrue(notification.extras.getString(Notification.EXTRA_TITLE).startsWith("高等数学发现抢答"));
        assertEquals("我的排名：1", notification.extras.getString(Notification.EXTRA_TEXT));

        // a restart after the process is killed gets the course again
        assertEquals(Service.START_REDELIVER_INTENT, service.get().onStartCommand(intent, 0, 2));
        service.destroy();
        assertTrue(log().endsWith("课程《高等数学》极速抢答已关闭\\n"));
    }
}
