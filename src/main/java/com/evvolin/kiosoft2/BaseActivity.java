package com.evvolin.kiosoft2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.evvolin.kiosoft2.RoomStatus.NewRoomsActivity;
import com.evvolin.kiosoft2.config.ConfigManager;
import com.evvolin.kiosoft2.models.HomeMachineTimerEvent;
import com.evvolin.kiosoft2.models.RoomStatus;
import com.evvolin.kiosoft2.utils.EncryptionFilter;
import com.evvolin.kiosoft2.utils.Utils;
import com.google.android.material.navigation.NavigationView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Frame of the app's screens: drawer menu, top bar, bottom tabs and busy overlays, plus the
 * session and "my cycles" state the screens share.
 */
public class BaseActivity extends AppCompatActivity {

    /** Id of the main account the user acts for; "" for the own account. */
    public static String mainId = "";
    public static String mainName = "";

    /** "My cycles" of the home screen; static so the list and its timers outlive the screen. */
    public static List<RoomStatus> cycleList = new ArrayList<>();
    /** Room names that have a cycle in cycleList. */
    public static List<String> parentList = new ArrayList<>();
    public static Map<String, List<RoomStatus>> statusMap = new HashMap<>();
    /** Running cycle timers by "uln,roomId,labelId". */
    public static Map<String, MyCountDownTimer> machineTimerMap = new HashMap<>();

    protected final EncryptionFilter mEncrypt = EncryptionFilter.get();
    protected Context mContext = this;
    protected Activity mActivity = this;
    /** While set, a back press on NewRoomsActivity only hides the progress bar; no code sets it. */
    protected boolean isConnecting;

    protected DrawerLayout drawer;
    protected NavigationView mNavigationView;
    protected TextView mTitle;
    protected ImageView mTitleImg;
    protected View bar_userinfo_line;
    protected TextView userIdView;
    protected TextView bottom_home_tv;
    protected TextView bottom_room_status_tv;
    protected TextView bottom_request_service_tv;
    protected ImageView bottom_home_img;
    protected ImageView bottom_room_status_img;
    protected ImageView bottom_request_service_img;
    protected View progressBar;
    private View progressBar1;

    /** MainActivity calls this on create; nothing here needs the activity. */
    public static void setMainActivity(MainActivity activity) {
    }

    /**
     * EventBus refuses a subscriber without @Subscribe methods, so only such screens register.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityManager.getInstance().addActivity(this);
        for (Method method : getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class)) {
                EventBus.getDefault().register(this);
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityManager.getInstance().removeActivity(this);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Sets the frame as content view with layoutRes inside it, and finds the frame's views. Call
     * before looking up the content's views.
     */
    protected void initFrame(int layoutRes) {
        setContentView(R.layout.activity_base);
        getLayoutInflater().inflate(layoutRes, (ViewGroup) findViewById(R.id.frame_content));
        drawer = findViewById(R.id.drawer_layout);
        mNavigationView = findViewById(R.id.nav_view);
        mTitle = findViewById(R.id.bar_title);
        mTitleImg = findViewById(R.id.bar_title_img);
        bar_userinfo_line = findViewById(R.id.bar_userinfo_line);
        userIdView = findViewById(R.id.bar_user_id);
        bottom_home_tv = findViewById(R.id.bottom_home_tv);
        bottom_room_status_tv = findViewById(R.id.bottom_room_status_tv);
        bottom_request_service_tv = findViewById(R.id.bottom_request_service_tv);
        bottom_home_img = findViewById(R.id.bottom_home_img);
        bottom_room_status_img = findViewById(R.id.bottom_room_status_img);
        bottom_request_service_img = findViewById(R.id.bottom_request_service_img);
        progressBar = findViewById(R.id.progress_bar);
        progressBar1 = findViewById(R.id.progress_bar1);

        mNavigationView.setNavigationItemSelectedListener(item -> {
            drawer.closeDrawer(GravityCompat.START);
            int id = item.getItemId();
            if (id == R.id.nav_home) {
                openScreen(MainActivity.class);
            } else if (id == R.id.nav_roomstatus) {
                openScreen(NewRoomsActivity.class);
            } else if (id == R.id.nav_history) {
                openScreen(UsageHistoryActivity.class);
            } else if (id == R.id.nav_refund) {
                openScreen(RefundHistoryActivity.class);
            }
            // refer has no screen here, so it is not shown as selected
            return id != R.id.nav_refer;
        });
        findViewById(R.id.bar_menu_icon).setOnClickListener(v -> drawer.openDrawer(GravityCompat.START));
        findViewById(R.id.bottom_home).setOnClickListener(v -> openScreen(MainActivity.class));
        findViewById(R.id.bottom_room_status).setOnClickListener(v -> openScreen(NewRoomsActivity.class));
    }

    /**
     * Brings an open screen of that class back to the front, or starts one; nothing when it is
     * this screen.
     */
    private void openScreen(Class<? extends Activity> screen) {
        if (getClass() != screen) {
            startActivity(new Intent(this, screen).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
    }

    protected void showBottomBar() {
        findViewById(R.id.bar_bottom).setVisibility(View.VISIBLE);
    }

    public void progressBarOn() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void progressBarOff() {
        progressBar.setVisibility(View.GONE);
    }

    public void progressBarOn1() {
        progressBar1.setVisibility(View.VISIBLE);
    }

    public void progressBarOff1() {
        progressBar1.setVisibility(View.GONE);
    }

    public boolean isNetworkAvailable() {
        return Utils.isNetworkAvailable(this);
    }

    public void logout(String msg) {
        logout("", msg);
    }

    /**
     * Signs the user out, closes every screen and opens sign-in, which shows the message (none
     * when null).
     */
    public void logout(String title, String msg) {
        ConfigManager.save("USER_ID", "");
        ConfigManager.save("SESSION", "");
        mainId = "";
        ActivityManager.getInstance().removeAllActivity();
        startActivity(new Intent(this, SigninActivity.class).putExtra("title", title).putExtra("msg", msg));
    }

    public void drawerCanOpen() {
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    public void drawerCanClose() {
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Counts one cycle of cycleList down, a tick a minute, and reports through EventBus
     * (MainActivity.onMachineFinish): tag 1 on each tick; tag 14 when the cycle ends, so a timer
     * for the hour it shows as "Finished" replaces this one; tags 5 and 2 when that hour is over
     * and the cycle leaves the list.
     */
    public static class MyCountDownTimer extends CountDownTimer {

        private final List<String> parentList;
        private final RoomStatus status;

        public MyCountDownTimer(long millisInFuture, long countDownInterval, Map<String, List<RoomStatus>> statusMap, List<String> parentList, RoomStatus status) {
            super(millisInFuture, countDownInterval);
            this.parentList = parentList;
            this.status = status;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            status.setRemainingTime(millisUntilFinished);
            post(1);
        }

        @Override
        public void onFinish() {
            if (!status.isInHour()) {
                status.setInHour(true);
                status.setRemainingTime(3600000L);
                post(14);
                return;
            }
            cycleList.remove(status);
            boolean roomLeft = false;
            for (RoomStatus s : cycleList) {
                roomLeft |= s.getRoomName().equals(status.getRoomName());
            }
            if (!roomLeft) {
                parentList.remove(status.getRoomName());
            }
            post(5);
            post(2);
        }

        private void post(int tag) {
            EventBus.getDefault().post(new HomeMachineTimerEvent(tag, cycleList, status));
        }
    }
}
