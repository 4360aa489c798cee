package com.evvolin.kiosoft2;
import android.app.ProgressDialog;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evvolin.kiosoft2.RoomStatus.NotificationService;
import com.evvolin.kiosoft2.adapters.HomeCyclesAdapter;
import com.evvolin.kiosoft2.config.AppConfig;
import com.evvolin.kiosoft2.config.ConfigManager;
import com.evvolin.kiosoft2.modules.WbApiModule;
import com.evvolin.kiosoft2.refactor.bt.IBTMainPresenter;
import com.evvolin.kiosoft2.refactor.bt.IBTMainView;
import com.evvolin.kiosoft2.refactor.bt.impl.BTMainPresenter;
import com.evvolin.kiosoft2.services.BluetoothLeService;
import com.evvolin.kiosoft2.utils.ByteUtils;
import com.evvolin.kiosoft2.utils.CenterDialog;
import com.evvolin.kiosoft2.utils.CommonDialog;
import com.evvolin.kiosoft2.utils.Utils;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Home screen. It shows the credit, bonus and card balances and the cycle list, binds the BLE
 * service, and acts as the view for the Bluetooth presenter.
 */
public class MainActivity extends BaseActivity implements IBTMainView, CenterDialog.OnCenterItemClickListener {

    @BindView(R.id.text_washbard_src)
    TextView srcView;

    @BindView(R.id.credit_bal_container)
    LinearLayout creditBalContainer;
    @BindView(R.id.bonus_bal_container)
    LinearLayout bonusBalContainer;
    @BindView(R.id.card_bal_container)
    LinearLayout cardBalContainer;

    @BindView(R.id.balance_credit)
    TextView creditBalance;
    @BindView(R.id.balance_bonus)
    TextView bonusBalace;
    @BindView(R.id.balance_card)
    TextView cardBalance;
    @BindView(R.id.card_id)
    TextView cardNoView;

    @BindView(R.id.main_reload_btn)
    LinearLayout reloadBtn;

    @BindView(R.id.edit_credit_btn)
    LinearLayout creditBtn;

    @BindView(R.id.ll_refill)
    LinearLayout ll_refill;
    @BindView(R.id.home_add_founds)
    ImageView home_add_founds;
    @BindView(R.id.refill_rel)
    RelativeLayout refill_rel;

    private String TAG = "robin";
    private Handler mHandler;
    int tryTimes = 1;
    private BluetoothLeService mBluetoothLeService;
    private ScanCallback mScanCallback4AutoDetect;
    Gson gson;
    private boolean ifDialogShow = false;
    private long savetime;
    ProgressDialog pdialog;
    ProgressDialog progressDialog;
    ProgressDialog progressDialogGetToken;

    byte[] mToken;
    byte[] mTokenold;
    byte[] mTokennew;

    StringBuffer responseBuf;
    StringBuffer responseBuf1;

    private IBTMainPresenter btPresenter;

    private com.evvolin.kiosoft2.dialog.AlertDialog ppDialog;
    private com.evvolin.kiosoft2.dialog.AlertDialog tcDialog;

    @BindView(R.id.home_cycle_recyclerview)
    RecyclerView home_cycle_recyclerview;
    LinearLayoutManager linearLayoutManager3;
    private int cyclePotision = 0;
    private HomeCyclesAdapter cyclesAdapter;
    @BindView(R.id.cycle_click_left)
    ImageView cycle_click_left;
    @BindView(R.id.cycle_click_right)
    ImageView cycle_click_right;

    private CenterDialog privacyDialog;

