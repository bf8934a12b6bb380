/*
 * Hosts the app's screens under one navigation graph with a toolbar and a drawer, fills the drawer
 * header from the saved session when init is called, and starts or stops the background sign and
 * answer services from the options menu. The activated flag set by init gates only the start of
 * signing; stopping works either way.
 */
package cn.daltaza.chaoxing;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import app.data.account.AnnouncementChecker;
import app.data.account.UserSession;
import app.viewmodel.CourseViewModel;

import cn.chengzhi.chaoxinh.R;
import cn.daltaza.chaoxing.service.AnsIntentService;
import cn.daltaza.chaoxing.service.SignIntentService;

import com.google.android.material.navigation.NavigationView;

public class MainActivity extends AppCompatActivity {
    public AppBarConfiguration appBarConfiguration;
    public NavController navController;
    // 激活检查的结果，自动签到只在通过后启动
    public boolean activated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        NavHostFragment host = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        navController = host.getNavController();
        // These seven destinations count as top level: they show the drawer button instead of an
        // Up arrow.
        appBarConfiguration = new AppBarConfiguration.Builder(R.id.nav_course, R.id.nav_juan, R.id.nav_log,
                R.id.nav_setting, R.id.nav_fankui, R.id.nav_cloud, R.id.nav_chaoxing)
                .setOpenableLayout(findViewById(R.id.drawer_layout)).build();
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        // Drawer items navigate to the destination with the same id.
        NavigationUI.setupWithNavController((NavigationView) findViewById(R.id.nav_view), navController);
    }

    // 加载用户信息到侧边栏，然后检查激活
    public void init() {
        UserSession.load(this);
        // The header is the drawer's first header view; its name, school and picture come from the
        // session just loaded.
        View header = ((NavigationView) findViewById(R.id.nav_view)).getHeaderView(0);
        ((TextView) header.findViewById(R.id.header_name)).setText(UserSession.name);
        ((TextView) header.findViewById(R.id.header_school)).setText(UserSession.schoolName);
        CourseViewModel.loadImage(header.findViewById(R.id.header_image), UserSession.pic);
        activated = AnnouncementChecker.checkAnnouncement(this, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sign) {
            // Without activation the tap is still consumed, so nothing starts and no other handler
            // sees it.
            if (activated) startService(new Intent(this, SignIntentService.class));
            return true;
        }
        if (item.getItemId() == R.id.action_stop) {
            stopService(new Intent(this, SignIntentService.class));
            // Both services are stopped, whichever of them is running.
            stopService(new Intent(this, AnsIntentService.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Opens the drawer from top-level screens and pops otherwise, falling back to the
        // activity's default.
        return NavigationUI.navigateUp(navController, appBarConfiguration) || super.onSupportNavigateUp();
    }
}
