/*
 * Seeds two lines through the sign service's writeLog, logs in and opens the log screen from the
 * drawer. It then checks that the text view shows both lines, and that the clear button empties
 * both the view and the app-private file named log.
 */
package cn.daltaza.chaoxing;

import static org.junit.Assert.assertEquals;

import cn.chengzhi.chaoxinh.R;
import cn.daltaza.chaoxing.service.SignIntentService;

import java.io.FileInputStream;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LogTest extends AppTestBase {

    @Test
    public void logScreenShowsTheServicesLinesAndClearsThem() throws Exception {
        SignIntentService service = Robolectric.buildService(SignIntentService.class).get();
        // The text written here ends in a backslash followed by n, but the assertion below expects
        // a real line break, so the log screen turns each such pair into a new line.
        service.writeLog("2026-12-16 08:00:00 服务已启动\\n");
        service.writeLog("2026-12-16 08:00:01 课程《高等数学》随堂签到  签到成功\\n");
        logIn();
        MainActivity activity = start().get();
        openDrawerItem(activity, R.id.nav_log);
        await("log shown", () -> !text(activity.getWindow().getDecorView(), R.id.log_view).isEmpty());
        assertEquals("2026-12-16 08:00:00 服务已启动\n2026-12-16 08:00:01 课程《高等数学》随堂签到  签到成功\n",
                text(activity.getWindow().getDecorView(), R.id.log_view));

        activity.findViewById(R.id.clear_button).performClick();
        assertEquals("", text(activity.getWindow().getDecorView(), R.id.log_view));
        try (FileInputStream log = app.openFileInput("log")) {
            assertEquals(0, log.available());
        }
    }
}