    View.OnClickListener creditBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Taps are ignored while mProgressed is set.
            if (!mProgressed) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, CreditActivity.class);
                startActivity(intent);
            }
        }
    };


    /**
     * Disconnects Bluetooth when the system closes dialogs because the user pressed Home or opened
     * the recent-apps list. Any other reason is ignored.
     */
    public class HomeWatcherReceiverMainAct extends BroadcastReceiver {
        private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
        private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
        private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                Log.i(TAG, "reason =" + reason);
                if (TextUtils.equals(SYSTEM_DIALOG_REASON_HOME_KEY, reason)) {
                    //表示按了home键
                    disconnectBt();
                } else if (TextUtils.equals(SYSTEM_DIALOG_REASON_RECENT_APPS, reason)) {
                    //表示长按了home键，显示recent app
                    disconnectBt();
                }
            }
        }
    }

    private HomeWatcherReceiverMainAct mHomeWatcherReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFrame(R.layout.content_main);
        showTopBar();
        showBottomBar();
        initPriceDialog();
        // Must run after initFrame has inflated content_main, or the @BindView fields cannot be
        // found.
        ButterKnife.bind(this);


        byte x = 9;
        Log.e(TAG, "0099: " + x);

        // Routes to SrcActivity when no SRC is configured, or to SigninActivity when SRC is set
        // but USER_ID is empty. finish() does not end onCreate, so the rest of this method still
        // runs in both cases.
        if ("".equals(AppConfig.SRC)) {
            startActivity(new Intent(this, SrcActivity.class));
            finish();
        } else if (!"".equals(AppConfig.SRC) && "".equals(AppConfig.USER_ID)) {
            startActivity(new Intent(this, SigninActivity.class));
            finish();
        }

        Log.w("OkHttp-----", "MainActivity" + " onCreate");

        if ("".equals(AppConfig.SRC)) {
            Utils.changeActivity(MainActivity.this, SrcActivity.class);
        }

        setMainActivity(this);

        ppDialog = new com.evvolin.kiosoft2.dialog.AlertDialog.Builder(this).setCancelable(false).fullWidth().setContentView(R.layout.dialog_alert_pp_tc).create();
        tcDialog = new com.evvolin.kiosoft2.dialog.AlertDialog.Builder(this).setCancelable(false).fullWidth().setContentView(R.layout.dialog_alert_pp_tc).create();


        initScanType(AppConfig.MACHINE_METHOD);

        // Horizontal progress with a maximum of 5. The percent and number labels are blanked, so
        // only the bar shows.
        pdialog = new ProgressDialog(mContext, 0);
        pdialog.setProgressPercentFormat(null);
        pdialog.setProgressNumberFormat("");
        pdialog.setCancelable(true);
        pdialog.setMax(5);
        pdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        // Maps with non-primitive keys are written as arrays of key/value pairs instead of using
        // each key's toString.
        gson = new GsonBuilder()
                .enableComplexMapKeySerialization()
                .create();


        List<String> privacyList = new ArrayList<>();

        privacyList = ConfigManager.getPrivacyList();
        // val stays 1 unless USER_ID appears in the stored privacy list. A null or empty list
        // leaves it at 1, so the dialog is built.
        int val = 1;
        if (privacyList != null) {
            for (int i = 0; i < privacyList.size(); i++) {
                if (AppConfig.USER_ID.equals(privacyList.get(i))) {
                    val = 0;
                }
            }
        }

        // The privacy dialog is built when SHOW_PIRVACY is "1" or the user is not in the list.
        // Either condition alone is enough.
        if ("1".equals(AppConfig.SHOW_PIRVACY) || val == 1) {
            privacyDialog = new CenterDialog(this, R.layout.dialog_privacy, new int[]{R.id.dialog_privacy_cancel, R.id.dialog_privacy_ok});
            privacyDialog.setOnCenterItemClickListener(this);
            privacyDialog.setCancelable(false);
            // Cancelling the privacy dialog logs the user out. setCancelable(false) stops back and
            // outside taps from cancelling it, so only an explicit cancel() reaches this.
            privacyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    MainActivity.this.logout(null);
                }
            });
        }
        progressDialog = new ProgressDialog(this);

        progressDialog.setCancelable(false);

        progressDialogGetToken = new ProgressDialog(this);

        progressDialogGetToken.setCancelable(false);


        srcView.setText(AppConfig.SRC);
        mTitleImg.setVisibility(View.GONE);
        mTitle.setVisibility(View.GONE);


        mHomeWatcherReceiver = new HomeWatcherReceiverMainAct();
        final IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Registered here and unregistered in onDestroy, so Home and recent-apps presses
        // disconnect Bluetooth for the whole life of the activity.
        registerReceiver(mHomeWatcherReceiver, homeFilter);


        linearLayoutManager3 = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, true);
        cyclePotision = linearLayoutManager3.findFirstVisibleItemPosition();
        linearLayoutManager3.setStackFromEnd(true);//列表再底部开始展示，反转后由上面开始展示
        linearLayoutManager3.setReverseLayout(true);//列表翻转
        home_cycle_recyclerview.setLayoutManager(linearLayoutManager3);
        home_cycle_recyclerview.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();//第一个完全可见的item的位置
                // The layout is reversed, so position 0 sits at the right edge. A fully visible
                // first item greys the right arrow, and a fully visible last item greys the left
                // one. Arrows only change when there are more than 4 cycles.
                if (firstCompletelyVisibleItemPosition == 0) {
                    if (cycleList.size() > 4) {
                        cycle_click_right.setImageDrawable(getResources().getDrawable(R.drawable.click_right_gray));
                    }
                }

                int lastCompletelyVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();//最后一个完全可见的item的位置
                if (lastCompletelyVisibleItemPosition == layoutManager.getItemCount() - 1) {
                    if (cycleList.size() > 4) {
                        cycle_click_left.setImageDrawable(getResources().getDrawable(R.drawable.click_left_gray));
                    }
                }
                // Neither end is fully visible, so both directions can scroll and both arrows turn
                // blue.
                if ((firstCompletelyVisibleItemPosition > 0) && (lastCompletelyVisibleItemPosition < layoutManager.getItemCount() - 1)) {
                    if (cycleList.size() > 4) {
                        cycle_click_left.setImageDrawable(getResources().getDrawable(R.drawable.click_left_blue));
                        cycle_click_right.setImageDrawable(getResources().getDrawable(R.drawable.click_right_blue));
                    }
                }
            }
        });
        cyclesAdapter = new HomeCyclesAdapter(this, null);
        home_cycle_recyclerview.setAdapter(cyclesAdapter);

        responseBuf = new StringBuffer();
        responseBuf1 = new StringBuffer();

        initScanCallback();

        mNavigationView.getMenu().findItem(R.id.nav_home).setChecked(true);

        DrawableCanClose();

        mHandler = new Handler();


        // bind to the BLE service, creating it if needed
        Intent i = new Intent(this, BluetoothLeService.class);
        // BIND_AUTO_CREATE starts the service if needed. The matching unbind is in onDestroy and
        // runs only once mBluetoothLeService has been set.
        bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE);

        if (hasCardBalance()) {
            String hiddenCardNo = getString(R.string.washboard_card_no, AppConfig.CARD_NO);
            cardNoView.setText(hiddenCardNo);

            cardBalance.setText(Utils.toCurrency(AppConfig.CARD_BALANCE));
        }

        reloadBtn.setOnClickListener(reloadBtnListener);
        creditBtn.setOnClickListener(creditBtnListener);
        home_add_founds.setOnClickListener(reloadBtnListener);
        refill_rel.setOnClickListener(reloadBtnListener);

        // Portal versions below 2100 hide the credit button. For example, a value of 2099 hides it
        // and 2100 shows it.
        if (2100 > Utils.getNumberFromString(AppConfig.LAUNDRY_PORTAL_VERSION)) {
            creditBtn.setVisibility(View.GONE);
        }

        // With a card balance, all three containers are centered. Without one, the card container
        // is hidden and the other two are centered.
        if (hasCardBalance()) {
            creditBalContainer.setGravity(Gravity.CENTER);
            bonusBalContainer.setGravity(Gravity.CENTER);
            cardBalContainer.setGravity(Gravity.CENTER);
        } else {
            cardBalContainer.setVisibility(View.GONE);
            creditBalContainer.setGravity(Gravity.CENTER);
            bonusBalContainer.setGravity(Gravity.CENTER);
        }

        restartCycleStatus();

        userIdView.setText(AppConfig.USER_NAME);
        // Tapping the user name switches accounts, but only on portal version 2420 or later.
        if (Utils.getNumberFromString(AppConfig.LAUNDRY_PORTAL_VERSION) >= 2420) {
            userIdView.setOnClickListener(changeAccountListener);
        }

        // An empty mainId means the user's own account: the user name and refill are shown.
        // Otherwise mainName is shown and refill is hidden.
        if (TextUtils.isEmpty(mainId)) {
            userIdView.setText(AppConfig.USER_NAME);
            ll_refill.setVisibility(View.VISIBLE);
        } else {
            userIdView.setText(mainName);
            ll_refill.setVisibility(View.GONE);
        }

        // Devices without BLE see a notice and the activity finishes, because the machine features
        // depend on it.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            CommonDialog.openSingleDialog(mContext, getString(R.string.bt_not_support), getString(R.string.device_not_support_bt));
            finish();
        }

        Log.i(TAG, "onCreate: RegistrationActivity.RECEIVE_CODE==" + RegistrationActivity.RECEIVE_CODE);

        // Shown when launched from a cycle notification. Dismissing it clears CycleFinishedInfo so
        // the same message is not shown again.
        if ("cycleNotification".equals(getIntent().getStringExtra("fromWhat"))) {
            CommonDialog.openSingleDialog(this, getIntent().getStringExtra("title"), getIntent().getStringExtra("content"), new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    MyApplication.CycleFinishedInfo = "";
                }
            });
        }

        Log.e("Main_onCreate", "set default language");

        HashMap<String, String> map = new HashMap<>();

        map.put("user_id", AppConfig.USER_ID);

        // "1" is sent for English and "2" for any other language.
        map.put("language", AppConfig.CURRENT_LANGUAGE.equals("en") ? "1" : "2");

        WbApiModule.selectLanguageRequest(selectLanguageResponseCallback, map);

        IBTMainPresenter btmainPresenter = new BTMainPresenter<>(this);
        btPresenter = btmainPresenter;


    }

    /**
     * 顶部栏变化
     */
    private void showTopBar() {
        // Highlights the home tab and turns the room-status and request-service tabs off.
        mTitle.setVisibility(View.GONE);
        bar_userinfo_line.setVisibility(View.VISIBLE);
        bottom_home_tv.setTextColor(getResources().getColor(R.color.color_bottom_button));
        bottom_room_status_tv.setTextColor(getResources().getColor(R.color.col03));
        bottom_request_service_tv.setTextColor(getResources().getColor(R.color.col03));
        bottom_home_img.setImageResource(R.drawable.bottom_home_on);
        bottom_room_status_img.setImageResource(R.drawable.bottom_roomstatus_off);
        bottom_request_service_img.setImageResource(R.drawable.bottom_request_off);
        List<String> sList = new ArrayList<>(statusMap.keySet());
        if (statusMap != null && statusMap.size() > 0 && statusMap != null && statusMap.keySet().size() > 0) {

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts NotificationService on every start. startService on a running service only
        // delivers another start command.
        startService(new Intent(this, com.evvolin.kiosoft2.RoomStatus.NotificationService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mNavigationView.getMenu().findItem(R.id.nav_home).setChecked(true);
        // These two receivers are registered here and unregistered in onPause. Keep them paired,
        // because unregistering a receiver that is not registered throws IllegalArgumentException.
        registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
        registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        if (isNetworkAvailable()) {

            // Shows the progress bar only when neither progress indicator is already visible,
            // which avoids stacking them.
            if (!progressDialog.isShowing() && !progressBar.isShown()) {
                progressBarOn();
            }

            // Account info is fetched only when the version is strictly above 2100. At exactly
            // 2100 the credit button shows, but this request is skipped.
            if (2100 < Utils.getNumberFromString(AppConfig.LAUNDRY_PORTAL_VERSION)) {
                WbApiModule.getAccountInfo(accountInfoCallback);
            }

            // 第一次进入，没有更新时间
            if ("-1".equals(ConfigManager.getUpdateTime())) {
                WbApiModule.getNewMessage(messageResponseCallback, "1");
            } else {
                WbApiModule.getNewMessage(messageResponseCallback, ConfigManager.getUpdateTime());
            }

            // Without a card balance, the balance is refreshed from the server on every resume.
            if (!hasCardBalance()) {
                Log.e(TAG, "onResume: refreshBlance");
                refreshBlance();
            }
        } else {
            // Offline branch. Balances come from the stored hex tokens instead of the server.
            DrawableCanOpen();
            Log.e(TAG, "onResume获取的token: " + (TextUtils.isEmpty(AppConfig.VALUE_TOKEN) ? "empty" : "present"));
            mToken = ByteUtils.hexStringToByteArray(AppConfig.VALUE_TOKEN);
            mTokenold = ByteUtils.hexStringToByteArray(AppConfig.VALUE_TOKEN_OLD);
            mTokennew = ByteUtils.hexStringToByteArray(AppConfig.VALUE_TOKEN_NEW);
            Log.e(TAG, "onResume: " + mToken.length);
            if (!ByteUtils.isEmpty(mToken)) {
                if (TextUtils.isEmpty(mainId)) {
                    creditBalance.setText(Utils.formatMoney(AppConfig.CREDIT_BALANCE));
                    home_add_founds.setVisibility(View.VISIBLE);


                } else {
                    // For a sub-account, the balance is read from the token bytes and written back
                    // to AppConfig.ACNT_BALANCE.
                    AppConfig.ACNT_BALANCE = Utils.getBalanceFromValue(mToken, false);

                    creditBalance.setText("" + Utils.formatMoney(AppConfig.ACNT_BALANCE));
                    home_add_founds.setVisibility(View.GONE);


                }
                if (TextUtils.isEmpty(mainId)) {
                    // Compares against the exact string "0". A value such as "0.00" still shows
                    // the bonus row.
                    if (!"0".equals(AppConfig.BONUS_BALANCE)) {
                        bonusBalContainer.setVisibility(View.VISIBLE);
                        bonusBalace.setVisibility(View.VISIBLE);
                        bonusBalace.setText("+ " + Utils.formatMoney(AppConfig.BONUS_BALANCE) + " Bonus");
                        refill_rel.setClickable(true);
                    } else {
                        bonusBalContainer.setVisibility(View.GONE);
                        bonusBalace.setVisibility(View.GONE);
                        refill_rel.setClickable(false);
                    }
                } else {
                    bonusBalContainer.setVisibility(View.GONE);
                    bonusBalace.setVisibility(View.GONE);
                    refill_rel.setClickable(false);
                }
            }
            // Reopens the processing popup if one was showing before the activity was paused.
            if (ifDialogShow == true) {
                Log.e(TAG, "tryTimes: " + tryTimes);
                openProgressDialog(getString(R.string.washboard_process_popup));
            }
        }
        /**
         * 请求用户协议
         */
        WbApiModule.getPPTCversion(policyVersionCallback);

    }

    @Override
    protected void onPause() {
        super.onPause();
        savetime = (new Date()).getTime();

        // Saved as the cycle list JSON, then the separator "/=0=/", then the pause time in epoch
        // milliseconds. Whatever reads it back must split on that separator.
        ConfigManager.saveCycleList(gson.toJson(cycleList) + "/=0=/" + savetime);


        // Bluetooth is disconnected whenever the activity leaves the foreground.
        disconnectBt();
        unregisterReceiver(mGattUpdateReceiver);
        unregisterReceiver(mConnReceiver);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHomeWatcherReceiver != null) {
            unregisterReceiver(mHomeWatcherReceiver);
        }

        if (mBluetoothReceiver != null) {
            unregisterReceiver(mBluetoothReceiver);
        }

        if (mBluetoothLeService != null) {
            // Scanning is stopped before disconnecting and unbinding. The field is then nulled so
            // later null checks skip the service.
            mBluetoothLeService.stopScan(mScanCallback4AutoDetect, mLeScanCallback4AutoDetect);
            mBluetoothLeService.disconnect();
            unbindService(mServiceConnection);
            mBluetoothLeService = null;
        }
        if (pdialog != null) {
            pdialog.dismiss();
        }
        if (null != btPresenter) {
            btPresenter.onDestroy();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, then hides a visible progress bar. Only when neither
        // applies does it leave the activity.
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else if (progressBar.isShown()) {
            progressBarOff();
        } else {
            super.onBackPressed();
            finish();
        }


    }

}
