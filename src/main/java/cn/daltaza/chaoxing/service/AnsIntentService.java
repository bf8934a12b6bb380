package cn.daltaza.chaoxing.service;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import app.data.account.ClipboardUtil;
import app.data.account.HttpUtil;
import app.data.account.UserSession;

import cn.chengzhi.chaoxinh.R;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnsIntentService extends Service {
    public Map<String, Boolean> answeredIds = new ConcurrentHashMap<>();
    public NotificationManager notificationManager;
    @SuppressLint("SimpleDateFormat")
    public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    @SuppressLint("SimpleDateFormat")
    public SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    public String intervalSeconds;
    public String courseName;
    public ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(5);

    //查询抢答排名
    public void queryRank(String answerId, String cookie, String name) {
        String rankHtml = HttpUtil.fetchWithCookie("https://mobilelearn.chaoxing.com/pptAnswer/stuAnswer" +
                "?answerId=" + answerId + "&stuMiddlePage=1&stuName=" + name, cookie);
        String regex = "我的排名：\\d{1,2}";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(rankHtml);
        if (matcher.find()) {
            String rank = rankHtml.substring(matcher.start(), matcher.end());
            Date dateNow = new Date(System.currentTimeMillis());
            String time = dateTimeFormat.format(dateNow);
            String shortTime = timeFormat.format(dateNow);
            showForegroundNotification("3", courseName + "发现抢答" + shortTime
                    , rank, true);
            writeLog(time + " 课程《" + courseName + "》发现抢答 " + rank + "\\n");
        }
    }

    //扫描页面中的抢答活动
    public void scanQuickAnswers(final String cookie, final String name, String html) {
        //提取出所有活动
        //获取所有最顶部的活动
        for (Element div : Jsoup.parse(html).select("#startList .Mct")) {
            //顶部活动的类型
            String type = div.select(".green").text();
            if ("抢答".equals(type)) {
                //取出顶部活动的onclick属性
                String onclick = div.attr("onclick");
                Pattern pattern = Pattern.compile("\\d{5,11}");
                Matcher matcher = pattern.matcher(onclick);
                if (matcher.find()) {
                    //顶部活动名字
                    String quickName = div.select(".Mct_center > a").text();
                    //获取onclick属性中有用的id
                    String id = onclick.substring(matcher.start(), matcher.end());
                    if (answeredIds.get(id) == null) {
                        //通过定时器延迟查询成绩
                        scheduler.schedule(new Runnable() {
                            @Override
                            public void run() {
                                queryRank(id, cookie, name);
                            }
                        }, Long.parseLong(intervalSeconds), TimeUnit.SECONDS);
                        //记录下来 并不是抢答结果
                        answeredIds.put(id, false);
                        //复制活动名字至剪贴板
                        ClipboardUtil.copyToClipboard(getApplicationContext(), quickName);
                    }
                }
            }
        }

    }

    //显示前台服务通知
    public final void showForegroundNotification(String id, String title, String text, boolean isOngoing) {

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setWhen(System.currentTimeMillis());
        builder.setOngoing(isOngoing);
        builder.setPriority(Notification.PRIORITY_MAX);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(id, title,
                    NotificationManager.IMPORTANCE_DEFAULT);
            builder.setChannelId(id);
            notificationManager.createNotificationChannel(notificationChannel);
            startForeground(Integer.parseInt(id), builder.build());
        } else {
            startForeground(Integer.parseInt(id), builder.build());

        }

    }

    public void writeLog(String log) {
        try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(openFileOutput("log", MODE_APPEND)))) {
            bw.write(log);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        notificationManager.cancelAll();
        scheduler.shutdown();
        Date dateNow = new Date(System.currentTimeMillis());
        writeLog(dateTimeFormat.format(dateNow) + "课程《" + courseName + "》极速抢答已关闭\\n");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        //更新抢答查询间隔
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        intervalSeconds = sp.getString("anstime", "1");
        String chatUrl = Objects.requireNonNull(intent).getStringExtra("url");
        courseName = intent.getStringExtra("course");
        Date dateNow = new Date(System.currentTimeMillis());
        String time = dateTimeFormat.format(dateNow);
        //提醒开启了抢答
        showForegroundNotification("2", courseName
                , "正在后台极速抢答", true);
        //日志记录开始了抢答
        writeLog(time + "课程《" + courseName + "》极速抢答已开启\\n");
        scheduler.scheduleAtFixedRate(new AnsTask(chatUrl, UserSession.getCookie(getApplicationContext()),
                UserSession.getName(getApplicationContext())), 0, 1, TimeUnit.SECONDS);
        return START_REDELIVER_INTENT;
    }

    public class AnsTask implements Runnable {
        public String url;
        public String cookie, name;

        public AnsTask(String url, String cookie, String name) {
            this.url = url;
            this.cookie = cookie;
            this.name = name;
        }

        @Override
        public void run() {
            String html = HttpUtil.fetchWithCookie(url, cookie);
            scanQuickAnswers(cookie, name, html);
        }
    }
}
