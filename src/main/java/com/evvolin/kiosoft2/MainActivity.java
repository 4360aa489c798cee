package com.evvolin.kiosoft2;


import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.app.hubert.guide.NewbieGuide;
import com.app.hubert.guide.core.Controller;
import com.app.hubert.guide.listener.OnGuideChangedListener;
import com.app.hubert.guide.model.GuidePage;
import com.google.gson.Gson;
import com.evvolin.kiosoft2.adapters.HomeCyclesAdapter;
import com.evvolin.kiosoft2.adapters.MachineStatusAdapter;
import com.evvolin.kiosoft2.models.CheckInviteResponse;
import com.evvolin.kiosoft2.models.CheckMachine;
import com.evvolin.kiosoft2.models.RoomStatus;
import com.evvolin.kiosoft2.refactor.bt.IBTMainPresenter;
import com.evvolin.kiosoft2.refactor.bt.IBTMainView;
import com.evvolin.kiosoft2.services.BluetoothLeService;
import com.evvolin.kiosoft2.utils.AppDict;
import com.evvolin.kiosoft2.utils.CenterDialog;
import com.evvolin.kiosoft2.utils.CommonDialog;
import com.evvolin.kiosoft2.utils.Utils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import butterknife.ButterKnife;
import com.evvolin.kiosoft2.RoomStatus.Constant;
import com.evvolin.kiosoft2.RoomStatus.NotificationService;
import com.evvolin.kiosoft2.RoomStatus.SpUtils;
import com.evvolin.kiosoft2.config.AppConfig;
import com.evvolin.kiosoft2.config.ConfigManager;
import com.evvolin.kiosoft2.models.AccountInfoResponse;
import com.evvolin.kiosoft2.models.ChangeAccountResponse;
import com.evvolin.kiosoft2.models.CoinCollectionResponse;
import com.evvolin.kiosoft2.models.HomeMachineTimerEvent;
import com.evvolin.kiosoft2.models.PolicyVersionResponse;
import com.evvolin.kiosoft2.models.SelectLanguageResponse;
import com.evvolin.kiosoft2.models.ValidateUserResponse;
import com.evvolin.kiosoft2.modules.WbApiModule;
import com.evvolin.kiosoft2.refactor.bt.impl.BTMainPresenter;
import com.evvolin.kiosoft2.responseModels.AutoRefillResponse;
import com.evvolin.kiosoft2.responseModels.BalanceResponse;
import com.evvolin.kiosoft2.responseModels.CardBalanceResponse;
import com.evvolin.kiosoft2.responseModels.LocationResponse;
import com.evvolin.kiosoft2.responseModels.NewMessageResponse;
import com.evvolin.kiosoft2.responseModels.NormalResponse;
import com.evvolin.kiosoft2.responseModels.ShellKeyResponse;
import com.evvolin.kiosoft2.responseModels.TokenResponse;
import com.evvolin.kiosoft2.responseModels.VerifyTokenResponse;
import com.evvolin.kiosoft2.subaccount.ChangeAccountActivity;
import com.evvolin.kiosoft2.utils.ByteUtils;
import com.evvolin.kiosoft2.utils.EncryptionFilter;
import com.evvolin.kiosoft2.utils.LogToFile;
import com.evvolin.kiosoft2.utils.customview.VerificationCodeView;
import com.evvolin.kiosoft2.widget.WebViewWithProgress;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import okhttp3.ResponseBody;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Home screen. It shows the credit, bonus and card balances and the cycle list, binds the BLE
 * service, and acts as the view for the Bluetooth presenter.
 */
public class MainActivity extends BaseActivity implements IBTMainView,CenterDialog.OnCenterItemClickListener {

    ProgressDialog progressDialog, progressDialogGetToken, pdialog;
    /**
     * Static, so the timer is shared across instances and stays reachable after this activity is
     * gone.
     */
    static public BaseActivity.MyCountDownTimer ct;
    private CenterDialog privacyDialog;
    private String TAG = "robin";
    private String TAG1 = "btbt";
    private BluetoothLeService mBluetoothLeService;
    private Handler mHandler;
    int gpCount = 0;
    private String mDeviceName = "";
    private ScanCallback mScanCallback, mScanCallback4AutoDetect,mScanCallback4Check;
    boolean mScanning;
    boolean mProgressed = false;
    boolean deviceFound = false;
    boolean isStartCycle = false;
    boolean tokenApiCalled = false;
    boolean BOTTOM_SHEET_OPEN = true;
    boolean BOTTOM_SHEET_CLOSE = false;
    private com.evvolin.kiosoft2.dialog.AlertDialog tcDialog;
    private com.evvolin.kiosoft2.dialog.AlertDialog ppDialog;
    private AlertDialog commDialog;
    boolean isStack = false;
    int tryTimes = 1;
    int currentProcess = MACHINE_IDLE;
    /**
     * Values for currentProcess, the current step of the machine exchange. 0 means no step is
     * running.
     */
    static final int MACHINE_IDLE = 0;
    static final int CHECK_VENDOR_ID = 1;
    static final int GET_PRICE = 2;
    static final int START_CYCLE_EXTEND = 3;
    static final int END_CYCLE = 4;
    static final int GET_FIRMWARES_VERSION = 5;
    static final int GET_INFORMATION_REMANIN_TIME = 6;
    static final int GET_INFORMATION_MACHINE_TYPE = 7;
    static final int GET_INFORMATION_MACHINE_STATUS = 8;
    static final int DO_COIN_COLLECTION = 9;
    static final int CHECK_SHELL_KEY = 21;
    static final int ACTIVATE_RSA = 22;
    static final int SEND_GT = 30;
    static final int SEND_ST = 31;
    static final int GET_GA = 32;
    static final int START_TIMES = 32;
    /**
     * A separate set of codes for where a token request came from. Its numbers overlap the step
     * codes above, so the two sets must not be mixed.
     */
    static final int GET_TOKEN_ON_CREATE = 1;
    static final int GET_TOKEN_ON_SCAN = 2;
    static final int GET_TOKEN_ON_INPUT = 3;
    static final int GET_TOKEN_ON_FC = 4;
    static final int GET_TOKEN_ON_TOP_OFF = 5;
    static final int GET_TOKEN_ON_CA = 6;
    static final long SCAN_PERIOD = 10000;
    private static final String PUSH_CHANNEL_ID = "PUSH_NOTIFY_ID";
    private static final String PUSH_CHANNEL_NAME = "PUSH_NOTIFY_NAME";
    private static int PUSH_NOTIFICATION_ID = 1;
    byte[] magTagCode = {-1, -1};
    byte [] removeCycleNew = {2};
    byte[] pulsesCode = {7};
    byte[] singleType = {6};
    int escrowPrice = 0;
    boolean ifsave = true;
    int deviceCount = 0;
    String srcSaved = "";
    private boolean isShowDialog = true;
    String newBTInputNum = "";
    String deviceAddress;

    private String mDeviceSNO = "";
    private String mProductCode = "";
    private String mOldQrCode = "";
    private boolean isInAutoRefill = true;

    private boolean isTimeOut = false;
    private boolean isClick = false;
    private boolean isStartSucc = false;
    private int inviteTimes = 0;
    private List<CheckInviteResponse.DataBean> beans = new ArrayList<>();
    public String room_name_or_number = "Room";
    int pulses = 1;
    int gttime = 0;
    private boolean priceMismached = false;
    private boolean ifDialogShow = false;

    private boolean isStartInternet = true;

    boolean startButtonEnable = false;
    boolean startButtonPressed = false;

    boolean canDoTopOff = false;
    boolean canDoSuperCycle = false;
    int topOffShowTimes = 0;
    int topOffMoneyNeeded = 0;
    private boolean isSupportNewTopOff;


    private boolean isold = false;



    String topOffTime = "";

    int startMachineTimes = 0;

    private String inputLabelId = "";

    private HashMap<String, ArrayList<String>> bgUploadMap;
    private long savetime;
    long timeout;
    String pulseMoney;


    private Handler progressHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // pdialog must already exist when a 0x111 message arrives. The bar shows whatever
                // the status field holds at that moment, not a value carried in the message.
                case 0x111://更改进度条
                    pdialog.setProgress(status);
                    break;
            }
        }
    };

    /**
     * Static, so this list is shared by every MainActivity instance and outlives a single
     * activity.
     */
    private static List<RoomStatus> childrenList = new ArrayList<>();
    public String lastMainId = "", lastMainName = "";
    private RoomStatus mStatus;
    private MachineStatusAdapter mAdapter;
    private IBTMainPresenter btPresenter;
    private HomeWatcherReceiverMainAct mHomeWatcherReceiver;


    @BindView(R.id.balance_card)
    TextView cardBalance;
    @BindView(R.id.balance_bonus)
    TextView bonusBalace;
    @BindView(R.id.balance_credit)
    TextView creditBalance;
    @BindView(R.id.card_id)
    TextView cardNoView;
    @BindView(R.id.text_washbard_src)
    TextView srcView;
    @BindView(R.id.start_btn)
    RelativeLayout primaryBtn;
    @BindView(R.id.main_reload_btn)
    LinearLayout reloadBtn;
    @BindView(R.id.edit_credit_btn)
    LinearLayout creditBtn;
    @BindView(R.id.manual_btn)
    RelativeLayout secondaryBtn;
    @BindView(R.id.home_cycle_recyclerview)
    RecyclerView home_cycle_recyclerview;
    @BindView(R.id.bottomsheet_background)
    RelativeLayout bottomSheetBackground;
    TextView bottomSheetMoney, bottomSheetLabelId, bottomSheetInst, bottomSheetToStart;

    @BindView(R.id.cycle_click_left)
    ImageView cycle_click_left;
    @BindView(R.id.cycle_click_right)
    ImageView cycle_click_right;


    @BindView(R.id.card_bal_container)
    LinearLayout cardBalContainer;
    @BindView(R.id.bonus_bal_container)
    LinearLayout bonusBalContainer;
    @BindView(R.id.credit_bal_container)
    LinearLayout creditBalContainer;

    @BindView(R.id.home_cucle_rel)
    RelativeLayout home_cucle_rel;

    @BindView(R.id.refill_rel)
    RelativeLayout refill_rel;
    @BindView(R.id.ll_refill)
    LinearLayout ll_refill;

    @BindView(R.id.my_cycles_line)
    LinearLayout my_cycles_line;

    @BindView(R.id.tv_or)
    TextView tv_or;

    @BindView(R.id.view1)
    View view1;


    private HomeCyclesAdapter cyclesAdapter;
    private int cyclePotision = 0;
    LinearLayoutManager cyclesLayoutManager;

    String stackLable;

    @BindView(R.id.home_add_founds)
    ImageView home_add_founds;

    StringBuffer responseBuf = null;
    StringBuffer responseBuf1 = null;

    byte[] mTokennew;

    boolean canUpdate = false;
    byte[] mToken = null;

    byte[] mTokenold = null;
    byte[] mVendPrice = null;
    byte[] getGtByte, machineType;
    byte[] send_gt_value;

    int status;


    boolean supportVendingMachine, supportNB;

    String savedToken = "";
    String targetDeviceName = "";
    String targetDeviceNameToken = "";
    String pulseEnterMachineLabelId = "";

    private boolean bBleStartCycle = false;

    private byte[] sendGTdata = new byte[4];


    HashMap<String, CheckMachine> checkMachineMap;
    HashSet<String> srcSet;
    Gson gson;
    byte[] gpData;

    Dialog topOffDialog, pulsesDialog, cycleDialog, priceDialog,cycleDialogOld;

    ImageView ivTopBac;

    Timer mTimer;

    int currentCount;
    private int singleTopOffTotalMoney;

    byte[] EscrowAmount;

    int tokenRequestOrigin;

    boolean isHasMain = false;


    /**
     * Disconnects Bluetooth when the user leaves via the Home key or the recent-apps screen. Any
     * other CLOSE_SYSTEM_DIALOGS reason, including a missing one, is ignored.
     */
    public class HomeWatcherReceiverMainAct extends BroadcastReceiver {
        private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
        private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
        private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                // android.intent.action.CLOSE_SYSTEM_DIALOGS
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                Log.i(TAG, "reason =" + reason);
                // TextUtils.equals accepts null, so an intent without a reason extra just fails
                // both tests.
                if (TextUtils.equals(SYSTEM_DIALOG_REASON_HOME_KEY, reason) || TextUtils.equals(SYSTEM_DIALOG_REASON_RECENT_APPS, reason)) {
                    // Home key or recent apps pressed
                    disconnectBt();
                }
            }
        }
    }

    /**
     * Entry point for scanning a machine. It needs a positive balance, location services on, and
     * Bluetooth turned on, in that order. A zero balance shows the add-funds guide and drops any
     * Bluetooth connection instead.
     */
    View.OnClickListener scanQrBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Utils.preventCritClick(view, 500);
            if (validateBalance()) {
                Log.i(TAG, "onClick: click QR account is >0");
                // Location is checked before Bluetooth because Android BLE scans can return no
                // results while location services are off.
                if (!Utils.locationEnabled(mContext)) {
                    Utils.displayLocationSettingRequest(mContext, mActivity);
                } else if (mBluetoothLeService.turnOnBluetooth(mActivity, 1)) {
                    // Stops any running scan and clears the previous device name and label, so the
                    // new scan starts with no selection.
                    mBluetoothLeService.stopScan(mScanCallback, mLeScanCallback);
                    mDeviceName = "";
                    inputLabelId = "";
                    // With a mainId set, a network connection is required before scanning. Without
                    // one, scanning goes ahead offline.
                    if (!TextUtils.isEmpty(mainId)) {
                        if (isNetworkAvailable()) {
                            startScan();
                        } else {
                            CommonDialog.openSingleDialog(mContext,
                                    getString(R.string.err_title_server_new),
                                    getString(R.string.err_refill_msg));
                        }
                    } else {
                        startScan();
                    }
                }
            } else {
                Log.i(TAG, "onClick: click QR account is <=0");
                // No balance: guide the user to add funds
                NewbieGuide.with(mActivity).setLabel("guide2")
                        .addGuidePage(GuidePage.newInstance()
                                .setLayoutRes(R.layout.guide_add_funds, R.id.guide_adddounds_remove)
                                .setEverywhereCancelable(false))
                        .setOnGuideChangedListener(new OnGuideChangedListener() {
                            @Override
                            public void onShowed(Controller controller) {
                                home_add_founds.setVisibility(View.GONE);
                            }

                            @Override
                            public void onRemoved(Controller controller) {
                                // The add-funds icon returns after the guide only when there is no
                                // mainId, the same condition that decides the network requirement
                                // above.
                                if (TextUtils.isEmpty(mainId)) {
                                    home_add_founds.setVisibility(View.VISIBLE);
                                }
                            }
                        }).alwaysShow(true).show();
                disconnectBt();
            }
        }
    };

    /**
     * Same balance, Bluetooth and network gates as the QR button, but with no location check,
     * because this path opens vendor input instead of scanning.
     */
    View.OnClickListener manualInputBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Utils.preventCritClick(view, 500);
            if (validateBalance()) {
                if (mBluetoothLeService.turnOnBluetooth(mActivity, 2)) {
                    if (!TextUtils.isEmpty(mainId)) {
                        if (isNetworkAvailable()) {
                            openInputVendor();
                        } else {
                            CommonDialog.openSingleDialog(mContext,
                                    getString(R.string.err_title_server_new),
                                    getString(R.string.err_refill_msg));
                        }
                    } else {
                        openInputVendor();
                    }
                }
            } else {
                // No balance: guide the user to add funds
                NewbieGuide.with(mActivity).setLabel("guide2")
                        .addGuidePage(GuidePage.newInstance()
                                .setLayoutRes(R.layout.guide_add_funds, R.id.guide_adddounds_remove)
                                .setEverywhereCancelable(false))
                        .setOnGuideChangedListener(new OnGuideChangedListener() {
                            @Override
                            public void onShowed(Controller controller) {
                                home_add_founds.setVisibility(View.GONE);
                            }

                            @Override
                            public void onRemoved(Controller controller) {
                                if (TextUtils.isEmpty(mainId)) {
                                    home_add_founds.setVisibility(View.VISIBLE);
                                }
                            }
                        }).alwaysShow(true).show();
                disconnectBt();
            }
        }
    };

    View.OnClickListener reloadBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Ignored while mProgressed is set. The Bluetooth-off handler clears it.
            if (!mProgressed) {
                Intent intent = new Intent();
                // The PILIP build opens the QR code screen instead of the refill screen.
                if (AppDict.isPILIP()) {
                    intent.setClass(MainActivity.this, QrCodeActivity.class);
                } else {
                    intent.setClass(MainActivity.this, RefillActivity.class);
                }
                startActivity(intent);
            }
        }
    };

    View.OnClickListener creditBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!mProgressed) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, CreditActivity.class);
                startActivity(intent);
            }
        }
    };

    View.OnClickListener bottomSheetOkListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Repeated fast taps are dropped so the sheet is not closed and processed twice.
            if (!Utils.isFastClick()) {
                toggleBottomSheet(BOTTOM_SHEET_CLOSE);
                // With a mainId, the sub-account list is fetched first and needs a network
                // connection. Otherwise detailsOkButtom runs at once.
                if (!TextUtils.isEmpty(mainId)) {
                    if (isNetworkAvailable()) {
                        getSubAccountList(false);
                    } else {
                        CommonDialog.openSingleDialog(mContext,
                                getString(R.string.err_title_server_new),
                                getString(R.string.err_refill_msg));
                    }
                } else {
                    detailsOkButtom();
                }
            }
        }
    };

    View.OnClickListener cycleLeftListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Pages forward by four items from the last visible one, capped at cycleList.size().
            // Example: last visible 5 with 12 cycles gives 9; with 7 cycles it gives 7.
            cyclePotision = cyclesLayoutManager.findLastVisibleItemPosition();
            Log.e(TAG, "22222onClick: " + cyclePotision);
            if (cyclePotision + 4 <= cycleList.size()) {
                cyclePotision = cyclePotision + 4;
                home_cycle_recyclerview.smoothScrollToPosition(cyclePotision);
            } else {
                cyclePotision = cycleList.size();
                home_cycle_recyclerview.smoothScrollToPosition(cyclePotision);
            }
            // Here cyclePotision can only be 0 or less when cycleList is empty. Even with nothing
            // visible (-1) it lands on -1 + 4 = 3 or on the list size.
            if (cyclePotision <= 0) {
                cycle_click_left.setImageDrawable(getResources().getDrawable(R.drawable.click_left_gray));
            }
            // Arrow colours only change when there are more than four cycles. With four or fewer
            // the arrows keep whatever image they already had.
            if (cycleList.size() > 4) {
                cycle_click_right.setImageDrawable(getResources().getDrawable(R.drawable.click_right_blue));
            }
        }
    };

    View.OnClickListener cycleRightListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Pages back by four items from the first visible one, and anything at or below 4
            // snaps to 0. Example: first visible 10 gives 6; first visible 3 gives 0.
            cyclePotision = cyclesLayoutManager.findFirstVisibleItemPosition();
            Log.e(TAG, "11111onClick: " + cyclePotision);
            if (cyclePotision > 4) {
                cyclePotision = cyclePotision - 4;
                home_cycle_recyclerview.smoothScrollToPosition(cyclePotision);
            } else {
                cyclePotision = 0;
                home_cycle_recyclerview.smoothScrollToPosition(0);
            }
            // cyclePotision is a visible index minus 4 or 0 here, so this test holds only when
            // cycleList is empty.
            if (cyclePotision >= cycleList.size()) {
                cycle_click_right.setImageDrawable(getResources().getDrawable(R.drawable.click_right_gray));
            }
            if (cycleList.size() > 4) {
                cycle_click_left.setImageDrawable(getResources().getDrawable(R.drawable.click_left_blue));
            }
        }
    };

    /**
     * Cancelling the sheet clears isTimeOut, isStack and the pulse label as well as disconnecting,
     * so the next machine starts from a clean state.
     */
    View.OnClickListener bottomSheetCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            isTimeOut = false;
            isStack = false;
            disconnectBt();
            toggleBottomSheet(BOTTOM_SHEET_CLOSE);
            pulseEnterMachineLabelId = "";
        }
    };

    private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, "onReceive 蓝牙intent.getAction(): " + intent.getAction());
            // Reacts to Bluetooth being switched off and to a device link dropping. In both cases
            // the GT token is saved unless ifsave was cleared beforehand. ifsave is then set back
            // to true, so clearing it skips exactly one save.
            if (intent.getAction() == BluetoothAdapter.ACTION_STATE_CHANGED) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.e(TAG, "onReceive:蓝牙已经关闭" + ifsave);
                        // Clearing ifsave before turning the adapter off skips this save once. The
                        // reset just below restores saving for later events.
                        if (ifsave)
                            saveGtToken();
                        ifsave = true;
                        dismissProgressDialog();
                        progressBarOff();
                        progressBarOff1();
                        toggleBottomSheet(BOTTOM_SHEET_CLOSE);
                        // Every machine step in progress is abandoned together with the dialogs,
                        // progress bars and sheet closed above.
                        currentProcess = MACHINE_IDLE;
                        mProgressed = false;
                        isStack = false;
                        ifDialogShow = false;
                        break;
                    default:
                        break;
                }
            } else if (intent.getAction() == BluetoothDevice.ACTION_ACL_CONNECTED) {
                //connected
            } else if (intent.getAction() == BluetoothDevice.ACTION_ACL_DISCONNECTED) {
                //Disconnected

                Log.e(TAG, "onReceive:蓝牙设备断开 "+ifsave);
                // Same one-shot ifsave rule as for adapter-off, but nothing else is reset here.
                // The progress and dialog state stays as it was after a plain disconnect.
                if(ifsave)
                    saveGtToken();
                ifsave = true;
            }
        }
    };





    /**
     * Runs on each connectivity broadcast; only a connected network triggers any of this work.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (info.isConnected()) {
                // Shown only when the success count is a nonzero multiple of 32 (32, 64, 96...),
                // and only while getNeedShowDialog() is false.
                if (ConfigManager.getSuccTimes() >= 32) {
                    if (ConfigManager.getSuccTimes() % 32 == 0) {
                        if (!ConfigManager.getNeedShowDialog()) {
                            // pick the rating dialog that fits the portal version
                            if (2380L > Utils.getNumberFromString(AppConfig.LAUNDRY_PORTAL_VERSION)) {
                                showRatingDialog();
                            } else {
                                showRatingDialogNew();
                            }
                        }
                    }
                }

                // The referral mark needs a referred account, a referred amount of "0" and at
                // least one normal success.
                if ("1".equals(AppConfig.REFERRED) && "0".equals(AppConfig.AMOUNT_REFERRED) && ConfigManager.getSuccTimes4Normal() > 0) {
                    setReferredMark();
                }
                progressBarOn();
                // sub-account info is only available on newer portal versions
                if(2100L < Utils.getNumberFromString(AppConfig.LAUNDRY_PORTAL_VERSION)){
                    WbApiModule.getAccountInfo(accountInfoCallback);
                }
                // The balance refresh is gated by isStartInternet, which starts true.
                if (MainActivity.this.isStartInternet) {
                    refreshBlance();
                }
            }
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {

            // Works only when bound to BluetoothLeService, whose binder is a LocalBinder.
            BluetoothLeService.LocalBinder localBinder = (BluetoothLeService.LocalBinder) service;
            mBluetoothLeService = localBinder.getService();
            if (!mBluetoothLeService.initialize(mActivity)) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }

            startScanSrc();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.i(TAG, "onServiceDisconnected: service 解绑了");
            // Cleared so the stale service is not used after the connection drops.
            mBluetoothLeService = null;
        }
    };

    View.OnClickListener changeAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent changeAccountIntent = new Intent(MainActivity.this, ChangeAccountActivity.class);
            // The displayed user id is passed trimmed; the result comes back under request code
            // 101.
            changeAccountIntent.putExtra("mainSub", userIdView.getText().toString().trim());
            startActivityForResult(changeAccountIntent, 101);
        }
    };

    /**
     * Handles various events fired by the Service.
     * ACTION_GATT_CONNECTED: connected to a GATT server.
     * ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
     * ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
     * ACTION_DATA_RETURNED: a packet returned by the device, handled according to currentProcess.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.evvolin.kiosoft.ACTION_GATT_CONNECTED".equals(action)) {
                isStartSucc = false;
                mProgressed = true;
                invalidateOptionsMenu();
                String str = Utils.readStringFromFile();
                if(TextUtils.isEmpty(str)){
                    bgUploadMap = new HashMap<>();
                }else {
                    bgUploadMap = gson.fromJson(str, new TypeToken<HashMap<String, ArrayList<String>>>() {}.getType());
                }
                Log.d(TAG, "Connected==" + str+"    bgUploadMap=="+bgUploadMap);
            } else if ("com.evvolin.kiosoft.ACTION_GATT_DISCONNECTED".equals(action)) {
                topOffShowTimes = 0;
                startMachineTimes = 0;
                dismissBottomDialog();
                dismissProgressDialog();
                if (isTimeOut) {
                    CommonDialog.openSingleDialog(MainActivity.this, "", getString(R.string.connection_terminated), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            Intent intent = new Intent(MainActivity.this, MainActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                    });
                }
                isTimeOut = false;
                Log.d(TAG, "Disconnected");
                invalidateOptionsMenu();
                if (isStartSucc && currentCount >= 32 && currentCount % 32 == 0 && Utils.isNetworkAvailable(mContext)) {
                    isStartSucc = false;
                    if (2380 > Utils.getNumberFromString(AppConfig.LAUNDRY_PORTAL_VERSION)) {
                        showRatingDialog();
                    } else {
                        showRatingDialogNew();
                    }
                }
                progressBarOff();
                progressBarOff1();
            } else if ("com.evvolin.kiosoft.ACTION_GATT_UNEXPECTED_DISCONNECT".equals(action)) {
                Log.d(TAG, "onReceive: UNEXPECTED_DISCONNECT");
                topOffShowTimes = 0;
                startMachineTimes = 0;
                dismissBottomDialog();
                toggleBottomSheet(BOTTOM_SHEET_CLOSE);
                dismissProgressDialog();
                if (isTimeOut) {
                    CommonDialog.openSingleDialog(MainActivity.this, "", getString(R.string.connection_terminated), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            Intent intent = new Intent(MainActivity.this, MainActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                    });
                } else {
                    CommonDialog.openSingleDialog(mContext, getString(R.string.err_unexpected_disconnect_title), getString(R.string.err_unexpected_disconnect_msg));
                }
                isTimeOut = false;
                progressBarOff();
                progressBarOff1();
                currentProcess = MACHINE_IDLE;
                if (mTimer != null) {
                    mTimer.cancel();
                }
            } else if ("com.evvolin.kiosoft.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Log.d(TAG, "onReceive: SERVICES_DISCOVERED");
                mBluetoothLeService.stopScan(mScanCallback, mLeScanCallback);
                mToken = ByteUtils.hexStringToByteArray(AppConfig.VALUE_TOKEN);
                mTokenold = ByteUtils.hexStringToByteArray(AppConfig.VALUE_TOKEN_OLD);
                mTokennew = ByteUtils.hexStringToByteArray(AppConfig.VALUE_TOKEN_NEW);
                if (mTimer != null) {
                    mTimer.cancel();
                }
                if (ByteUtils.isEmpty(mToken)) {
                    CommonDialog.openSingleDialog(mContext, getString(R.string.invalid_token), getString(R.string.token_not_valid), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            dismissProgressDialog();
                            Log.d("Disconnect", "in token data not valid");
                            mBluetoothLeService.disconnect();
                        }
                    });
                } else {
                    Log.i(TAG, "onReceive: ");
                    // send VI to start the process
                    if (mBluetoothLeService.sendData(sendVI(), "VI")) {
                        currentProcess = CHECK_VENDOR_ID;
                        progressBarOff();
                    } else {
                        Log.w(TAG, "ACTION_GATT_SERVICES_DISCOVERED");
                        ui_dialog_start_fail();
                        disconnectBt();
                    }
                }
            } else if ("com.evvolin.kiosoft.ACTION_GATT_SERVICES_ERROR".equals(action)) {
                Log.d(TAG, "onReceive: SERVICES_ERROR");
                CommonDialog.openSingleDialog(mContext, getString(R.string.uuid_not_match), String.format(getString(R.string.bts_uuid_not_match), "0000ffe0-0000-1000-8000-00805f9b34fb"), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        disconnectBt();
                    }
                });

            } else if ("com.evvolin.kiosoft.ACTION_GATT_CHARACTERISTIC_ERROR".equals(action)) {
                Log.d(TAG, "onReceive: CHARACTERISTIC_ERROR");
                CommonDialog.openSingleDialog(mContext, getString(R.string.uuid_not_match), String.format(getString(R.string.btc_uuid_not_match), "0000ffe1-0000-1000-8000-00805f9b34fb"), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        disconnectBt();
                    }
                });

            } else if ("com.evvolin.kiosoft.ACTION_DATA_AVAILABLE".equals(action)) {
                Log.d(TAG, "onReceive: DATA_AVAILABLE,currentProcess==" + currentProcess);
                isTimeOut = false;//重置超时时间

            } else if ("com.evvolin.kiosoft.ACTION_DATA_RETURNED".equals(action)) {
                responseBuf.append(intent.getStringExtra("com.evvolin.kiosoft.EXTRA_DATA"));
                responseBuf1.append(intent.getStringExtra("com.evvolin.kiosoft.EXTRA_DATA"));
                gttime = 0;
                byte[] tmpByte =
                        ByteUtils.hexStringToByteArray(responseBuf.toString().replace(" ", ""));
                Log.e(TAG, "onReceive: tmpByte==" + ByteUtils.byteArrayToHexString(tmpByte, "%02X "));

                int valueLength = Utils.getLengthFromToken(tmpByte);
                if (tmpByte.length - 5 == valueLength) {
                    //如果后端返回的数据是有加密的，那么就解密
                    byte[] input = EncryptionFilter.get().decrypt(tmpByte);
                    btPresenter.onBtDataReturned(input);
                    byte[] mMainPrice = new byte[2];
                    byte[] mMainTopOffTime = new byte[1];
                    responseBuf.setLength(0);
                    if (GET_FIRMWARES_VERSION != currentProcess) {
                        responseBuf1.setLength(0);
                    }

                    boolean ignoreGaError = false;
                    if (GET_GA == currentProcess && input.length > 5
                            && 1 == input[5]) {//ignore the GA error code
                        ignoreGaError = true;
                    }
                    boolean isNormalError = Utils.checkErrorcode(mContext, input, isTimeOut, true, ignoreGaError);
                    if (!isNormalError) {
                        Log.e("robin", "in check error code");
                        disconnectBtUN();
                        return;
                    }
                    byte[] data = new byte[4];

                    Utils.printByteAsHex(input, getString(R.string.packet_from_device));
                    switch (currentProcess) {
                        case CHECK_VENDOR_ID:
                            Log.e(TAG, "0099onReceive: CHECK_VENDOR_ID ");
                            Log.d(TAG, "Check Vendor Id");

                            /* Get VendorId */
                            for (int i = 0; i < 4; i++) {
                                if (ByteUtils.isEmpty(mToken)) {
                                    data[i] = 0;
                                } else {
                                    data[i] = mToken[i + 6];
                                }
                            }

                            gpData = data;

                            Log.w(TAG, "tmpByte.length==" + input.length);
                            if (input.length >= 10) {
                                machineType = new byte[1];
                                System.arraycopy(input, 9, machineType, 0, 1);
                            }

                            isSupportNewTopOff = ByteUtils.getSupportNewTopOff(input);
                            supportVendingMachine = ByteUtils.getSupportVendingMachine(input);
                            supportNB = ByteUtils.getSupportNativeBalance(input);
                            Log.e(TAG, "返回的bytes：" + ByteUtils.byteArrayToHexString(input, "%02X "));
                            Log.e(TAG, "是否支持vendingMachine:" + supportVendingMachine);
                            Log.e(TAG, "是否支持NativeBalance" + supportNB);
                            Log.e(TAG, "是否支持isSupportRSA" + EncryptionFilter.get().isSupportRSA(input));
                            Log.e(TAG, "AppConfig.SHELL_KEY：" + (TextUtils.isEmpty(AppConfig.SHELL_KEY) ? "empty" : "set"));
                            Log.e(TAG, "isSupportNewTopOff：" + isSupportNewTopOff);

                            if (EncryptionFilter.get().isSupportRSA(input)) {
                                if (TextUtils.isEmpty(AppConfig.VALUE_TOKEN_NEW)) {
                                    ui_dialog_tnvalid_token();
                                    Log.e(TAG, "为空onReceive: " + AppConfig.VALUE_TOKEN_NEW);
                                    disconnectBt();
                                    return;
                                } else {
                                    isold = false;
                                    mToken = mTokennew;
                                    if (!(AppConfig.SHELL_KEY == null || AppConfig.SHELL_KEY.length() != 38)) {

                                        if (mBluetoothLeService.sendData(ByteUtils.hexStringToByteArray(AppConfig.SHELL_KEY_ENCRYPT), "CS")) {
                                            currentProcess = CHECK_SHELL_KEY;
                                        } else {
                                            ui_dialog_start_fail();
                                            disconnectBt();
                                        }

                                    } else {
                                        ui_dialog_start_fail();
                                        disconnectBt();
                                    }
                                }
                            } else {
                                //旧机器
                                Log.e(TAG, "onReceive:不支持加密 ");
                                if (TextUtils.isEmpty(AppConfig.VALUE_TOKEN_OLD)) {
                                    ui_dialog_tnvalid_token();
                                    disconnectBt();
                                    return;
                                } else {
                                    isold = true;
                                    mToken = mTokenold;
                                    gpData = data;

                                    String paddedId = "";

                                    if (TextUtils.isEmpty(BaseActivity.mainId)) {
                                        paddedId = AppConfig.USER_ID;
                                    } else {
                                        paddedId = BaseActivity.mainId;
                                    }


                                    //拼出12位用户id
                                    while (paddedId.length() < 12) {
                                        paddedId = "0" + paddedId;
                                    }
                                    Log.e(TAG, "1发送GA" + paddedId);
                                    ByteUtils.hexStringToByteArray(paddedId);
                                    if (supportNB) {
                                        if (mBluetoothLeService.sendData(ByteUtils.hexStringToByteArray(paddedId), "GA")) {
                                            timeout = System.currentTimeMillis() + 60000;
                                            currentProcess = GET_GA;
                                        } else {
                                            ui_dialog_start_fail();
                                            disconnectBt();
                                        }
                                    } else {
                                        if (mBluetoothLeService.sendData(data, "GP")) {
                                            timeout = System.currentTimeMillis() + 60000;
                                            currentProcess = GET_PRICE;
                                        } else {
                                            ui_dialog_start_fail();
                                            disconnectBt();
                                        }
                                    }
                                }

                            }

                            return;
                        case GET_PRICE:
                            Log.e(TAG, "0099onReceive: GET_PRICE ");
                            if (input.length < 9) {
                                ui_dialog_get_noInfo();
                                disconnectBt();
                                return;
                            }
                            if (!supportNB) {
                                isTimeOut = true;
                                mVendPrice = new byte[2];
                                byte[] status = new byte[1];
                                System.arraycopy(input, 6, mVendPrice, 0, 2);
                                System.arraycopy(input, 8, status, 0, 1);
                                byte p = status[0];
                                Utils.printByteAsHex(mVendPrice, getString(R.string.get_price));

                                pulseMoney = Utils.getPriceFromValue(input);
                                Utils.printByteAsHex(mVendPrice);
                                Log.w(TAG, "mVendPrice:" + ByteUtils.byteArrayToHexString(mVendPrice));
                                Log.w(TAG, "b & 2" + (p & 2));

                                String str = Integer.toBinaryString(Integer.parseInt(ByteUtils.byteArrayToHexString(status), 16));
                                //缺位补零
                                String zeroStr = "";
                                for (int i = 0; i < 8 - str.length(); i++) {
                                    zeroStr += "0";
                                }
                                str = zeroStr + str;

                                startButtonEnable = "1".equals(str.substring(5, 6)) ? true : false;
                                startButtonPressed = "1".equals(str.substring(4, 5)) ? true : false;
                                canDoTopOff = "1".equals(str.substring(3, 4)) ? true : false;
                                canDoSuperCycle = "1".equals(str.substring(2, 3)) ? true : false;

                                if (canDoTopOff || canDoSuperCycle) {
                                    if (input.length < 12) {
                                        ui_dialog_get_noInfo();
                                        disconnectBt();
                                        return;
                                    }
                                    System.arraycopy(input, 9, mMainPrice, 0, 2);
                                    System.arraycopy(input, 11, mMainTopOffTime, 0, 1);
                                }

                                topOffMoneyNeeded = Integer.parseInt(Utils.getPriceFromValue(input, 9));
                                topOffTime = String.valueOf(mMainTopOffTime[0]);
                                Log.i(TAG, "onReceive: canDoTopOff==" + canDoTopOff + "   canDoSuperCycle==" + canDoSuperCycle + "+++++" +
                                        "topOffTime===" + topOffTime);

                                if (isSupportNewTopOff) {
                                    if (cycleDialog != null && cycleDialog.isShowing())
                                        cycleDialog.dismiss();
                                    if (progressDialog != null && progressDialog.isShowing())
                                        progressDialog.dismiss();
                                    if (Utils.enoughBalance(AppConfig.ACNT_BALANCE, pulseMoney, escrowPrice)) {
                                        openSingleTopOffDialog(mContext, mDeviceName, input);
                                    } else {
                                        isTimeOut = false;
                                        ui_dialog_refill_account();
                                        disconnectBt();
                                        return;
                                    }
                                } else if (Arrays.equals(magTagCode, mVendPrice) && (p & 2) != 0) {
                                    Log.w(TAG, "---------new");
                                    if (cycleDialog == null || !cycleDialog.isShowing())
                                        openCycleDialog(mContext, data);
                                    Log.d(TAG, "magTagCode");
                                    long currentTime = System.currentTimeMillis();
                                    Log.w(TAG, "currentTime2==" + currentTime);
                                    if (currentTime < timeout) {
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                mBluetoothLeService.sendData(data, "GP");
                                                gpCount++;
                                            }
                                        }, 2000);
                                    } else {
                                        disconnectBt();
                                        cycleDialog.dismiss();
                                        return;
                                    }
                                } else if (Arrays.equals(magTagCode, mVendPrice)) {
                                    Log.w(TAG, "---------old");
                                    LogToFile.w(TAG, "magTagCode");
                                    openConfirmCycleDialog(data);
                                    if (progressDialog != null && progressDialog.isShowing())
                                        progressDialog.dismiss();
                                    return;
                                } else if (Arrays.equals(pulsesCode, machineType)) {
                                    /* Pulses DLG */
                                    if (cycleDialog != null && cycleDialog.isShowing())
                                        cycleDialog.dismiss();

                                    if (topOffShowTimes != 0) {
                                        progressBarOn1();
                                        if (Utils.enoughBalance(AppConfig.ACNT_BALANCE, pulseMoney, escrowPrice)) {
                                            byte[] sePayload = new byte[mVendPrice.length + mToken.length];
                                            System.arraycopy(mVendPrice, 0, sePayload, 0, mVendPrice.length);
                                            System.arraycopy(mToken, 0, sePayload, mVendPrice.length, mToken.length);
                                            if (mBluetoothLeService.sendData(sePayload, "SE")) {
                                                currentProcess = START_CYCLE_EXTEND;
                                            } else {
                                                ui_dialog_start_fail();
                                                disconnectBt();
                                            }
                                        } else {
                                            isTimeOut = false;
                                            ui_dialog_refill_account();
                                            disconnectBt();
                                            return;
                                        }
                                    } else {
                                        if (progressDialog != null && progressDialog.isShowing())
                                            progressDialog.dismiss();

                                        Log.w(TAG, "AppConfig.ACNT_BALANCE==" + AppConfig.ACNT_BALANCE);
                                        Log.w(TAG, "pulseMoney==" + pulseMoney);

                                        if (Utils.enoughBalance(AppConfig.ACNT_BALANCE, pulseMoney, escrowPrice)) {
                                            openPulseDialog(mContext, mDeviceName);
                                        } else {
                                            isTimeOut = false;
                                            ui_dialog_refill_account();
                                            disconnectBt();
                                            return;
                                        }
                                    }
                                    return;
                                } else {
                                    //Popup bottom sheet for confirm with price
                                    if (cycleDialog != null && cycleDialog.isShowing())
                                        cycleDialog.dismiss();

                                    if (topOffShowTimes != 0 && (canDoTopOff || canDoSuperCycle)) {
                                        progressBarOn1();
                                        if (Utils.enoughBalance(AppConfig.ACNT_BALANCE, pulseMoney, escrowPrice)) {
                                            byte[] sePayload = new byte[mVendPrice.length + mToken.length];
                                            System.arraycopy(mVendPrice, 0, sePayload, 0, mVendPrice.length);
                                            System.arraycopy(mToken, 0, sePayload, mVendPrice.length, mToken.length);

                                            if (mBluetoothLeService.sendData(sePayload, "SE")) {
                                                currentProcess = START_CYCLE_EXTEND;
                                            } else {
                                                ui_dialog_start_fail();
                                                disconnectBt();
                                            }
                                        } else {
                                            isTimeOut = false;
                                            ui_dialog_refill_account();
                                            disconnectBt();
                                            return;
                                        }
                                    } else {

                                        Log.d(TAG, "bottomSheetMoney");
                                        LogToFile.w(TAG, "bottomSheetMoney");
                                        bottomSheetMoney.setVisibility(View.VISIBLE);
                                        bottomSheetToStart.setVisibility(View.VISIBLE);
                                        bottomSheetMoney.setText(Utils.formatMoney(pulseMoney));
                                        bottomSheetInst.setText(R.string.bottomsheet_youpay);
                                        String labelId = "";
                                        labelId = mDeviceName.length() > 3 ? mDeviceName.substring(mDeviceName.length() - 3) : mDeviceName;
                                        if (isStack) {
                                            bottomSheetLabelId.setText(getString(R.string.bottomsheet_machineid, stackLable));
                                        } else if (!TextUtils.isEmpty(inputLabelId)) {
                                            bottomSheetLabelId.setText(getString(R.string.bottomsheet_machineid, inputLabelId));
                                        } else {
                                            bottomSheetLabelId.setText(getString(R.string.bottomsheet_machineid, labelId));
                                        }

                                        if (Utils.enoughBalance(AppConfig.ACNT_BALANCE, pulseMoney, escrowPrice)) {
                                            Log.w(TAG, "toggleBottomSheet1");
                                            Log.e(TAG, "nb弹出价格框");
                                            toggleBottomSheet(BOTTOM_SHEET_OPEN);
                                        } else {
                                            isTimeOut = false;
                                            ui_dialog_refill_account();
                                            disconnectBt();
                                            return;
                                        }
                                    }
                                    return;
                                }
                                return;
                            }

                            isTimeOut = true;
                            mVendPrice = new byte[2];
                            byte[] status = new byte[1];
                            System.arraycopy(input, 6, mVendPrice, 0, 2);
                            System.arraycopy(input, 8, status, 0, 1);
                            byte p = status[0];
                            Utils.printByteAsHex(mVendPrice, getString(R.string.get_price));

                            pulseMoney = Utils.getPriceFromValue(input);
                            Utils.printByteAsHex(mVendPrice);
                            Log.w(TAG, "mVendPrice:" + ByteUtils.byteArrayToHexString(mVendPrice));
                            Log.w(TAG, "b & 2" + (p & 2));

                            String str = Integer.toBinaryString(Integer.parseInt(ByteUtils.byteArrayToHexString(status), 16));
                            //缺位补零
                            String zeroStr = "";
                            for (int i = 0; i < 8 - str.length(); i++) {
                                zeroStr += "0";
                            }
                            str = zeroStr + str;

                            startButtonEnable = "1".equals(str.substring(5, 6)) ? true : false;
                            startButtonPressed = "1".equals(str.substring(4, 5)) ? true : false;
                            canDoTopOff = "1".equals(str.substring(3, 4)) ? true : false;
                            Log.e(TAG, "onReceive:canDoTopOff: " + canDoTopOff);
                            canDoSuperCycle = "1".equals(str.substring(2, 3)) ? true : false;

                            if (canDoTopOff || canDoSuperCycle) {
                                if (input.length < 12) {
                                    ui_dialog_get_noInfo();
                                    disconnectBt();
                                    return;
                                }
                                System.arraycopy(input, 9, mMainPrice, 0, 2);
                                System.arraycopy(input, 11, mMainTopOffTime, 0, 1);
                            }

                            Log.e(TAG, "isSupportNewTopOff:================ " + isSupportNewTopOff);
                            topOffMoneyNeeded = Integer.parseInt(Utils.getPriceFromValue(input, 9));
                            Log.e(TAG, "onReceive topOffMoneyNeeded: " + topOffMoneyNeeded);

                            topOffTime = String.valueOf(mMainTopOffTime[0]);
                            Log.e(TAG, "onReceive topOffTime: " + topOffTime);

                            if (isSupportNewTopOff) {
                                if (cycleDialog != null && cycleDialog.isShowing())
                                    cycleDialog.dismiss();
                                if (progressDialog != null && progressDialog.isShowing())
                                    progressDialog.dismiss();
                                if (Utils.enoughBalance(AppConfig.ACNT_BALANCE, pulseMoney, escrowPrice)) {
                                    openSingleTopOffDialog(mContext, mDeviceName, input);
                                } else {
                                    isTimeOut = false;
                                    ui_dialog_refill_account();
                                    disconnectBt();
                                    return;
                                }
                            } else if (Arrays.equals(magTagCode, mVendPrice) && (p & 2) != 0) {
                                Log.w(TAG, "---------new");
                                if (cycleDialog == null || !cycleDialog.isShowing())
                                    openCycleDialog(mContext, data);

                                Log.d(TAG, "magTagCode");
                                long currentTime = System.currentTimeMillis();
                                Log.w(TAG, "currentTime2==" + currentTime);
                                if (currentTime < timeout) {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            mBluetoothLeService.sendData(data, "GP");
                                            gpCount++;
                                        }
                                    }, 2000);
                                } else {
                                    disconnectBt();
                                    cycleDialog.dismiss();
                                    return;
                                }
                            } else if (Arrays.equals(magTagCode, mVendPrice)) {
                                Log.w(TAG, "---------old");
                                LogToFile.w(TAG, "magTagCode");
                                openConfirmCycleDialog(data);
                                if (progressDialog != null && progressDialog.isShowing())
                                    progressDialog.dismiss();
                                return;
                            } else if (Arrays.equals(pulsesCode, machineType)) {
                                /* Pulses DLG */
                                if (cycleDialog != null && cycleDialog.isShowing())
                                    cycleDialog.dismiss();

                                if (topOffShowTimes != 0) {
                                    progressBarOn1();
                                    if (Utils.enoughBalance(AppConfig.ACNT_BALANCE, pulseMoney, escrowPrice)) {
                                        //nb 的情况
                                        if (supportNB) {
                                            Log.e(TAG, "0099onReceive: GET_PRICE1 ");
                                            isTimeOut = false;
                                            byte[] gtTime = ByteUtils.hexStringToByteArray("" + gttime);
                                            byte[] gtPayload = new byte[mVendPrice.length + gtTime.length + mToken.length];
                                            System.arraycopy(mVendPrice, 0, gtPayload, 0, mVendPrice.length);
                                            System.arraycopy(gtTime, 0, gtPayload, mVendPrice.length, gtTime.length);
                                            System.arraycopy(mToken, 0, gtPayload, mVendPrice.length + gtTime.length, mToken.length);
                                            Log.e(TAG, "onReceive发送的GT: " + ByteUtils.byteArrayToHexString(gtPayload, "%02X "));
                                            if (mBluetoothLeService.sendData(gtPayload, "GT")) {
                                                gttime++;
                                                currentProcess = SEND_GT;
                                            } else {
                                                Log.e("0088", "onResponse: 004");
                                                ui_dialog_get_noInfo();
                                                disconnectBt();
                                            }
                                        } else {
                                            byte[] sePayload = new byte[mVendPrice.length + mToken.length];
                                            System.arraycopy(mVendPrice, 0, sePayload, 0, mVendPrice.length);
                                            System.arraycopy(mToken, 0, sePayload, mVendPrice.length, mToken.length);
                                            if (mBluetoothLeService.sendData(sePayload, "SE")) {
                                                currentProcess = START_CYCLE_EXTEND;
                                            } else {
                                                ui_dialog_start_fail();
                                                disconnectBt();
                                            }
                                        }
                                    } else {
                                        isTimeOut = false;
                                        ui_dialog_refill_account();
                                        disconnectBt();
                                        return;
                                    }
                                } else {
                                    if (progressDialog != null && progressDialog.isShowing())
                                        progressDialog.dismiss();

                                    Log.w(TAG, "AppConfig.ACNT_BALANCE==" + AppConfig.ACNT_BALANCE);
                                    Log.w(TAG, "pulseMoney==" + pulseMoney);

                                    if (Utils.enoughBalance(AppConfig.ACNT_BALANCE, pulseMoney, escrowPrice)) {
                                        openPulseDialog(mContext, mDeviceName);
                                    } else {
                                        isTimeOut = false;
                                        ui_dialog_refill_account();
                                        disconnectBt();
                                        return;
                                    }
                                }
                                return;
                            } else {
                                //Popup bottom sheet for confirm with price
                                if (cycleDialog != null && cycleDialog.isShowing())
                                    cycleDialog.dismiss();

                                if (topOffShowTimes != 0 && (canDoTopOff || canDoSuperCycle)) {
                                    progressBarOn1();
                                    if (Utils.enoughBalance(AppConfig.ACNT_BALANCE, pulseMoney, escrowPrice)) {
                                        if (!supportNB) {
                                            byte[] sePayload = new byte[mVendPrice.length + mToken.length];
                                            System.arraycopy(mVendPrice, 0, sePayload, 0, mVendPrice.length);
                                            System.arraycopy(mToken, 0, sePayload, mVendPrice.length, mToken.length);
                                            if (mBluetoothLeService.sendData(sePayload, "SE")) {
                                                currentProcess = START_CYCLE_EXTEND;
                                            } else {
                                                ui_dialog_start_fail();
                                                disconnectBt();
                                            }
                                        } else {
                                            //nb 的情况
                                            Log.e(TAG, "0099onReceive: GET_PRICE 2");
                                            isTimeOut = false;
                                            byte[] gtTime = ByteUtils.hexStringToByteArray("" + gttime);
                                            byte[] gtPayload = new byte[mVendPrice.length + gtTime.length + mToken.length];
                                            System.arraycopy(mVendPrice, 0, gtPayload, 0, mVendPrice.length);
                                            System.arraycopy(gtTime, 0, gtPayload, mVendPrice.length, gtTime.length);
                                            System.arraycopy(mToken, 0, gtPayload, mVendPrice.length + gtTime.length, mToken.length);
                                            Log.e(TAG, "2onReceive发送的GT: " + ByteUtils.byteArrayToHexString(gtPayload, "%02X "));
                                            if (mBluetoothLeService.sendData(gtPayload, "GT")) {
                                                gttime++;
                                                currentProcess = SEND_GT;
                                            } else {
                                                Log.e("0088", "onResponse: 005");
                                                ui_dialog_get_noInfo();
                                                disconnectBt();
                                            }
                                        }

                                    } else {
                                        isTimeOut = false;
                                        ui_dialog_refill_account();
                                        disconnectBt();
                                        return;
                                    }
                                } else {

                                    Log.d(TAG, "bottomSheetMoney");
                                    LogToFile.w(TAG, "bottomSheetMoney");
                                    bottomSheetMoney.setVisibility(View.VISIBLE);
                                    bottomSheetToStart.setVisibility(View.VISIBLE);
                                    //中间币校正显示金额
                                    Log.e(TAG, "onReceive:01moneyNeed " + pulseMoney);
                                    bottomSheetMoney.setText(Utils.formatMoney(String.valueOf(
                                            getShowPrice(Integer.parseInt(pulseMoney)))));
                                    bottomSheetInst.setText(R.string.bottomsheet_youpay);
                                    String labelId = "";
                                    labelId = mDeviceName.length() > 3 ? mDeviceName.substring(mDeviceName.length() - 3) : mDeviceName;
                                    if (isStack) {
                                        bottomSheetLabelId.setText(getString(R.string.bottomsheet_machineid, stackLable));
                                    } else if (!TextUtils.isEmpty(inputLabelId)) {
                                        bottomSheetLabelId.setText(getString(R.string.bottomsheet_machineid, inputLabelId));
                                    } else {
                                        bottomSheetLabelId.setText(getString(R.string.bottomsheet_machineid, labelId));
                                    }

                                    if (Utils.enoughBalance(AppConfig.ACNT_BALANCE, pulseMoney, escrowPrice)) {
                                        Log.w(TAG, "toggleBottomSheet1");
                                        Log.e(TAG, "弹出价格框");
                                        toggleBottomSheet(BOTTOM_SHEET_OPEN);
                                    } else {
                                        isTimeOut = false;
                                        ui_dialog_refill_account();
                                        disconnectBt();
                                        return;
                                    }
                                }
                                return;
                            }

                            return;
                        case START_CYCLE_EXTEND:
                            isTimeOut = false;
                            if (input.length < 6) {
                                ui_dialog_get_noInfo();
                                disconnectBt();
                                return;
                            }
                            toggleBottomSheet(BOTTOM_SHEET_CLOSE);
                            Log.e(TAG, "Start Cycle Extend");
                            byte[] SEData = Utils.packVerify(input);


                            if (!Utils.priceMismached(input)) {
                                ConfigManager.saveValueToken(Utils.getMyTFromTs(SEData), isold);
                                mToken = ByteUtils.hexStringToByteArray(AppConfig.VALUE_TOKEN);
                                mTokenold = ByteUtils.hexStringToByteArray(AppConfig.VALUE_TOKEN_OLD);
                                mTokennew = ByteUtils.hexStringToByteArray(AppConfig.VALUE_TOKEN_NEW);
                                // calculation of balance and save
                                String acntBal = Utils.getBalanceFromValue(mToken, false);
                                Log.d(TAG, "acntBal===" + acntBal);
                                ConfigManager.saveAcntBalance(acntBal);

                                if (TextUtils.isEmpty(BaseActivity.mainId)) {
                                    calculateBalance(acntBal);
                                    home_add_founds.setVisibility(View.VISIBLE);
                                } else {
                                    ConfigManager.saveAcntBalance(acntBal);
                                    Log.e(TAG, "onReceive:sce " + Utils.formatMoney(acntBal));
                                    creditBalance.setText(Utils.formatMoney(acntBal));
                                    home_add_founds.setVisibility(View.GONE);
                                }

                                String tokenHex = ByteUtils.byteArrayToHexString(SEData);
                                ConfigManager.saveTokenList(tokenHex);
                                Log.e(TAG, "onReceive: 收到的数据是：" + Arrays.toString(input));
                                Log.e(TAG, "onReceive: 准备上传的Token是：" + ByteUtils.byteArrayToHexString(SEData));
                                savedToken = tokenHex;
                                Log.e(TAG, "onReceive: tmpByte[5]==" + input[5]);
                                canUpdate = input.length > 6 && input[5] != (byte) 0x11;

                                if (isNetworkAvailable()) {
                                    bBleStartCycle = true;
                                    verifyToken();
                                    ConfigManager.saveNeedShowDialog(true);
                                } else {
                                    saveUpdateToken(canUpdate, savedToken);
                                    ConfigManager.saveNeedShowDialog(false);
                                    if (supportVendingMachine) {
                                        progressBarOff();
                                        dismissProgressDialog();
                                        disconnectBt();
                                        Toast.makeText(MainActivity.this, getString(R.string.start_success), Toast.LENGTH_LONG).show();
                                        return;
                                    } else {
                                        if (mBluetoothLeService.sendData(null, "GV")) {
                                            currentProcess = GET_FIRMWARES_VERSION;
                                            progressBarOff();
                                        } else {
                                            Log.e("0088", "onResponse: 007");
                                            ui_dialog_get_noInfo();
                                            disconnectBt();
                                        }
                                    }
                                }

                            } else {
                                if (input.length < 8) {
                                    ui_dialog_get_noInfo();
                                    disconnectBt();
                                    return;
                                }
                                System.arraycopy(input, 6, mVendPrice, 0, 2);
                                //中间币校正显示金额
                                String moneyneed = Utils.getPriceFromValue(input);
                                Log.e(TAG, "onReceive:03moneyneed " + moneyneed);
                                bottomSheetMoney.setText(Utils.formatMoney(String.valueOf(
                                        getShowPrice(Integer.parseInt(moneyneed)))));
                                if (Utils.enoughBalance(AppConfig.ACNT_BALANCE, moneyneed, escrowPrice)) {
                                    Log.w(TAG, "toggleBottomSheet2");
                                    toggleBottomSheet(BOTTOM_SHEET_OPEN);
                                } else {
                                    isTimeOut = false;
                                    ui_dialog_refill_account();
                                    refreshBlance();
                                    disconnectBt();
                                }
                            }
                            isSupportNewTopOff = false;
                            return;

                        case SEND_GT:
                            Log.e(TAG, "0099onReceive: get_GT ");
                            if (input.length < 8) {
                                ui_dialog_get_noInfo();
                                disconnectBt();
                                return;
                            }
                            getGtByte = input;
                            isTimeOut = false;
                            mVendPrice = new byte[2];
                            System.arraycopy(input, 6, mVendPrice, 0, 2);
                            if (!Utils.priceMismached(input)) {
                                //发送ST指令
                                if (mBluetoothLeService.sendData(mVendPrice, "ST")) {
                                    Log.e(TAG, "onReceive: 发送st");
                                    ifsave = true;
                                    currentProcess = SEND_ST;
                                } else {
                                    Log.e(TAG, "onReceive: 发送st失败");
                                    ui_dialog_get_noInfo();
                                    disconnectBt();
                                    return;
                                }

                            } else {
                                System.arraycopy(input, 6, mVendPrice, 0, 2);
                                //中间币校正显示金额
                                String moneyneed = Utils.getPriceFromValue(input);
                                Log.e(TAG, "onReceive:02moneyneed " + moneyneed);
                                bottomSheetMoney.setText(Utils.formatMoney(String.valueOf(
                                        getShowPrice(Integer.parseInt(moneyneed)))));
                                if (Utils.enoughBalance(AppConfig.ACNT_BALANCE, moneyneed, escrowPrice)) {
                                    Log.e(TAG, "toggleBottomSheet2");
                                    toggleBottomSheet(BOTTOM_SHEET_OPEN);
                                } else {
                                    isTimeOut = false;
                                    ui_dialog_refill_account();
                                    refreshBlance();
                                    disconnectBt();
                                }
                            }
                            return;
                        case GET_GA:
                            Log.e(TAG, "0099onReceive: GET_GA ");
                            if (input.length < 8) {
                                ui_dialog_start_fail();
                                disconnectBt();
                                return;
                            }
                            /* 发送GA返回的escrow,需要在GP中带上 */
                            EscrowAmount = new byte[2];
                            System.arraycopy(input, 6, EscrowAmount, 0, 2);
                            Log.e(TAG, "EscrowAmount:" + Utils.twoBytesToInt(EscrowAmount));
                            escrowPrice = Utils.twoBytesToInt(EscrowAmount);
                            if (mBluetoothLeService.sendData(gpData, "GP")) {
                                timeout = System.currentTimeMillis() + 60000;
                                currentProcess = GET_PRICE;
                            } else {
                                ui_dialog_start_fail();
                                disconnectBt();
                            }
                            return;
                        case GET_FIRMWARES_VERSION:
                            try {

                                Log.e(TAG, "onReceive: GET_FIRMWARES_VERSION");
                                mStatus = new RoomStatus();
                                mStatus.setDeviceName(mDeviceName);
                                mStatus.setSaveTimeLanguage(AppConfig.CURRENT_LANGUAGE);
                                Log.e(TAG, "onReceive:gv========== " + ByteUtils.byteArrayToHexString(input));
                                int sumLen = 7;
                                byte itemLen = 0;


                                Log.e(TAG, "onReceive:tmpByte[6]: " + input[6] + "==tmpByte[7]==" + input[7]);
                                for (int i = 0; i < input[6]; i++) {
                                    Log.i(TAG, "onReceive: i==" + i);
                                    sumLen += itemLen;
                                    //这里把 tmpByte[7+itemLen+1]的值赋给itemLen就变成了下个循环的值了
                                    itemLen = input[sumLen + 1];
                                    Log.i(TAG, "onReceive: position==" + sumLen + "  subCount==" + itemLen);
                                    //2为RoomId，4为LabelId
                                    if (String.valueOf(input[sumLen]).equals("2")) {
                                        StringBuffer buffer = new StringBuffer();
                                        for (int j = 1; j <= itemLen; j++) {
                                            if (input[sumLen + j + 1] != 0) {
                                                buffer.append((char) input[sumLen + j + 1]);
                                            }
                                        }
                                        String readerRoomId = buffer.toString();
                                        mStatus.setRoomId(readerRoomId);
                                        Log.i("robin1", "onReceive: readerRoomId==" + readerRoomId);
                                        try {
                                            List<LocationResponse.Room> list = ConfigManager.getRoomList();
                                            Log.i("robin1", "onReceive: list==" + list);
                                            if (null != list && list.size() > 0) {
                                                for (int w = 0; w < list.size(); w++) {
                                                    LocationResponse.Room room = list.get(w);
                                                    if (null != room) {
                                                        if (readerRoomId.equals(room.getRoomIdTrue())) {
                                                            room_name_or_number = getString(R.string.room_name_) + " ";
                                                            Log.e(TAG, "100onReceive: " + room.getRoomName());
                                                            mStatus.setRoomName(room_name_or_number + room.getRoomName());
                                                            mStatus.setShowName(true);
                                                            break;
                                                        } else {
                                                            room_name_or_number = getString(R.string.room_number_) + " ";
                                                            Log.e(TAG, "200onReceive: " + readerRoomId);
                                                            mStatus.setRoomName(room_name_or_number + readerRoomId);
                                                            mStatus.setShowName(false);
                                                        }
                                                    }

                                                }
                                            } else {
                                                room_name_or_number = getString(R.string.room_number_) + " ";
                                                Log.e(TAG, "300onReceive: " + readerRoomId);
                                                mStatus.setRoomName(room_name_or_number + readerRoomId);
                                                mStatus.setShowName(false);
                                            }

                                        } catch (Exception e) {
                                            room_name_or_number = getString(R.string.room_number_) + " ";
                                            Log.e(TAG, "400onReceive: " + readerRoomId);
                                            mStatus.setRoomName(room_name_or_number + readerRoomId);
                                            mStatus.setShowName(false);
                                            Log.i("robin1", "onReceive: catch==" + e.getMessage());
                                            e.printStackTrace();
                                        }

                                    }

                                    if (String.valueOf(input[sumLen]).equals("4")) {
                                        StringBuffer buffer = new StringBuffer();
                                        for (int j = 1; j <= itemLen; j++) {
                                            if (input[sumLen + j + 1] != 0) {
                                                buffer.append((char) input[sumLen + j + 1]);
                                            }
                                        }
                                        mStatus.setLabelId(buffer.toString());
                                    }

                                    if (String.valueOf(input[sumLen]).equals("1")) {
                                        StringBuffer buffer = new StringBuffer();
                                        for (int j = 1; j <= itemLen; j++) {
                                            if (input[sumLen + j + 1] != 0) {
                                                buffer.append((char) input[sumLen + j + 1]);
                                            }
                                        }
                                        Log.e(TAG, "onReceive: uln" + buffer.toString());
                                        mStatus.setUln(buffer.toString());
                                    }
                                    if (String.valueOf(input[sumLen]).equals("3")) {
                                        StringBuffer buffer = new StringBuffer();
                                        for (int j = 1; j <= itemLen; j++) {
                                            if (input[sumLen + j + 1] != 0) {
                                                buffer.append((char) input[sumLen + j + 1]);
                                            }
                                        }
                                        mStatus.setMachineId(buffer.toString());
                                    }
                                    // skip the type byte and the length byte of the item
                                    sumLen += 2;
                                }
                                if (mBluetoothLeService.sendData(new byte[]{0}, "GI")) {
                                    currentProcess = GET_INFORMATION_REMANIN_TIME;
                                    progressBarOff();
                                } else {
                                    Log.e("0088", "onResponse: 009");
                                    ui_dialog_get_noInfo();
                                    disconnectBt();
                                }
                            } catch (Exception e) {
                                Log.e("robin", "onResponse: 0010" + e.toString());
                                ui_dialog_get_noInfo();
                                disconnectBt();
                            }

                            return;
                        case GET_INFORMATION_REMANIN_TIME:
                            Log.i(TAG, "onReceive: GET_INFORMATION_REMANIN_TIME");
                            if (input.length >= 8) {
                                if (input[5] == 0 && input[6] == 0) {
                                    mStatus.setRemainingTime((long) input[7] * 1000 * 60);
                                }
                            }

                            if (mBluetoothLeService.sendData(new byte[]{1}, "GI")) {
                                currentProcess = GET_INFORMATION_MACHINE_TYPE;
                                progressBarOff();
                            } else {
                                Log.e("0088", "onResponse: 0011");
                                ui_dialog_get_noInfo();
                                disconnectBt();
                            }

                            return;
                        case GET_INFORMATION_MACHINE_TYPE:
                            Log.i(TAG, "onReceive: GET_INFORMATION_MACHINE_TYPE");
                            if (input.length >= 8) {
                                if (input[5] == 0 && input[6] == 1) {
                                    mStatus.setMachineType(String.valueOf(input[7]));
                                    if ("0".equals(mStatus.getMachineType())) {
                                        mStatus.setMachineType(getString(R.string.sr2_fragment_dryer));
                                        mStatus.setDryer(true);
                                    } else if ("1".equals(mStatus.getMachineType())) {
                                        mStatus.setMachineType(getString(R.string.sr2_fragment_washer));
                                        mStatus.setDryer(false);
                                    }
                                }
                            }

                            if (mBluetoothLeService.sendData(new byte[]{2}, "GI")) {
                                currentProcess = GET_INFORMATION_MACHINE_STATUS;
                                progressBarOff();
                            } else {
                                Log.e("0088", "onResponse: 0012");
                                ui_dialog_get_noInfo();
                                disconnectBt();
                            }

                            return;
                        case GET_INFORMATION_MACHINE_STATUS:
                            Log.i(TAG, "onReceive: GET_INFORMATION_MACHINE_STATUS");
                            if (input.length >= 8) {
                                if (input[5] == 0 && input[6] == 2) {
                                    mStatus.setMachineStatus(String.valueOf(input[7]));
                                }
                            }
                            break;


                        case END_CYCLE:
                            isTimeOut = false;
                            Log.e(TAG, "onReceive : fc :" + ByteUtils.byteArrayToHexString(input));
                            if (supportVendingMachine) {
                                Log.e("Bluetooth-time", "END_CYCLE结束 ");
                                progressBarOff();
                                dismissProgressDialog();
                                disconnectBt();
                                Toast.makeText(MainActivity.this, getString(R.string.start_success), Toast.LENGTH_LONG).show();
                            } else {
                                Log.e(TAG, "onReceive: Command_GV");
                                if (mBluetoothLeService.sendData(null, "GV")) {
                                    currentProcess = GET_FIRMWARES_VERSION;
                                    progressBarOff();
                                } else {
                                    Log.e("0088", "onResponse: 008");
                                    ui_dialog_get_noInfo();
                                    disconnectBt();
                                }
                            }
                            return;
                        case DO_COIN_COLLECTION:
                            startMachineTimes++;
                            Log.i(TAG, "onReceive: ###################################DO_COIN_COLLECTION");
                            if (Utils.isNetworkAvailable(mContext) && input.length >= 6) {
                                if (input[5] == 0) {
                                    sendCoinCollectResult(input);
                                }
                            }
                            if (!(canDoTopOff && startMachineTimes > 0)
                                    && !(canDoSuperCycle && topOffShowTimes == 0)) {
                                disconnectBt();
                                return;
                            } else {
                                if (Integer.valueOf(pulseMoney) > escrowPrice) {
                                    escrowPrice = 0;
                                } else {
                                    escrowPrice -= Integer.valueOf(pulseMoney);
                                }

                                openTopOffDialog();
                            }
                            return;
                        case SEND_ST:
                            Log.e(TAG, "SEND_ST_mVendPrice: " + Utils.twoBytesToInt(mVendPrice));

                            byte[] gtInput = getGtByte;

                            isTimeOut = false;
                            byte[] SEData1 = Utils.packVerify(gtInput);

                            if (!Utils.priceMismached(input)) {
                                ConfigManager.saveValueToken(Utils.getMyTFromTs(SEData1), isold);
                                mToken = ByteUtils.hexStringToByteArray(AppConfig.VALUE_TOKEN);
                                mTokenold = ByteUtils.hexStringToByteArray(AppConfig.VALUE_TOKEN_OLD);
                                mTokennew = ByteUtils.hexStringToByteArray(AppConfig.VALUE_TOKEN_NEW);
                                // calculation of balance and save
                                String acntBal = Utils.getBalanceFromValue(mToken, false);
                                Log.d(TAG, "stacntBal===" + acntBal);
                                ConfigManager.saveAcntBalance(acntBal);

                                if (TextUtils.isEmpty(BaseActivity.mainId)) {
                                    calculateBalance(acntBal);
                                    home_add_founds.setVisibility(View.VISIBLE);
                                } else {
                                    ConfigManager.saveAcntBalance(acntBal);
                                    Log.e(TAG, "stsetbalance: " + Utils.formatMoney(acntBal));
                                    creditBalance.setText(Utils.formatMoney(acntBal));
                                    home_add_founds.setVisibility(View.GONE);
                                }

                                String tokenHex = ByteUtils.byteArrayToHexString(SEData1);
                                ConfigManager.saveTokenList(tokenHex);
                                Log.e(TAG, "stonReceive: 收到的数据是：" + Arrays.toString(gtInput));
                                Log.e(TAG, "stonReceive: 准备上传的tokenList是：" + tokenHex);
                                savedToken = tokenHex;
                                Log.e(TAG, "stonReceive: tmpByte[5]==" + gtInput[5]);
                                canUpdate = gtInput.length > 6 && gtInput[5] != (byte) 0x11;

                                if (isNetworkAvailable()) {
                                    bBleStartCycle = true;
                                    verifyToken();
                                    ConfigManager.saveNeedShowDialog(true);
                                } else {
                                    saveUpdateToken(canUpdate, savedToken);
                                    ConfigManager.saveNeedShowDialog(false);
                                    if (mBluetoothLeService.sendData(null, "GV")) {
                                        currentProcess = GET_FIRMWARES_VERSION;
                                        progressBarOff();
                                    } else {
                                        Log.e("0088", "onResponse: 006");
                                        ui_dialog_get_noInfo();
                                        disconnectBt();
                                    }
                                }

                            } else {
                                ifsave = false;
                                if (input.length < 8) {
                                    ui_dialog_get_noInfo();
                                    disconnectBt();
                                    return;
                                }
                                System.arraycopy(input, 6, mVendPrice, 0, 2);
                                //中间币校正显示金额
                                String moneyneed = Utils.getPriceFromValue(input);
                                Log.e(TAG, "onReceive:03moneyneed " + moneyneed);
                                bottomSheetMoney.setText(Utils.formatMoney(String.valueOf(
                                        getShowPrice(Integer.parseInt(moneyneed)))));
                                if (Utils.enoughBalance(AppConfig.ACNT_BALANCE, moneyneed, escrowPrice)) {
                                    Log.w(TAG, "toggleBottomSheet2");
                                    toggleBottomSheet(BOTTOM_SHEET_OPEN);
                                } else {
                                    isTimeOut = false;
                                    ui_dialog_refill_account();
                                    refreshBlance();
                                    disconnectBt();
                                }
                            }
                            isSupportNewTopOff = false;

                            return;


                        case ACTIVATE_RSA:
                            Log.e(TAG, "0099onReceive: ACTIVATE_RSA ");
                            Log.d(TAG, "Activate RSA");
                            byte[] tmpToken = new byte[4];

                            if (input.length > 5 && ByteUtils.isCommand(ByteUtils.subByteArray(input, 3, 5), "AR") && input[5] == 0) {
                                EncryptionFilter.get().setRSAEncryptAbility(true);
                                Log.d(TAG, "加密激活");

                                for (int i = 0; i < 4; i++) {
                                    if (ByteUtils.isEmpty(mToken)) {
                                        tmpToken[i] = 0;
                                    } else {
                                        tmpToken[i] = mToken[i + 6];
                                    }
                                }

                                String paddedId = "";

                                if (TextUtils.isEmpty(BaseActivity.mainId)) {
                                    paddedId = AppConfig.USER_ID;
                                } else {
                                    paddedId = BaseActivity.mainId;
                                }

                                //拼出12位用户id
                                while (paddedId.length() < 12) {
                                    paddedId = "0" + paddedId;
                                }
                                Log.e(TAG, "2发送GA" + paddedId);
                                ByteUtils.hexStringToByteArray(paddedId);

                                gpData = tmpToken;

                                if (supportNB) {
                                    if (mBluetoothLeService.sendData(ByteUtils.hexStringToByteArray(paddedId), "GA")) {
                                        timeout = System.currentTimeMillis() + 60000;
                                        currentProcess = GET_GA;
                                    } else {
                                        ui_dialog_start_fail();
                                        disconnectBt();
                                    }
                                } else {
                                    if (mBluetoothLeService.sendData(tmpToken, "GP")) {
                                        timeout = System.currentTimeMillis() + 60000;
                                        currentProcess = GET_PRICE;
                                    } else {
                                        ui_dialog_start_fail();
                                        disconnectBt();
                                    }
                                }

                            } else {
                                EncryptionFilter.get().setRSAEncryptAbility(false);
                                ui_dialog_start_fail();
                                disconnectBt();
                            }

                            return;

                        case CHECK_SHELL_KEY:
                            Log.e(TAG, "0099onReceive: CHECK_SHELL_KEY ");
                            Log.d(TAG, "Check ShellKey");
                            if (input.length > 5 && ByteUtils.isCommand(ByteUtils.subByteArray(input, 3, 5), "CS") && input[5] == 0) {
                                String sk = AppConfig.SHELL_KEY.length() > 6 ? AppConfig.SHELL_KEY.substring(6) : "";

                                String shell = ByteUtils.byteArrayToHexString(ByteUtils.subByteArray(input, 25, 41));

                                if (shell.length() != 32 || !EncryptionFilter.get().initShellKeyEncrypt(sk)) {
                                    ui_dialog_start_fail();
                                    disconnectBt();
                                    return;
                                }

                                byte[] shellByte = ByteUtils.hexStringToByteArray(shell);

                                byte[] timestampByte;

                                String random = EncryptionFilter.get().getRandom(16);
                                timestampByte = ByteUtils.hexStringToByteArray(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
                                byte[] randomByte = ByteUtils.hexStringToByteArray(random);

                                if (shellByte.length != 16 || randomByte.length != 16 || timestampByte.length != 7 || !EncryptionFilter.get().initRandomNumEncrypt(random)) {
                                    ui_dialog_start_fail();
                                    disconnectBt();
                                    return;
                                }

                                //发送激活加密的指令
                                byte[] bytes = ByteUtils.joinByteArray(shellByte, randomByte, timestampByte);

                                if (mBluetoothLeService.sendData(bytes, "AR")) {
                                    currentProcess = ACTIVATE_RSA;
                                } else {
                                    ui_dialog_start_fail();
                                    disconnectBt();
                                }

                            } else {
                                ui_dialog_start_fail();
                                disconnectBt();
                                return;
                            }

                            return;
                    }
                    // record the started cycle and its countdown timer, then report success
                    if (mStatus != null) {
                        mStatus.setInHour(false);
                    }
                    if (mStatus != null && mStatus.getRemainingTime() != 0) {
                        Log.i("robin1", "onReceive: mStatus==" + mStatus.toString());
                        if (null != cycleList) {
                            if (null != parentList) {
                                if (!parentList.contains(mStatus.getRoomName())) {
                                    parentList.add(mStatus.getRoomName());
                                }
                            }

                            boolean isExist = false;
                            if (cycleList.size() == 0) {
                                childrenList.add(mStatus);
                                cycleList.add(mStatus);
                            } else {
                                for (int s = 0; s < cycleList.size(); s++) {
                                    if (mStatus.getMachineId() != null && mStatus.getRoomId() != null && mStatus.getUln() != null) {
                                        if (mStatus.getMachineId().equals(cycleList.get(s).getMachineId()) && mStatus.getRoomId().equals(cycleList.get(s).getRoomId()) && mStatus.getUln().equals(cycleList.get(s).getUln())) {
                                            cycleList.remove(s);
                                            cycleList.add(mStatus);
                                            isExist = true;
                                        }
                                    }
                                }
                                if (!isExist && !mStatus.getDeviceName().startsWith("VM")) {
                                    cycleList.add(mStatus);
                                }
                            }

                            Log.e(TAG, "statusMap: ");
                            cyclesAdapter.updateAdapter(cycleList);

                            if (isExist) {
                                ct = machineTimerMap.get(mStatus.getUln() + "," + mStatus.getRoomId() + "," + mStatus.getLabelId());
                                if (null != ct) {
                                    ct.cancel();
                                }
                                ct = new MyCountDownTimer(mStatus.getRemainingTime(), 1000 * 60, statusMap, parentList, mStatus);
                                ct.start();
                                if (!mStatus.getDeviceName().startsWith("VM")) {
                                    machineTimerMap.put(mStatus.getUln() + "," + mStatus.getRoomId() + "," + mStatus.getLabelId(), ct);
                                }
                            } else {
                                ct = new MyCountDownTimer(mStatus.getRemainingTime(), 1000 * 60, statusMap, parentList, mStatus);
                                ct.start();
                                if (!mStatus.getDeviceName().startsWith("VM")) {
                                    machineTimerMap.put(mStatus.getUln() + "," + mStatus.getRoomId() + "," + mStatus.getLabelId(), ct);
                                }
                            }
                        }
                    }
                    Log.e(TAG, "machineTimerMap.size(): " + machineTimerMap.size());
                    if (cycleList.size() > 4) {
                        cycle_click_right.setImageDrawable(getResources().getDrawable(R.drawable.click_right_blue));
                        cycle_click_left.setImageDrawable(getResources().getDrawable(R.drawable.click_left_blue));
                        Log.e(TAG, "linearLayoutManager3.findFirstVisibleItemPosition(): " + cyclesLayoutManager.findFirstVisibleItemPosition());
                        cycle_click_right.setVisibility(View.VISIBLE);
                        cycle_click_left.setVisibility(View.VISIBLE);
                        cycle_click_right.setClickable(true);
                        cycle_click_left.setClickable(true);
                        cycle_click_right.setOnClickListener(cycleRightListener);
                        cycle_click_left.setOnClickListener(cycleLeftListener);
                    } else if (cycleList.size() == 4) {
                        cycle_click_right.setImageDrawable(getResources().getDrawable(R.drawable.click_right_gray));
                        cycle_click_left.setImageDrawable(getResources().getDrawable(R.drawable.click_left_gray));
                        cycle_click_right.setVisibility(View.VISIBLE);
                        cycle_click_left.setVisibility(View.VISIBLE);
                        cycle_click_right.setClickable(false);
                        cycle_click_left.setClickable(false);
                    } else {
                        cycle_click_right.setVisibility(View.GONE);
                        cycle_click_left.setVisibility(View.GONE);
                    }
                    if (cycleList.size() > 0) {
                        my_cycles_line.setVisibility(View.VISIBLE);
                        home_cucle_rel.setVisibility(View.VISIBLE);
                    } else {
                        my_cycles_line.setVisibility(View.GONE);
                        home_cucle_rel.setVisibility(View.GONE);
                    }

                    savetime = new Date().getTime();

                    ConfigManager.saveCycleList(gson.toJson(cycleList) + "/=0=/" + savetime);

                    Log.d(TAG, "default" + currentCount);
                    Toast.makeText(MainActivity.this, getString(R.string.start_success), Toast.LENGTH_LONG).show();
                    currentCount = ConfigManager.getSuccTimes();
                    isStartSucc = true;
                    if (currentCount != -1 && topOffShowTimes == 0) {
                        currentCount++;
                        ConfigManager.saveSuccTimes(currentCount);
                    }
                    if ("1".equals(AppConfig.REFERRED) && "0".equals(AppConfig.AMOUNT_REFERRED)
                            && Utils.isNetworkAvailable(mContext)) {
                        setReferredMark();
                    }
                    ConfigManager.saveSuccTimes4Normal(ConfigManager.getSuccTimes4Normal() + 1);
                    if (mBluetoothLeService.sendData(sendCO(), "CO")) {
                        currentProcess = DO_COIN_COLLECTION;
                        progressBarOff();
                    } else {
                        disconnectBt();
                    }
                }
            }
        }
    };

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi,
                             byte[] scanRecord) {
            // This is reset for each scan result, so only a match on this result leads to a
            // connect.
            deviceFound = false;
            Utils.printByteAsHex(scanRecord, "scan record");
            if (AppDict.isPILIP()) {
                if (device == null) {

                } else if (mBluetoothLeService != null) {
                }

            } else {
                if (device == null) {

                } else if (mBluetoothLeService != null) {
                    String sDeviceName = device.getName();
                    if (sDeviceName != null && sDeviceName.length() == 18) {
                        Log.i("BTSCAN", "onScanResult: sDeviceName==" + sDeviceName);
                    }
                    // Branches are tried in order and the first match wins. A match on the
                    // configured label comes before a match on the typed label, the stacked case,
                    // the old QR code and the serial. The last three characters of an 18-character
                    // name are the label, and characters 9 to 14 are compared with mDeviceSNO.
                    if (sDeviceName != null
                            && sDeviceName.length() == 18
                            && sDeviceName.substring(15, 18)
                            .equals(mDeviceName)) {
                        mBluetoothLeService.stopScan(mScanCallback, mLeScanCallback);
                        deviceFound = true;
                        mOldQrCode = "";
                    } else if (sDeviceName != null && sDeviceName.length() == 18 && sDeviceName.substring(15, 18).equals(newBTInputNum)) {
                        Log.i("BTSCAN", "onScanResult: 输入labelID  " + device.getAddress());
                        mBluetoothLeService.stopScan(mScanCallback, mLeScanCallback);
                        deviceFound = true;
                        // The typed label is consumed once it matches, so a later scan cannot
                        // reuse it.
                        newBTInputNum = "";
                    } else if (sDeviceName != null
                            && sDeviceName.length() == 18
                            && !(sDeviceName.startsWith("Nn") && sDeviceName.substring(15, 18).matches("[0-9]{3}")) // a stacked pair's serial is matched below, with its pair label
                            && sDeviceName.substring(9, 15)
                            .equals(mDeviceSNO)) {
                        mDeviceName = sDeviceName;
                        mBluetoothLeService.stopScan(mScanCallback, mLeScanCallback);
                        deviceFound = true;
                        mDeviceSNO = "";
                        mProductCode = "";
                    } else if (sDeviceName != null
                            && sDeviceName.length() == 18
                            && sDeviceName.substring(0, 2).equals("Nn") // stacked machine: the name carries the lower label, the upper one is the next number
                            && sDeviceName.substring(15, 18).matches("[0-9]{3}")) {
                        // The upper label is the lower one plus one, left-padded to three digits.
                        // For example, "041" gives "042" and "009" gives "010". "999" gives
                        // "1000", which stays four digits.
                        String lastLable = sDeviceName.substring(15, 18);
                        int nextLablei = Integer.parseInt(lastLable) + 1;
                        String nextLable = "" + nextLablei;
                        if (nextLable.length() == 1) {
                            nextLable = "00" + nextLable;
                        } else if (nextLable.length() == 2) {
                            nextLable = "0" + nextLable;
                        }
                        // A serial match on a stacked machine records both labels for display,
                        // e.g. "041/#042".
                        if (sDeviceName.substring(9, 15).equals(mDeviceSNO)) {
                            mBluetoothLeService.stopScan(mScanCallback, mLeScanCallback);
                            mDeviceName = sDeviceName;
                            mDeviceSNO = "";
                            deviceFound = true;
                            isStack = true;
                            stackLable = lastLable + "/#" + nextLable;
                        } else if (lastLable.equals(newBTInputNum) || nextLable.equals(newBTInputNum) || lastLable.equals(mOldQrCode) || nextLable.equals(mOldQrCode)) {
                            mBluetoothLeService.stopScan(mScanCallback, mLeScanCallback);
                            mDeviceName = sDeviceName;
                            newBTInputNum = "";
                            mOldQrCode = "";
                            deviceFound = true;
                        }
                    } else if (sDeviceName != null
                            && sDeviceName.length() == 18
                            && sDeviceName.substring(15, 18)
                            .equals(mOldQrCode)) {
                        mBluetoothLeService.stopScan(mScanCallback, mLeScanCallback);
                        deviceFound = true;
                        mOldQrCode = "";
                    } else if (sDeviceName != null
                            && sDeviceName.length() == 18
                            && sDeviceName.substring(9, 15)
                            .equals(mDeviceSNO)) {
                        mDeviceName = sDeviceName;
                        mBluetoothLeService.stopScan(mScanCallback, mLeScanCallback);
                        deviceFound = true;
                        mDeviceSNO = "";
                    }
                    // Every branch that matches ends here. The full 18-character name replaces
                    // mDeviceName, and the address is kept for the connection.
                    if (deviceFound) {
                        mDeviceName = sDeviceName;
                        deviceAddress = device.getAddress();
                        mBluetoothLeService.connect(deviceAddress);

                        mBluetoothLeService.stopScan(mScanCallback, mLeScanCallback);
                    }
                }
            }


        }
    };

    private BluetoothAdapter.LeScanCallback mLeScanCallback4Check = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi,
                             byte[] scanRecord) {
            // getName() may return null. TextUtils.isEmpty treats null as empty, so such devices
            // are skipped.
            String btDeviceName = device.getName();
            String address = device.getAddress();

            if (!TextUtils.isEmpty(btDeviceName)) {
                // The name is upper-cased before matching, so the pattern only needs upper-case
                // letters.
                if (btDeviceName
                        .toUpperCase()
                        .matches(getString(R.string.bt_name_matches))) {
                    CheckMachine checkMachine = new CheckMachine();
                    checkMachine.setMachineName(btDeviceName);

                    // The map is keyed by address, so repeated advertisements from one device
                    // replace its entry instead of adding more.
                    checkMachineMap.put(address, checkMachine);
                }
            }
        }
    };

    private Callback<CardBalanceResponse> cardBalanceCallback = new Callback<CardBalanceResponse>() {
        @Override
        public void onResponse(Call<CardBalanceResponse> call,
                               Response<CardBalanceResponse> response) {
            String bodyString = Utils.getErrorFromResponse(response);
            int code = response.code();
            // The body is read only on 200. The card balance and number are saved before the token
            // request that follows.
            if (code == 200) {
                // Save card balance and card number
                String cardNo = response.body().getCard_number();
                ConfigManager.saveCardInfo(response.body().getCard_balance(), cardNo);
                cardNoView.setText(getString(R.string.washboard_card_no, cardNo));

                getToken(GET_TOKEN_ON_CREATE);


            } else if (code == 401) {
                // 401 means the session has expired, so the user is logged out rather than shown
                // an error dialog.
                logout(getString(R.string.err_session_expired_msg));
            } else {
                CommonDialog.openSingleDialog(mContext,
                        getString(R.string.err_title_card_bal), bodyString);
            }
        }

        @Override
        public void onFailure(Call<CardBalanceResponse> call, Throwable t) {
            // On a transport failure there is no response code, so a generic retry message is
            // shown.
            progressBarOff();
            CommonDialog.openSingleDialog(mContext,
                    getString(R.string.err_title_server_new),
                    getString(R.string.err_msg_try_again_new));

            t.printStackTrace();
        }
    };

    /**
     * Handles the token request. tokenRequestOrigin selects what follows: GET_TOKEN_ON_CREATE and
     * GET_TOKEN_ON_CA redraw the balances, GET_TOKEN_ON_SCAN and GET_TOKEN_ON_INPUT start a device
     * scan in mode 1 or 2, GET_TOKEN_ON_FC disconnects, and GET_TOKEN_ON_TOP_OFF sends VI to the
     * connected device.
     */
    private retrofit2.Callback<TokenResponse> tokenCallback = new retrofit2.Callback<TokenResponse>() {
        @Override
        public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {

            // Both flags are reset at the top, so they are cleared on every response, 200 or not.
            tokenApiCalled = false;
            isStartInternet = true;

            dismissProgressDialogGetToken();
            Utils.getErrorFromResponse(response);

            Log.w("robin", "tokenOnCreate===" + tokenRequestOrigin);

            int responseCode = response.code();
            if (responseCode == 200) {


                // The new-token field and the current token both receive the same value from the
                // body. A 200 response is assumed to carry a body.
                AppConfig.VALUE_TOKEN = response.body().getToken();
                AppConfig.VALUE_TOKEN_NEW = response.body().getToken();
                WbApiModule.getShellKey(shellKeyCallback);

                // The hex token string is decoded to bytes, and the balance is read from those
                // bytes.
                mToken = ByteUtils.hexStringToByteArray(AppConfig.VALUE_TOKEN);
                mTokennew = ByteUtils.hexStringToByteArray(AppConfig.VALUE_TOKEN_NEW);

                Log.e(TAG, "onResponse: 3146balance" + Utils.getBalanceFromValue(mToken, false));
                AppConfig.ACNT_BALANCE = Utils.getBalanceFromValue(mToken, false);

                Log.e(TAG, "onResponse:获取的 balance" + Utils.getBalanceFromValue(mToken, false));

                if (!TextUtils.isEmpty(mainId)) {
                    creditBalance.setText(Utils.formatMoney(AppConfig.ACNT_BALANCE));
                }

                // ACNT_BALANCE must be a plain integer string here. Integer.parseInt throws on an
                // empty, null or decimal value.
                if (Integer.parseInt(AppConfig.ACNT_BALANCE) == 0) {
                    home_add_founds.setVisibility(View.VISIBLE);
                }

                if (tokenRequestOrigin == GET_TOKEN_ON_CREATE) {

                    // Remembers the ID and name that this successful response applied to. The
                    // non-200 and failure paths copy them back into mainId and mainName.
                    lastMainId = mainId;
                    lastMainName = mainName;

                    // An empty mainId means the user's own account. The refill row and the
                    // add-funds icon are shown, and OFFLINE is reloaded from preferences with "1"
                    // as the default.
                    if (TextUtils.isEmpty(mainId)) {

                        home_add_founds.setVisibility(View.VISIBLE);
                        WbApiModule.getCreditBalance(creditBalanceCallback);
                        userIdView.setText(AppConfig.USER_NAME);
                        AppConfig.OFFLINE = getSharedPreferences(ConfigManager.PREFERENCE_FILE, Context.MODE_PRIVATE).getString("offline", "1");
                        creditBalance.setText(Utils.formatMoney(AppConfig.CREDIT_BALANCE));

                        if (Integer.parseInt(AppConfig.ACNT_BALANCE) == 0) {
                            home_add_founds.setVisibility(View.VISIBLE);
                        }
                        ll_refill.setVisibility(View.VISIBLE);

                    } else {

                        // A non-empty mainId forces OFFLINE to "0" and hides the refill controls.
                        progressBarOff();
                        userIdView.setText(mainName);
                        AppConfig.OFFLINE = "0";
                        creditBalance.setText(Utils.formatMoney(AppConfig.ACNT_BALANCE));
                        home_add_founds.setVisibility(View.GONE);
                        ll_refill.setVisibility(View.GONE);
                    }

                    // The bonus line is shown only for the own account (empty mainId) and only
                    // when BONUS_BALANCE is not exactly the string "0".
                    if (TextUtils.isEmpty(mainId) && !"0".equals(AppConfig.BONUS_BALANCE)) {

                        bonusBalContainer.setVisibility(View.VISIBLE);
                        bonusBalace.setVisibility(View.VISIBLE);
                        bonusBalace.setText("+ " + Utils.formatMoney(AppConfig.BONUS_BALANCE) + " Bonus");
                        refill_rel.setClickable(true);

                    } else {

                        bonusBalContainer.setVisibility(View.GONE);
                        bonusBalace.setVisibility(View.GONE);
                        refill_rel.setClickable(false);

                    }

                } else if (tokenRequestOrigin == GET_TOKEN_ON_SCAN) {

                    openProgressDialog(getString(R.string.washboard_process_popup));
                    Log.e(TAG, "onResponse:10099 2");
                    scanLeDevice(true, 1);
                } else if (tokenRequestOrigin == GET_TOKEN_ON_INPUT) {
                    openProgressDialog(getString(R.string.washboard_process_popup));
                    scanLeDevice(true, 2);
                } else if (tokenRequestOrigin == GET_TOKEN_ON_FC) {
                    disconnectBt();
                } else if (tokenRequestOrigin == GET_TOKEN_ON_TOP_OFF) {

                    progressBarOn1();

                    // Takes bytes 6 to 9 of the decoded token, so a non-empty token must be at
                    // least 10 bytes long or the index throws. An empty token yields four zero
                    // bytes instead.
                    byte[] GP = new byte[4];
                    for (int i = 0; i < 4; i++) {
                        if (ByteUtils.isEmpty(mToken)) {
                            GP[i] = 0x00;
                        } else {
                            GP[i] = mToken[i + 6];
                        }
                    }

                    gpData = GP;

                    // Arrays.toString renders the four bytes as "[0, 0, 0, 0]" when all are zero.
                    // That case shows the refill dialog and drops the Bluetooth link instead of
                    // sending VI.
                    String balance = Arrays.toString(gpData);
                    if ("[0, 0, 0, 0]".equals(balance)) {
                        ui_dialog_refill_account();
                        disconnectBt();
                    } else {

                        String mCustomerID;
                        if (TextUtils.isEmpty(mainId)) {
                            mCustomerID = AppConfig.USER_ID;
                        } else {
                            mCustomerID = mainId;
                        }

                        // Left-pads the customer ID with '0' to 12 characters, for example "12345"
                        // becomes "000000012345". IDs of 12 or more characters stay unchanged.
                        while (mCustomerID.length() < 12)
                            mCustomerID = "0" + mCustomerID;

                        Log.e(TAG, "12发送GA" + mCustomerID);

                        ByteUtils.hexStringToByteArray(mCustomerID);

                        if (supportNB) {
                            // sendData reports success as a boolean. Only on success is
                            // currentProcess moved to CHECK_VENDOR_ID. On failure the start-fail dialog is shown
                            // and the link is closed.
                            if (mBluetoothLeService.sendData(sendVI(), "VI")) {
                                currentProcess = CHECK_VENDOR_ID;
                                progressBarOff();
                            } else {
                                ui_dialog_start_fail();
                                disconnectBt();
                            }
                        } else {

                            if (mBluetoothLeService.sendData(sendVI(), "VI")) {
                                currentProcess = CHECK_VENDOR_ID;
                                progressBarOff();
                            } else {
                                ui_dialog_start_fail();
                                disconnectBt();
                            }
                        }
                    }
                } else if (tokenRequestOrigin == GET_TOKEN_ON_CA) {
                    lastMainId = mainId;
                    lastMainName = mainName;
                    userIdView.setText(mainName);

                    // GET_TOKEN_ON_CA on the own account tests CREDIT_BALANCE for zero, whereas
                    // GET_TOKEN_ON_CREATE tests ACNT_BALANCE.
                    if (TextUtils.isEmpty(mainId)) {
                        Log.e(TAG, "3300onResponse: " + AppConfig.CREDIT_BALANCE);
                        AppConfig.OFFLINE = getSharedPreferences(ConfigManager.PREFERENCE_FILE, Context.MODE_PRIVATE).getString("offline", "1");
                        creditBalance.setText(Utils.formatMoney(AppConfig.CREDIT_BALANCE));
                        if (Integer.parseInt(AppConfig.CREDIT_BALANCE) == 0) {
                            home_add_founds.setVisibility(View.VISIBLE);
                        }
                        ll_refill.setVisibility(View.VISIBLE);
                    } else {
                        AppConfig.OFFLINE = "0";
                        creditBalance.setText(Utils.formatMoney(AppConfig.ACNT_BALANCE));
                        home_add_founds.setVisibility(View.GONE);
                        ll_refill.setVisibility(View.GONE);
                    }
                    if (TextUtils.isEmpty(mainId) && !"0".equals(AppConfig.BONUS_BALANCE)) {
                        bonusBalContainer.setVisibility(View.VISIBLE);
                        bonusBalace.setVisibility(View.VISIBLE);
                        bonusBalace.setText("+ " + Utils.formatMoney(AppConfig.BONUS_BALANCE) + " Bonus");
                        refill_rel.setClickable(true);

                    } else {
                        bonusBalContainer.setVisibility(View.GONE);
                        bonusBalace.setVisibility(View.GONE);
                        refill_rel.setClickable(false);
                    }
                }
            } else {

                // A non-200 response falls back to the tokens already held in AppConfig.
                progressBarOff();

                mToken = ByteUtils.hexStringToByteArray(AppConfig.VALUE_TOKEN);
                mTokenold = ByteUtils.hexStringToByteArray(AppConfig.VALUE_TOKEN_OLD);
                mTokennew = ByteUtils.hexStringToByteArray(AppConfig.VALUE_TOKEN_NEW);

                // The fallback UI refresh only happens when a cached token decodes to a non-empty
                // array. Otherwise only the progress dialog is dismissed.
                if (!ByteUtils.isEmpty(mToken)) {
                    ConfigManager.saveAcntBalance(Utils.getBalanceFromValue(mToken, false));

                    mainId = lastMainId;
                    mainName = lastMainName;

                    if (TextUtils.isEmpty(mainId)) {
                        creditBalance.setText(Utils.formatMoney(AppConfig.CREDIT_BALANCE));
                        if (Integer.parseInt(AppConfig.CREDIT_BALANCE) == 0) {
                            home_add_founds.setVisibility(View.VISIBLE);
                        }
                    } else {
                        creditBalance.setText(Utils.formatMoney(AppConfig.ACNT_BALANCE));
                        home_add_founds.setVisibility(View.GONE);
                    }
                    Log.e("----tokenCallback", "AppConfig.CREDIT_BALANCE=====" + AppConfig.CREDIT_BALANCE);

                    // On this path, bonus visibility depends only on BONUS_BALANCE, not on whether
                    // mainId is set.
                    if ("0".equals(AppConfig.BONUS_BALANCE)) {
                        bonusBalContainer.setVisibility(View.GONE);
                        bonusBalace.setVisibility(View.GONE);
                        refill_rel.setClickable(false);
                    } else {
                        bonusBalContainer.setVisibility(View.VISIBLE);
                        bonusBalace.setVisibility(View.VISIBLE);
                        bonusBalace.setText("+ " + Utils.formatMoney(AppConfig.BONUS_BALANCE) + " Bonus");
                        refill_rel.setClickable(true);
                    }


                    // A 401 or 504 only tidies up the pending step. Any other code may still
                    // continue over Bluetooth for steps 2 and 3 when offline use is allowed.
                    if (responseCode == 401) {

                        if (tokenRequestOrigin == GET_TOKEN_ON_SCAN) {
                            dismissProgressDialog();
                        } else if (tokenRequestOrigin == GET_TOKEN_ON_INPUT) {
                            dismissProgressDialog();
                        } else if (tokenRequestOrigin == GET_TOKEN_ON_FC) {
                            disconnectBt();
                        }

                    } else if (responseCode == 504) {

                        if (tokenRequestOrigin == GET_TOKEN_ON_SCAN) {
                            dismissProgressDialog();
                        } else if (tokenRequestOrigin == GET_TOKEN_ON_INPUT) {
                            dismissProgressDialog();
                        } else if (tokenRequestOrigin == GET_TOKEN_ON_FC) {
                            disconnectBt();
                        }

                    } else {

                        if (tokenRequestOrigin == GET_TOKEN_ON_SCAN) {
                            // OFFLINE "0" means the step is not continued without the server. Any
                            // other value, with "1" the preference default, continues to the
                            // device scan.
                            if ("0".equals(AppConfig.OFFLINE)) {

                                CommonDialog.openSingleDialog(mContext, getString(R.string.err_title_server_new), getString(R.string.err_refill_msg));

                            } else {
                                //in case of offline

                                openProgressDialog(getString(R.string.washboard_process_popup));
                                scanLeDevice(true, 1);
                            }

                        } else if (tokenRequestOrigin == GET_TOKEN_ON_INPUT) {
                            if ("0".equals(AppConfig.OFFLINE)) {
                                CommonDialog.openSingleDialog(mContext, getString(R.string.err_title_server_new), getString(R.string.err_refill_msg));
                            } else {
                                openProgressDialog(getString(R.string.washboard_process_popup));
                                scanLeDevice(true, 2);
                            }

                        } else if (tokenRequestOrigin == GET_TOKEN_ON_FC) {
                            disconnectBt();
                        }
                    }

                } else {
                    dismissProgressDialog();
                }

                // Runs for every non-200 code, after the step-specific handling above. A 401 then
                // also logs the user out with the session-expired message.
                disconnectBt();
                if (responseCode == 401) {
                    logout(getString(R.string.err_session_expired_msg));
                } else if (responseCode == 504) {
                    if (progressBar.isShown())
                        progressBarOff();
                }
            }
            dismissProgressDialogGetToken();
        }

        @Override
        public void onFailure(Call<TokenResponse> call, Throwable throwable) {
            // On a transport failure there is no response code. The same cached-token fallback as
            // the non-200 path is used, but without the unconditional disconnect.
            dismissProgressDialogGetToken();

            tokenApiCalled = false;
            isStartInternet = true;

            if (progressBar.isShown())
                progressBarOff();

            mToken = ByteUtils.hexStringToByteArray(AppConfig.VALUE_TOKEN);
            mTokenold = ByteUtils.hexStringToByteArray(AppConfig.VALUE_TOKEN_OLD);
            mTokennew = ByteUtils.hexStringToByteArray(AppConfig.VALUE_TOKEN_NEW);
            if (!ByteUtils.isEmpty(mToken)) {

                ConfigManager.saveAcntBalance(Utils.getBalanceFromValue(mToken, false));

                if (TextUtils.isEmpty(mainId)) {
                    creditBalance.setText(Utils.formatMoney(AppConfig.CREDIT_BALANCE));
                    // On failure, the add-funds icon is shown for the own account whatever the
                    // balance, unlike the 200 path, which checks for zero.
                    home_add_founds.setVisibility(View.VISIBLE);
                } else {
                    creditBalance.setText(Utils.formatMoney(AppConfig.ACNT_BALANCE));
                    home_add_founds.setVisibility(View.GONE);
                }

                if (TextUtils.isEmpty(mainId) && !"0".equals(AppConfig.BONUS_BALANCE)) {
                    bonusBalContainer.setVisibility(View.VISIBLE);
                    bonusBalace.setVisibility(View.VISIBLE);
                    bonusBalace.setText("+ " + Utils.formatMoney(AppConfig.BONUS_BALANCE) + " Bonus");
                    refill_rel.setClickable(true);
                } else {
                    bonusBalContainer.setVisibility(View.GONE);
                    bonusBalace.setVisibility(View.GONE);
                    refill_rel.setClickable(false);
                }

                Log.w("----onFailure", "AppConfig.CREDIT_BALANCE=====" + AppConfig.CREDIT_BALANCE);

                // GET_TOKEN_ON_CREATE has no case here, so a failed refresh only redraws from the
                // cached values. GET_TOKEN_ON_TOP_OFF is handled after this block.
                if (tokenRequestOrigin == GET_TOKEN_ON_SCAN) {
                    if ("0".equals(AppConfig.OFFLINE)) {
                        CommonDialog.openSingleDialog(mContext, getString(R.string.err_title_server_new), getString(R.string.err_refill_msg));
                    } else {
                        //in case of offline
                        openProgressDialog(getString(R.string.washboard_process_popup));
                        scanLeDevice(true, 1);
                    }
                } else if (tokenRequestOrigin == GET_TOKEN_ON_INPUT) {
                    if ("0".equals(AppConfig.OFFLINE)) {
                        CommonDialog.openSingleDialog(mContext, getString(R.string.err_title_server_new), getString(R.string.err_refill_msg));
                    } else {
                        openProgressDialog(getString(R.string.washboard_process_popup));
                        scanLeDevice(true, 2);

                    }

                } else if (tokenRequestOrigin == GET_TOKEN_ON_FC) {
                    disconnectBt();
                } else if (tokenRequestOrigin == GET_TOKEN_ON_CA) {


                    // Restores the identity from before the GET_TOKEN_ON_CA request, since the new
                    // one could not be confirmed.
                    mainId = lastMainId;
                    mainName = lastMainName;

                    if (TextUtils.isEmpty(mainId)) {

                        AppConfig.OFFLINE = getSharedPreferences(ConfigManager.PREFERENCE_FILE, Context.MODE_PRIVATE).getString("offline", "1");
                        creditBalance.setText(Utils.formatMoney(AppConfig.CREDIT_BALANCE));
                        home_add_founds.setVisibility(View.VISIBLE);
                        ll_refill.setVisibility(View.VISIBLE);

                    } else {
                        AppConfig.OFFLINE = "0";
                        creditBalance.setText(Utils.formatMoney(AppConfig.ACNT_BALANCE));
                        home_add_founds.setVisibility(View.GONE);
                        ll_refill.setVisibility(View.GONE);
                    }

                    if (TextUtils.isEmpty(mainId) && !"0".equals(AppConfig.BONUS_BALANCE)) {

                        bonusBalContainer.setVisibility(View.VISIBLE);
                        bonusBalace.setVisibility(View.VISIBLE);
                        bonusBalace.setText("+ " + Utils.formatMoney(AppConfig.BONUS_BALANCE) + " Bonus");
                        refill_rel.setClickable(true);

                    } else {

                        bonusBalContainer.setVisibility(View.GONE);
                        bonusBalace.setVisibility(View.GONE);
                        refill_rel.setClickable(false);

                    }
                    // Step 6 always ends with the server error dialog, even though the UI was
                    // rebuilt from cached values.
                    CommonDialog.openSingleDialog(mContext, getString(R.string.err_title_server_new), getString(R.string.err_refill_msg));
                }
            } else {

                // No cached token to fall back on, so the user is only told the network is too
                // weak.
                dismissProgressDialog();
                Log.e(TAG, "2579onFailure: ");
                CommonDialog.openSingleDialog(mContext, getString(R.string.network_too_low), getString(R.string.refresh_and_try_again));
            }
            throwable.printStackTrace();

            // Runs after the cached-token fallback whether or not a cached token exists. With no
            // cached token, mToken is empty, GP stays all zero, and the flow always ends in the
            // refill dialog.
            if (tokenRequestOrigin == GET_TOKEN_ON_TOP_OFF) {

                progressBarOn1();

                byte[] GP = new byte[4];
                for (int i = 0; i < 4; i++) {
                    if (ByteUtils.isEmpty(mToken)) {
                        GP[i] = 0x00;
                    } else {
                        GP[i] = mToken[i + 6];
                    }
                }

                gpData = GP;

                String balance = Arrays.toString(gpData);

                if ("[0, 0, 0, 0]".equals(balance)) {
                    ui_dialog_refill_account();
                    disconnectBt();
                } else {

                    String mCustomerID;
                    if (TextUtils.isEmpty(mainId)) {
                        mCustomerID = AppConfig.USER_ID;
                    } else {
                        mCustomerID = mainId;
                    }

                    // Same 12-character zero padding as on the 200 path.
                    while (mCustomerID.length() < 12)
                        mCustomerID = "0" + mCustomerID;
                    Log.e(TAG, "2发送GA" + mCustomerID);
                    ByteUtils.hexStringToByteArray(mCustomerID);

                    if (supportNB) {
                        if (mBluetoothLeService.sendData(sendVI(), "VI")) {
                            currentProcess = CHECK_VENDOR_ID;
                            progressBarOff();
                        } else {
                            ui_dialog_start_fail();
                            disconnectBt();
                        }

                    } else {

                        if (mBluetoothLeService.sendData(sendVI(), "VI")) {
                            currentProcess = CHECK_VENDOR_ID;
                            progressBarOff();
                        } else {
                            ui_dialog_start_fail();
                            disconnectBt();
                        }
                    }
                }
            }
        }
    };

    /**
     * Fetches the token, then the shell key. The hex token is decoded to bytes and the account
     * balance is read from those bytes. For example, "0A1B" becomes {0x0A, 0x1B}.
     */
    private Callback<TokenResponse> tokenCallbackold = new Callback<TokenResponse>() {
        @Override
        public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
            tokenApiCalled = false;
            isStartInternet = true;
            dismissProgressDialogGetToken();
            Utils.getErrorFromResponse(response);
            int responseCode = response.code();
            if(responseCode == 200){
                // The token is cached in AppConfig so that the failure path can rebuild mTokenold
                // from the last good value.
                AppConfig.VALUE_TOKEN_OLD = response.body().getToken();
                WbApiModule.getShellKey(shellKeyCallback);
                mTokenold = ByteUtils.hexStringToByteArray(AppConfig.VALUE_TOKEN_OLD);
                AppConfig.ACNT_BALANCE = Utils.getBalanceFromValue(mTokenold,false);
                Log.e(TAG, "onResponse:old获取的 balance" +  Utils.getBalanceFromValue(mTokenold,false));
                // The derived balance is shown only when mainId is set. The add-funds button is
                // hidden then.
                if(!TextUtils.isEmpty(BaseActivity.mainId)){
                    creditBalance.setText(Utils.formatMoney(AppConfig.ACNT_BALANCE));
                    home_add_founds.setVisibility(View.GONE);
                }

            }
            dismissProgressDialogGetToken();
        }

        @Override
        public void onFailure(Call<TokenResponse> call, Throwable t) {
            dismissProgressDialogGetToken();
            tokenApiCalled = false;
            isStartInternet = true;
            if(progressBar.isShown())
                progressBarOff();
            mTokenold = ByteUtils.hexStringToByteArray(AppConfig.VALUE_TOKEN_OLD);
        }
    };
    private Callback<ShellKeyResponse> shellKeyCallback = new Callback<ShellKeyResponse>() {
        @Override
        public void onResponse(Call<ShellKeyResponse> call, Response<ShellKeyResponse> response) {
            // 监听是否有错误异常
            int code = response.code();
            String err = Utils.getErrorFromResponse(response);
            if (code == 200) {
                // The key is kept in memory for this session and also persisted through
                // ConfigManager.
                AppConfig.SHELL_KEY = response.body().getMessage();
                AppConfig.SHELL_KEY_ENCRYPT = response.body().getEncrypted();

                ConfigManager.saveShellKey(response.body().getMessage(),response.body().getEncrypted());
            } else if (!TextUtils.isEmpty(err)) {
                CommonDialog.openSingleDialog(mContext, "", err);
            }
        }

        @Override
        public void onFailure(Call<ShellKeyResponse> call, Throwable t) {
            CommonDialog.openSingleDialog(mContext, getString(R.string.err_title_server_new),getString(R.string.err_msg_try_again_new));
        }
    };


    // 用于背景更新的验证。
    private Callback<VerifyTokenResponse> verifyToken4bgCallback = new Callback<VerifyTokenResponse>() {
        @Override
        public void onResponse(Call<VerifyTokenResponse> call, Response<VerifyTokenResponse> response) {
            // A refused token stays queued, as after a transport failure.
            if (response.code() != 200) {
                progressBarOff();
                return;
            }

            String tokenFile = Utils.readStringFromFile();
            if (!TextUtils.isEmpty(tokenFile)) {

                Type typeUncover = new TypeToken<HashMap<String, ArrayList<String>>>() {
                }.getType();
                bgUploadMap = gson.fromJson(tokenFile, typeUncover);

                if (bgUploadMap != null) {
                    ArrayList targetTokens = bgUploadMap.get(targetDeviceName);
                    if (targetTokens != null) {
                        // The chain stops here if the current token is no longer listed for
                        // targetDeviceName.
                        if (targetTokens.contains(targetDeviceNameToken)) { //bgUploadMap包括这个token，删除之
                            targetTokens.remove(targetDeviceNameToken);
                            // The file is rewritten after each removal, so the remaining queue
                            // survives if the chain breaks.
                            Utils.writeStringToFile(gson.toJson(bgUploadMap));

                            if (targetTokens.size() > 0) {
                                targetDeviceNameToken = (String) targetTokens.get(0);
                                // For example, "UPDATE-AB12" is sent as "AB12".
                                WbApiModule.verifyTokenBackground(verifyToken4bgCallback, ((String) targetTokens.get(0)).replace("UPDATE-", ""));
                            } else {
                                progressBarOff();
                                // This device's list is empty, so its key is dropped and the next
                                // device with pending tokens is picked.
                                bgUploadMap.remove(targetDeviceName);
                                Utils.writeStringToFile(gson.toJson(bgUploadMap));
                                Iterator<String> iterator = bgUploadMap.keySet().iterator();
                                while (iterator.hasNext()) {
                                    String k = iterator.next();
                                    Log.i("robin1", "onReceive: key= " + k + "  value= " + bgUploadMap.get(k));
                                    ArrayList<String> deviceTokens = bgUploadMap.get(k);
                                    if (deviceTokens == null || deviceTokens.size() <= 0) {
                                        // Removing through the iterator avoids a
                                        // ConcurrentModificationException while walking keySet.
                                        // Empty or null lists are purged along the way.
                                        iterator.remove();
                                        Utils.writeStringToFile(gson.toJson(bgUploadMap));
                                    } else {
                                        targetDeviceName = k;
                                        targetDeviceNameToken= deviceTokens.get(0);
                                        WbApiModule.verifyTokenBackground(verifyToken4bgCallback, deviceTokens.get(0).replace("UPDATE-", ""));
                                        // Stop after the first device that has tokens, because its
                                        // callback carries the queue forward.
                                        break;
                                    }
                                }


                            }
                        }

                    }
                }
            }
        }
        @Override
        public void onFailure(Call<VerifyTokenResponse> call, Throwable t) {
            // A transport failure ends the drain and leaves the remaining tokens in the file for a
            // later run.
            progressBarOff();
        }
    };

        /**
         * Verifies the token before it is sent over Bluetooth. When verification fails, a 3/31
         * flow falls back to GV instead of FC.
         */
        private Callback<VerifyTokenResponse> verifyTokenCallback = new Callback<VerifyTokenResponse>() {
        @Override
        public void onResponse(Call<VerifyTokenResponse> call, Response<VerifyTokenResponse> response) {
            tokenApiCalled = false;
            if( progressBar.isShown() )
                progressBarOff();

            isStartCycle = false;
            Utils.getErrorFromResponse(response);
            int responseCode = response.code();
            if(responseCode == 200){

                String token = response.body().getToken();
                Log.e(TAG, "verifyTokenCallbackonResponse: "+token );
                // if there is blesending, do the token sending.
                if((currentProcess == SEND_ST || currentProcess == START_CYCLE_EXTEND)&& bBleStartCycle)
                {
                    Log.e(TAG, "onResponse: 发送fc 3514");
                    if(mBluetoothLeService.sendDatabyString(token,"FC"))
                    {
                        bBleStartCycle = false;
                        currentProcess = END_CYCLE;

                        Log.e(TAG, "8IsCallingAutoRefillAPIonResponse: "+MyApplication.IsCallingAutoRefillAPI +"-----"+AppConfig.AUTO_REFILL );
                        // The shared flag is set before the request, so a second auto-refill call
                        // is not issued while one is pending.
                        if("1".equals(AppConfig.AUTO_REFILL)&&!MyApplication.IsCallingAutoRefillAPI){
                            MyApplication.IsCallingAutoRefillAPI = true;
                            WbApiModule.getAutoRefill(autoRefillCallback);
                            isInAutoRefill = false;
                        }else {
                            // Credit and bonus balances are fetched only when mainId is empty.
                            if (TextUtils.isEmpty(BaseActivity.mainId))
                                WbApiModule.getCreditBalance(creditBalanceCallback);
                        }

                    }
                    else
                    {
                        Log.w(TAG,"verifyTokenCallback");
                        ui_dialog_start_fail();
                        disconnectBt();
                    }
                }else if(currentProcess == MACHINE_IDLE){ // if there is no blesending, start a new cycle.
                    getToken(GET_TOKEN_ON_CREATE);
                }
                // 这里进行背景更新
                String tokenFile = Utils.readStringFromFile();
                Log.i(TAG, "onResponse: tokenFile=="+tokenFile);
                Log.i(TAG, "onResponse: !TextUtils.isEmpty(tokenFile)=="+!TextUtils.isEmpty(tokenFile));
                if (!TextUtils.isEmpty(tokenFile)) {

                    Type typeUncover = new TypeToken<HashMap<String, ArrayList<String>>>() {
                    }.getType();
                    bgUploadMap = gson.fromJson(tokenFile, typeUncover);
                    if (bgUploadMap != null) {
                        Iterator<String> iterator = bgUploadMap.keySet().iterator();
                        while (iterator.hasNext()) {
                            String k = iterator.next();
                            Log.i("robin1", "onReceive: key= " + k + "  value= " + bgUploadMap.get(k));
                            ArrayList<String> deviceTokens = bgUploadMap.get(k);
                            if (deviceTokens == null || deviceTokens.size() <= 0) {
                                iterator.remove();
                                Utils.writeStringToFile(gson.toJson(bgUploadMap));
                            } else {
                                targetDeviceName = k;
                                targetDeviceNameToken= deviceTokens.get(0);
                                WbApiModule.verifyTokenBackground(verifyToken4bgCallback, deviceTokens.get(0).replace("UPDATE-", ""));
                                break;
                            }

                        }
                    }
                }
            }else { // something goes wrong, error processing.

                progressBarOff();
                // A 401 shows the logout message, but the 3/31 handling below still runs.
                if(responseCode == 401){ //如果Token过期走单例登录页面
                    logout(getString(R.string.err_session_expired_msg));
                }
                // The token is saved for a later update before the flow moves on.
                if(currentProcess == START_CYCLE_EXTEND || currentProcess == SEND_ST)
                    saveUpdateToken(canUpdate,savedToken);
                if(currentProcess == START_CYCLE_EXTEND ||currentProcess == SEND_ST ){
                    // Vending
                    if(supportVendingMachine){
                        progressBarOff();
                        dismissProgressDialog();
                        disconnectBt();
                        Toast.makeText(MainActivity.this, getString(R.string.start_success), Toast.LENGTH_LONG).show();
                        return;
                    }
                    Log.e(TAG, "onReceive: 2Command_GV" );
                    // GV has no payload. A successful send moves the flow to GET_FIRMWARES_VERSION.
                    if(mBluetoothLeService.sendData(null,"GV"))
                    {
                        currentProcess = GET_FIRMWARES_VERSION;
                        progressBarOff();
                    }
                    else
                    {
                        Log.e("0088", "onResponse: 001" );
                        ui_dialog_get_noInfo();
                        disconnectBt();
                    }
                }
            }
        }
        // The network failed, so the screen shows the cached balances, and the SE/ST step
        // continues as on an error reply.
        @Override
        public void onFailure(Call<VerifyTokenResponse> call, Throwable t) {
            tokenApiCalled = false;
            progressBarOff();
            t.printStackTrace();
            // An empty mainId shows the credit balance with add funds. Otherwise the account
            // balance is shown without it.
            if(TextUtils.isEmpty(BaseActivity.mainId)) {
                creditBalance.setText(Utils.formatMoney(AppConfig.CREDIT_BALANCE));
                home_add_founds.setVisibility(View.VISIBLE);
            }else {
                creditBalance.setText(Utils.formatMoney(AppConfig.ACNT_BALANCE));
                home_add_founds.setVisibility(View.GONE);
            }
           Log.w("----verifyTokenCallback","AppConfig.CREDIT_BALANCE====="+AppConfig.CREDIT_BALANCE);
            //商家账号登录不拉取商家和消费者的bonus余额
            if(TextUtils.isEmpty(BaseActivity.mainId)) {
                // Only the exact string "0" hides the bonus, so "0.00" would still be shown.
                if (!"0".equals(AppConfig.BONUS_BALANCE)) {
                    bonusBalContainer.setVisibility(View.VISIBLE);
                    bonusBalace.setVisibility(View.VISIBLE);
                    bonusBalace.setText(Utils.formatMoney(AppConfig.BONUS_BALANCE) + " Bonus");
                    refill_rel.setClickable(true);
                } else {
                    bonusBalContainer.setVisibility(View.GONE);
                    bonusBalace.setVisibility(View.GONE);
                    refill_rel.setClickable(false);
                }
            }else {
                bonusBalContainer.setVisibility(View.GONE);
                bonusBalace.setVisibility(View.GONE);
                refill_rel.setClickable(false);
            }
            if(currentProcess == START_CYCLE_EXTEND || currentProcess == SEND_ST)
                saveUpdateToken(canUpdate,savedToken);
            if(currentProcess == START_CYCLE_EXTEND ||currentProcess == SEND_ST){
                if(supportVendingMachine){
                    progressBarOff();
                    dismissProgressDialog();
                    disconnectBt();
                    Toast.makeText(MainActivity.this, getString(R.string.start_success), Toast.LENGTH_LONG).show();
                    return;
                }
               Log.e(TAG, currentProcess == START_CYCLE_EXTEND ? "onReceive: 3Command_GV" : "onReceive: 2Command_GV" );
                if(mBluetoothLeService.sendData(null,"GV"))
                {
                    currentProcess = GET_FIRMWARES_VERSION;
                    progressBarOff();
                }
                else
                {
                    Log.e("0088", currentProcess == START_CYCLE_EXTEND ? "onResponse: 002" : "onResponse: 001" );
                    ui_dialog_get_noInfo();
                    disconnectBt();
                }
            }
        }
    };

    /**
     * On success the credit balance is stored, then the bonus is requested. The progress bar stays
     * on until the bonus reply arrives.
     */
    private Callback<BalanceResponse> creditBalanceCallback = new Callback<BalanceResponse>() {
        @Override
        public void onResponse
                (Call<BalanceResponse> call, Response<BalanceResponse> response)
        {
            Utils.getErrorFromResponse(response);

            if(response.code() == 200){
                ConfigManager.saveCreditBalance(response.body().getCreditBalance());
                WbApiModule.getBonusBalance(bonusBalanceCallback);
            }else {
                if( progressBar.isShown() )
                    progressBarOff();
                creditBalance.setText(getString(R.string.empty_money));
                bonusBalace.setText(getString(R.string.empty_money));
            }
        }
        @Override
        public void onFailure
                (Call<BalanceResponse> call, Throwable t)
        {
            CommonDialog.openSingleDialog(mContext, getString(R.string.err_title_server_new),getString(R.string.err_msg_try_again_new));
            progressBarOff();
            creditBalance.setText(getString(R.string.empty_money));
            bonusBalace.setText(getString(R.string.empty_money));
        }
    };

    private Callback<BalanceResponse> bonusBalanceCallback = new Callback<BalanceResponse>() {
        @Override
        public void onResponse(Call<BalanceResponse> call, Response<BalanceResponse> response) {
            if( progressBar.isShown() )
                progressBarOff();
            Utils.getErrorFromResponse(response);
            if(response.code() == 200){
                String bonusBal = response.body().getBonusBalance();
                // Shows AppConfig.CREDIT_BALANCE rather than a field of this response.
                creditBalance.setText(Utils.formatMoney(AppConfig.CREDIT_BALANCE));
                home_add_founds.setVisibility(View.VISIBLE);
                ConfigManager.saveBonusBalance(bonusBal);

                // A bonus of "0" also makes the refill row unclickable.
                if("0".equals(bonusBal)){
                    bonusBalContainer.setVisibility(View.GONE);
                    bonusBalace.setVisibility(View.GONE);
                    refill_rel.setClickable(false);
                }else
                {
                    bonusBalContainer.setVisibility(View.VISIBLE);
                    bonusBalace.setVisibility(View.VISIBLE);
                    bonusBalace.setText("+ "+Utils.formatMoney(bonusBal)+ " Bonus");
                    refill_rel.setClickable(true);
                }
                // This sets the bonus text even when the bonus is hidden.
                bonusBalace.setText("+ "+Utils.formatMoney(bonusBal)+ " Bonus" );
               Log.w("----bonusBalance","bonusBal====="+bonusBal);
                // 是否有台卡余额
                if(hasCardBalance())
                    cardBalance.setText(Utils.formatMoney(AppConfig.CARD_BALANCE));

            }else {
                bonusBalace.setText(getString(R.string.empty_money));
            }
        }
        @Override
        public void onFailure(Call<BalanceResponse> call, Throwable t) {
            CommonDialog.openSingleDialog(mContext, getString(R.string.err_title_server_new),getString(R.string.err_msg_try_again_new));
            progressBarOff();
            bonusBalace.setText(getString(R.string.empty_money));
        }
    };

    private boolean bTopOffOking = false;

    private retrofit2.Callback<AccountInfoResponse> accountInfoCallback = new retrofit2.Callback<AccountInfoResponse>()
    {
        @Override
        public void onResponse(Call<AccountInfoResponse> call, Response<AccountInfoResponse> response)
        {
            if (progressBar.isShown())
                progressBarOff();
            if (response.code() == 200)
            {
                // On 200 the body is used without a null check.
                AccountInfoResponse accountInfoResponse = response.body();
                AppConfig.HIDE_REFUND = accountInfoResponse.getHide_refund();
                AppConfig.REFERRING = accountInfoResponse.getReferring();
                AppConfig.AUTO_REFILL = accountInfoResponse.getAuto_refill();
                AppConfig.REFERAL_Ability = accountInfoResponse.getReferral_ability();
                // Refund is hidden when the flag is "1" or for PILIP, and shown again otherwise,
                // so this follows every account refresh.
                if ("1".equals(AppConfig.HIDE_REFUND) || AppDict.isPILIP())
                {
                    mNavigationView.getMenu().findItem(R.id.nav_refund).setVisible(false);
                }
                else
                    mNavigationView.getMenu().findItem(R.id.nav_refund).setVisible(true);
                // Refer is only ever hidden here, on "0"; no branch in this callback makes it
                // visible again.
                if("0".equals(AppConfig.REFERAL_Ability))
                {
                    mNavigationView.getMenu().findItem(R.id.nav_refer).setVisible(false);
                }
                if ("1".equals(AppConfig.REFERRING))
                    getReferring();

                Log.e(TAG,  "IsCallingAutoRefillAPIonResponse: "+ MyApplication.IsCallingAutoRefillAPI+"-----"+ AppConfig.AUTO_REFILL);
                // The shared flag stops a second auto-refill request while one is in flight; both
                // autoRefillCallback paths clear it.
                if ("1".equals(AppConfig.AUTO_REFILL) && !MyApplication.IsCallingAutoRefillAPI)
                {
                    MyApplication.IsCallingAutoRefillAPI = true;
                    WbApiModule.getAutoRefill(autoRefillCallback);
                }
                if ("1".equals(accountInfoResponse.getSubaccount()))
                {
                    WbApiModule.checkInviteList(checkInviteCallback);
                }
            }
        }
        @Override
        public void onFailure(Call<AccountInfoResponse> call, Throwable t)
        {
            progressBarOff();
        }
    };

    private retrofit2.Callback<PolicyVersionResponse> policyVersionCallback = new retrofit2.Callback<PolicyVersionResponse>()
    {
        @Override
        public void onResponse(Call<PolicyVersionResponse> call, Response<PolicyVersionResponse> response)
        {
            if (progressBar.isShown())
                progressBarOff();
            if (response.code() == 200)
            {
                PolicyVersionResponse bean = response.body();
                String ppVersion = SpUtils.getPPVersion(getApplicationContext());
                String TCVersion = SpUtils.getTCVersion(getApplicationContext());
                if (bean != null) {

                    // On the first run the server's version is only stored, with no dialog, so
                    // later runs compare against it.
                    if (TextUtils.isEmpty(ppVersion))
                        SpUtils.putPPVersion(getApplicationContext(), bean.getPrivacy_policy_version());
                    else {
                        // The stored version changes only when the user taps agree; disagreeing
                        // leaves it as it was, so the dialog is offered again on the next
                        // differing response.
                        if (!bean.getPrivacy_policy_version().equals(ppVersion)) {
                            // an unsuitable portal version also skips the terms check below
                            if (!Utils.getSuitableversion(Constant.pp_tc_WBVersion,AppConfig.LAUNDRY_PORTAL_VERSION))
                                return;

                            ((TextView) ppDialog.getView(R.id.tv_agree)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ppDialog.dismiss();
                                    SpUtils.putPPVersion(getApplicationContext(), bean.getPrivacy_policy_version());
                                }
                            });

                            ((TextView) ppDialog.getView(R.id.tv_disagree)).setOnClickListener(new View.OnClickListener() {
                                // Disagreeing clears every activity and returns to sign-in instead
                                // of letting the user continue.
                                @Override
                                public void onClick(View v) {
                                    ppDialog.dismiss();
                                    ActivityManager.getInstance().removeAllActivity();
                                    startActivity(new Intent(MainActivity.this,SigninActivity.class));
                                }
                            });
                            String path = "";
                            // Only "en" and "fr" set a path; any other language leaves it empty,
                            // so the URL ends right after the page constant.
                            if (AppConfig.CURRENT_LANGUAGE.equals("en"))
                                path = "english";
                            if (AppConfig.CURRENT_LANGUAGE.equals("fr"))
                                path = "french";
                            String baseURL = AppConfig.WASHBOARD_URL+ Constant.PP_URL+path;
                            WebViewWithProgress mWebView = ((WebViewWithProgress) ppDialog.getView(R.id.mv));
                            mWebView.loadUrl(baseURL);
                            // The response arrives asynchronously, so showing the dialog can throw
                            // if the activity's window is no longer valid; the failure is only
                            // logged.
                            try {
                                ppDialog.show();
                            } catch (Exception e) {
                                Log.e("tag", "Not Add window");
                            }
                        }
                    }
                    if (TextUtils.isEmpty(TCVersion))
                        SpUtils.putTCVersion(getApplicationContext(), bean.getTerms_and_conditions_version());
                    else {
                        // Same rule as the privacy policy above: stored on first run, re-saved
                        // only on agree.
                        if (!bean.getTerms_and_conditions_version().equals(TCVersion)) {
                            // An unsuitable portal version returns without showing the terms
                            // dialog.
                            if (!Utils.getSuitableversion(Constant.pp_tc_WBVersion,AppConfig.LAUNDRY_PORTAL_VERSION))
                                return;

                            ((TextView) tcDialog.getView(R.id.tv_agree)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    tcDialog.dismiss();
                                    SpUtils.putTCVersion(getApplicationContext(), bean.getTerms_and_conditions_version());
                                }
                            });

                            ((TextView) tcDialog.getView(R.id.tv_disagree)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    tcDialog.dismiss();
                                    ActivityManager.getInstance().removeAllActivity();
                                    startActivity(new Intent(MainActivity.this,SigninActivity.class));
                                }
                            });
                            String path = "";
                            if (AppConfig.CURRENT_LANGUAGE.equals("en"))
                                path = "english";
                            if (AppConfig.CURRENT_LANGUAGE.equals("fr"))
                                path = "french";
                            String baseURL = AppConfig.WASHBOARD_URL+ Constant.TC_URL+path;
                            Log.e("tag","baseURL_tc"+baseURL);
                            WebViewWithProgress mWebView = ((WebViewWithProgress) tcDialog.getView(R.id.mv));
                            mWebView.loadUrl(baseURL);
                            try {
                                tcDialog.show();
                            } catch (Exception e) {
                                Log.e("tag", "Not Add window");
                            }
                        }
                    }

                }
            }
        }

        @Override
        public void onFailure(Call<PolicyVersionResponse> call, Throwable t)
        {
        }
    };

    private retrofit2.Callback<AutoRefillResponse> autoRefillCallback = new retrofit2.Callback<AutoRefillResponse>()
    {
        @Override
        public void onResponse(Call<AutoRefillResponse> call, Response<AutoRefillResponse> response)
        {
            isInAutoRefill=true;
            if (progressBar.isShown())
                progressBarOff();

            // The in-flight flag is cleared before the body is read, so an exception below still
            // allows a later request.
            MyApplication.IsCallingAutoRefillAPI = false;
            Utils.getErrorFromResponse(response);
            if (response.code() == 200)
            {
                // Both amounts go through Utils.formatMoney before being put into the message.
                String refillAmount=response.body().getRefillAmount();
                String acnt_balance=response.body().getAcntBalance();
                String contentMessage = String.format(getString(R.string.account_auto_refilled),Utils.formatMoney(refillAmount),Utils.formatMoney(acnt_balance));
                CommonDialog.openSingleDialog(mContext, "", contentMessage);
                Log.e(TAG,  "onResponse:3853balance "+response.body().getAcntBalance());
                // The balance from the refill response replaces the cached account balance.
                AppConfig.ACNT_BALANCE = response.body().getAcntBalance();
                getToken(GET_TOKEN_ON_CREATE);
            }
            else
            {
                progressBarOff();
            }
        }
        @Override
        public void onFailure(Call<AutoRefillResponse> call, Throwable t)
        {
            isInAutoRefill=true;
            progressBarOff();
            // On failure the bonus balance shows the empty-money placeholder.
            bonusBalace.setText(getString(R.string.empty_money));
            MyApplication.IsCallingAutoRefillAPI = false;
            // The credit balance is fetched only when mainId is empty.
            if(TextUtils.isEmpty(mainId))
                WbApiModule.getCreditBalance(creditBalanceCallback);
        }
    };

    private retrofit2.Callback<CheckInviteResponse> checkInviteCallback = new retrofit2.Callback<CheckInviteResponse>()
    {
        @Override
        public void onResponse(Call<CheckInviteResponse> call, Response<CheckInviteResponse> response)
        {
            if (response.code() == 200)
            {
                // The invitation dialog is shown only when the list is non-empty; an empty or null
                // list does nothing.
                if (response.body().getData() != null && response.body().getData().size() > 0)
                {
                    addInvite(response.body().getData());
                    showInvitationDialog();
                }
            }
            else
            {
                progressBarOff();
            }
        }
        @Override
        public void onFailure(Call<CheckInviteResponse> call, Throwable t)
        {
            progressBarOff();
        }
    };
    private retrofit2.Callback<ValidateUserResponse> sendInviteOperationCallback = new retrofit2.Callback<ValidateUserResponse>()
    {
        @Override
        public void onResponse(Call<ValidateUserResponse> call, Response<ValidateUserResponse> response)
        {
            // inviteTimes counts every completed send, whatever the response code, and the
            // invitation dialog is shown again after each.
            inviteTimes++;
            commDialog.dismiss();
            showInvitationDialog();
            progressBarOff();
        }
        @Override
        public void onFailure(Call<ValidateUserResponse> call, Throwable t)
        {
            progressBarOff();
        }
    };

    private retrofit2.Callback<NewMessageResponse> messageResponseCallback = new retrofit2.Callback<NewMessageResponse>()
    {

        @Override
        public void onResponse(Call<NewMessageResponse> call, Response<NewMessageResponse> response) {
            // The drawer is re-enabled on both success and failure.
            drawerCanOpen();
            NewMessageResponse res = response.body();
            if (res != null) {
                ArrayList<NewMessageResponse.MsgsBean> beanList = res.getMsgs();

                if (res.getStatus() == 200) {
                    if (beanList.size() > 0) {
                        // A one-element array lets the click listener advance the index; the index
                        // is 1-based, matching the "n of total" counter.
                        int item_index[] = {1};
                        final String content = beanList.get(0).getBody();
                        final String title = beanList.get(0).getTitle();
                        String date = beanList.get(0).getDatetime();
                        // Only the first message's datetime is saved.
                        ConfigManager.saveUpdateDate(date);
                        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        View view = getLayoutInflater().inflate(R.layout.dialog_new_message, null);
                        builder.setView(view);
                        TextView ok = (TextView) view.findViewById(R.id.tv_ok);
                        TextView item_title = (TextView) view.findViewById(R.id.item_title);
                        final ScrollView sv = (ScrollView) view.findViewById(R.id.sc_content);
                        final TextView tv_content = (TextView) view.findViewById(R.id.tv_content);
                        TextView tv_message_number = (TextView) view.findViewById(R.id.tv_message_number);
                        sv.scrollTo(0, 0);
                        item_title.setText(title);
                        tv_content.setText(content);
                        tv_message_number.setText(String.format(getString(R.string.message_number), "1", "" + beanList.size()));
                        // The counter is hidden when there is just one message.
                        if (beanList.size() == 1)
                            tv_message_number.setVisibility(View.GONE);
                        else
                            tv_message_number.setVisibility(View.VISIBLE);
                        AlertDialog dialog = builder.create();
                        // Not cancelable, so the OK button is the only way through the messages.
                        dialog.setCancelable(false);
                        dialog.show();
                        ok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                item_index[0]++;
                                // With 3 messages, taps move the index to 2 and 3; the third tap
                                // makes it 4, which exceeds 3 and closes the dialog.
                                if (beanList.size() >= item_index[0]) {
                                    sv.fullScroll(ScrollView.FOCUS_UP);
                                    sv.scrollTo(0, 0);
                                    // index - 1 turns the 1-based counter into the list position.
                                    item_title.setText(beanList.get(item_index[0] - 1).getTitle());
                                    tv_content.setText(beanList.get(item_index[0] - 1).getBody());
                                    tv_message_number.setText(String.format(getString(R.string.message_number), "" + item_index[0], "" + beanList.size()));
                                } else {
                                    dialog.cancel();
                                }

                            }
                        });
                    }
                }
            }
        }

        @Override
        public void onFailure(Call<NewMessageResponse> call, Throwable t)
        {
            drawerCanOpen();
            progressBarOff();
            CommonDialog.openSingleDialog(mContext, getString(R.string.err_title_server_new),
                    getString(R.string.err_msg_try_again_new));
        }
    };

    private BluetoothAdapter.LeScanCallback mLeScanCallback4AutoDetect = new  BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            if (device == null) return;

            String dvName = device.getName();

            // Only 18-character names are considered, so the fixed substrings taken below never go
            // out of range.
            if ( dvName == null || dvName.length() != 18)
                return;


            // Characters at indexes 2 to 8 form a 7-character src, e.g. "AB1234567CDEFGHIJK" gives
            // "1234567".
            String dvSrc = dvName.substring(2, 9);

            // A src of all X characters, in either case, is ignored.
            if (dvSrc.toUpperCase().equals("XXXXXXX"))
                return;

            // dvSrc is always 7 characters here, so both prefix checks are in range; names whose
            // src starts with DS or BOX are skipped.
            if("DS".equals(dvSrc.substring(0,2).toUpperCase()))
                return;
            if ("BOX".equals(dvSrc.substring(0,3).toUpperCase()))
                return;
            // deviceCount only equals 1 on the first advertisement that passes the filters, so
            // bleCallback is reached for one device only and later matches only stop the scan.
            deviceCount++;
            Log.i(TAG, "onScanResult: deviceCount=="+deviceCount+" "+dvName);
            mBluetoothLeService.stopScan(mScanCallback4AutoDetect, mLeScanCallback4AutoDetect);
            if(deviceCount == 1){
                bleCallback(device);
            }
            // srcSet holds full names, all 18 characters long by the check above, so
            // s.substring(2, 9) below cannot throw.
            srcSet.add(dvName);
            if(!dvSrc.equals(AppConfig.SRC)) {
                int count = 0;
            for (String s : srcSet) {
                if (dvSrc.equals(s.substring(2, 9))) {
                    count++;
                }
            }
            if (count >= 2) {
                deviceCount++;
                mBluetoothLeService.stopScan(mScanCallback4AutoDetect, mLeScanCallback4AutoDetect);
                if (deviceCount == 1) {
                    bleCallback(device);
                }
            }
            }else{
                deviceCount++;
                mBluetoothLeService.stopScan(mScanCallback4AutoDetect, mLeScanCallback4AutoDetect);
                if (deviceCount == 1) {
                    bleCallback(device);
                }
            }

        }
    };

    private retrofit2.Callback<LocationResponse> locationCallback = new retrofit2.Callback<LocationResponse>()
    {
        @Override
        public void onResponse(Call<LocationResponse> call, Response<LocationResponse> response)
        {
            progressBar.setVisibility(View.GONE);
            if (response.code() == 200)
            {
                String serviceOnly = response.body().getServiceOnly();
                Log.i(TAG, "onResponse: AppConfig.SERVICE_ONLY=="+AppConfig.SERVICE_ONLY+"--serviceOnly--"+serviceOnly);
                // A non-empty serviceOnly that differs from the local value logs the user out; an
                // empty value never does.
                if (!TextUtils.isEmpty(serviceOnly) && (!AppConfig.SERVICE_ONLY.equals(serviceOnly)))
                {
                    // srcSaved is stored before logout so it is kept for the next session.
                    if (!TextUtils.isEmpty(srcSaved))
                    {
                        ConfigManager.saveSrc(srcSaved);
                    }
                    logout("", getString(R.string.location_info_changed));
                }
            }
        }
        @Override
        public void onFailure(Call<LocationResponse> call, Throwable t)
        {
            progressBar.setVisibility(View.GONE);
            t.printStackTrace();
        }
    };



    private retrofit2.Callback<SelectLanguageResponse> selectLanguageResponseCallback = new retrofit2.Callback<SelectLanguageResponse>()
    {
        @Override
        public void onResponse(Call<SelectLanguageResponse> call, Response<SelectLanguageResponse> response)
        {
            int code = response.code();
            // Errors are passed to Utils.getErrorFromResponse; on 200 the message is only logged.
            Utils.getErrorFromResponse(response);
            if (code== 200)
            {
                String responseString=response.body().getMessage();
                Log.e("Main_onCreate", "status:" + response.body().getStatus() + ", msg:" + responseString);
            }
        }
        @Override
        public void onFailure(Call<SelectLanguageResponse> call, Throwable t)
        {
            t.printStackTrace();
        }
    };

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


        List<String> privacyList = ConfigManager.getPrivacyList();
        // notInList stays 1 unless USER_ID appears in the stored privacy list. A null or empty
        // list leaves it at 1, so the dialog is built.
        int notInList = 1;
        if (privacyList != null) {
            for (int i = 0; i < privacyList.size(); i++) {
                if (AppConfig.USER_ID.equals(privacyList.get(i))) {
                    notInList = 0;
                }
            }
        }

        // The privacy dialog is built when SHOW_PIRVACY is "1" or the user is not in the list.
        // Either condition alone is enough.
        if ("1".equals(AppConfig.SHOW_PIRVACY) || notInList == 1) {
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
            privacyDialog.show();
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


        cyclesLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, true);
        cyclePotision = cyclesLayoutManager.findFirstVisibleItemPosition();
        cyclesLayoutManager.setStackFromEnd(true);//列表再底部开始展示，反转后由上面开始展示
        cyclesLayoutManager.setReverseLayout(true);//列表翻转
        home_cycle_recyclerview.setLayoutManager(cyclesLayoutManager);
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

        drawerCanClose();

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
        if (RegistrationActivity.RECEIVE_CODE) {
            showGetBonusDialog();
        }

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

        btPresenter = new BTMainPresenter<>(this);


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
            drawerCanOpen();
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

                    creditBalance.setText(Utils.formatMoney(AppConfig.ACNT_BALANCE));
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

    private void detailsOkButtom() {

        pulseEnterMachineLabelId = "";

        isStack = false;

        if (supportNB) {
            isTimeOut = false;
            // The decimal text of gttime is what gets parsed, so gtCountBytes.length can vary with
            // the counter. The packet below is therefore sized from the three lengths rather than
            // fixed.
            byte[] gtCountBytes = ByteUtils.hexStringToByteArray(gttime + "");
            Log.e(TAG, "detailsOkButtom: " + (mVendPrice.length));
            Log.e(TAG, "detailsOkButtom: " + (gtCountBytes.length));
            Log.e(TAG, "detailsOkButtom: " + (mToken.length));


            // Packet layout is price | counter | token; each copy offset is the sum of the lengths
            // before it.
            byte[] enterByte = new byte[mVendPrice.length + gtCountBytes.length + mToken.length];

            System.arraycopy(mVendPrice, 0, enterByte, 0, mVendPrice.length);
            System.arraycopy(gtCountBytes, 0, enterByte, mVendPrice.length, gtCountBytes.length);
            System.arraycopy(mToken, 0, enterByte, mVendPrice.length + gtCountBytes.length, mToken.length);

            Log.e(TAG, "5onReceive发送的GT: " + ByteUtils.byteArrayToHexString(mVendPrice, "%02X "));

            boolean gtSent = mBluetoothLeService.sendData(enterByte, "GT");

            if (gtSent) {
                // The counter only advances after a send that succeeded, so a failed start leaves
                // it unchanged for the next attempt.
                gttime++;//如果启动时发送成功，启动时的gt次数+1，

                // SEND_GT marks the GT flow and START_CYCLE_EXTEND the SE flow; saveGtToken does
                // nothing unless the state is SEND_ST.
                currentProcess = SEND_GT;
                // The "not yet pressed" text appears only when a start button exists and has not
                // been pressed. In every other case the vending-machine text is used if supported,
                // otherwise popup2.
                if (startButtonEnable) {//如果有启动功能，再看按钮是否已经按下
                    if (startButtonPressed) {
                        if (supportVendingMachine) {
                            openProgressDialog(getString(R.string.washboard_process_vending_machine));
                        } else {
                            openProgressDialog(getString(R.string.washboard_process_popup2));
                        }
                    } else {
                        openProgressDialog(getString(R.string.washboard_process_popup));
                    }
                } else {
                    if (supportVendingMachine) {
                        openProgressDialog(getString(R.string.washboard_process_vending_machine));
                    } else {
                        openProgressDialog(getString(R.string.washboard_process_popup2));
                    }
                }


            } else {// send failed
                Log.w(TAG, "bottomSheetOkListener");
                ui_dialog_start_fail();
                // After a failed send the start-failure dialog is shown and the link is dropped.
                disconnectBt();
            }
        } else {
            // Without NB support no counter is sent: the packet is price | token, sent as "SE".
            byte[] enterByte = new byte[mVendPrice.length + mToken.length];

            System.arraycopy(mVendPrice, 0, enterByte, 0, mVendPrice.length);
            System.arraycopy(mToken, 0, enterByte, mVendPrice.length, mToken.length);

            boolean seSent = mBluetoothLeService.sendData(enterByte, "SE");

            if (seSent) {

                currentProcess = START_CYCLE_EXTEND;
                if (startButtonEnable) {//如果有启动功能，再看按钮是否已经按下
                    if (startButtonPressed) {
                        openProgressDialog(getString(R.string.washboard_process_popup2));
                    } else {
                        openProgressDialog(getString(R.string.washboard_process_popup));
                    }
                } else {
                    openProgressDialog(getString(R.string.washboard_process_popup2));
                }

            } else {// send failed
                Log.w(TAG, "bottomSheetOkListener");
                ui_dialog_start_fail();
                disconnectBt();

            }
        }


    }


    /**
     * apply decides the step once the main account is found: getToken(GET_TOKEN_ON_CA) if true, detailsOkButtom
     * if false. A null or empty list, or no email matching mainName, falls back to the user's own
     * account. A non-200 reply falls back when apply is true and starts the machine when it is
     * false.
     */
    public void getSubAccountList(boolean apply) {
        progressBarOn();
        WbApiModule.getMainAccount(new Callback<ChangeAccountResponse>() {
            @Override
            public void onResponse(Call<ChangeAccountResponse> call, Response<ChangeAccountResponse> response) {
                progressBarOff();
                if (response.code() == 200) {
                    ChangeAccountResponse changeAccountResponse = response.body();
                    List<ChangeAccountResponse.DataBean> list = changeAccountResponse.getData();
                    if (null != list && list.size() > 0) {
                        isHasMain = false;
                        for (ChangeAccountResponse.DataBean bean : list) {
                            if (bean.getEmail().equals(mainName)) {
                                isHasMain = true;
                                break;
                            }
                        }
                        if (isHasMain) {
                            if (apply) {
                                getToken(GET_TOKEN_ON_CA);
                            } else {
                                detailsOkButtom();
                            }
                        } else {
                            detailMinaAccount();
                        }
                    } else {
                        detailMinaAccount();
                    }
                } else {
                    if (apply) {
                        detailMinaAccount();
                    } else {
                        detailsOkButtom();
                    }
                }
            }

            @Override
            public void onFailure(Call<ChangeAccountResponse> call, Throwable t) {
                progressBarOff();
                CommonDialog.openSingleDialog(mContext, getString(R.string.err_title_server_new), getString(R.string.err_refill_msg));
            }
        });
    }

    /**
     * Falls back to the user's own account: clears the main account id and name, shows the user's
     * name and refill row, and reloads the balance.
     */
    private void detailMinaAccount() {
        mainId = "";
        mainName = "";
        userIdView.setText(AppConfig.USER_NAME);
        ll_refill.setVisibility(View.VISIBLE);
        refreshBlance();
    }


    /**
     * Listens for adapter on/off changes and for ACL link connect and disconnect events.
     */
    private static IntentFilter makeBluetoothIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        return intentFilter;
    }

    /**
     * Works only while currentProcess is SEND_ST; otherwise it returns at once and leaves the progress
     * bar showing. Within the try, the order matters: verify, store the token, reload the token
     * arrays, then store the balance, list entry and upload state.
     */
    private void saveGtToken() {
        //如果当前状态不是31，说明状态不对
        if (currentProcess != SEND_ST) {
            return;
        }
        progressBarOff();

        try {
            byte[] tempByte = Utils.packVerify(getGtByte);
            ConfigManager.saveValueToken(Utils.getMyTFromTs(tempByte), isold);
            // These arrays are read from AppConfig only after the save. Moving them above it would
            // load whatever AppConfig held before this packet.
            mToken = ByteUtils.hexStringToByteArray(AppConfig.VALUE_TOKEN);
            mTokenold = ByteUtils.hexStringToByteArray(AppConfig.VALUE_TOKEN_OLD);
            mTokennew = ByteUtils.hexStringToByteArray(AppConfig.VALUE_TOKEN_NEW);

            ConfigManager.saveValueToken(Utils.getMyTFromTs(tempByte), isold);
            String acntBal = Utils.getBalanceFromValue(mToken, false);
            Log.d(TAG, "acntBal===" + acntBal);
            ConfigManager.saveAcntBalance(acntBal);

            // An empty mainId means the user's own account: its balance is recalculated and
            // add-funds is shown. Otherwise the raw balance is shown and add-funds is hidden.
            if (TextUtils.isEmpty(mainId)) {
                calculateBalance(acntBal);
                home_add_founds.setVisibility(View.VISIBLE);
            } else {
                ConfigManager.saveAcntBalance(acntBal);
                Log.e(TAG, "gtonReceive: " + Utils.formatMoney(acntBal));
                creditBalance.setText(Utils.formatMoney(acntBal));
                home_add_founds.setVisibility(View.GONE);
            }

            String str = ByteUtils.byteArrayToHexString(tempByte);
            ConfigManager.saveTokenList(str);

            Log.e(TAG, "gtonReceive: 收到的数据是：" + Arrays.toString(getGtByte));
            Log.e(TAG, "gtonReceive: 准备上传的Token是：" + ByteUtils.byteArrayToHexString(tempByte));
            // savedToken is the same hex string just added to the token list; the offline queue
            // stores this value.
            savedToken = str;//本地最新Token记录

            Log.e(TAG, "onReceive: tmpByte[5]==" + getGtByte[5]);
            // canUpdate is true only for a packet longer than 6 bytes whose byte at index 5 is not
            // 0x11. Every other packet is stored as not needing upload.
            if (getGtByte.length > 6 && getGtByte[5] != (byte) 0x11) {
                canUpdate = true;
            } else {
                canUpdate = false;
            }

            //获取证书时先判断网络是否可用
            if (Utils.isNetworkAvailable(mContext)) {
                bBleStartCycle = true;
                verifyToken();
                ConfigManager.saveNeedShowDialog(true); //星级评价通知位

            } else {// 直接保存到离线本地
                saveUpdateToken(canUpdate, savedToken);
                ConfigManager.saveNeedShowDialog(false);
            }

            // Any exception in this block, including a failed reflective lookup of
            // unexpectedClose, lands in the catch below, which only prints it. The steps after the
            // failing one are then skipped.
            Method closeMethod;
            closeMethod = mBluetoothLeService.getClass().getDeclaredMethod("unexpectedClose");
            closeMethod.setAccessible(true);
            closeMethod.invoke(mBluetoothLeService);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void ui_dialog_tnvalid_token() {
        CommonDialog.openSingleDialog(mContext, getString(R.string.err_cannot_connect_title),
                getString(R.string.token_not_valid));
    }

    @Override
    public void ui_dialog_start_fail() {
        CommonDialog.openSingleDialog(mContext, getString(R.string.err_cannot_connect_title),
                getString(R.string.err_cannot_connect_msg));
    }

    @Override
    public void ui_dialog_get_noInfo() {
        CommonDialog.openSingleDialog(mContext, getString(R.string.err_cannot_get_information_title),
                getString(R.string.err_cannot_connect_msg));
    }


    @Override
    public void ui_dialog_refill_account() {
        CommonDialog.openSingleDialog(mContext, getString(R.string.insufficient_funds),
                getString(R.string.refill_account));
    }

    @Override
    public void progressBarOn() {
        super.progressBarOn();
    }

    @Override
    public void progressBarOff() {
        super.progressBarOff();
    }


    /**
     * Packet is "12345678" (8 bytes) | 0 | encrypted check value, so the check value starts at
     * offset 9.
     */
    private byte[] sendCO() {
        byte[] sn = "12345678".getBytes();
        byte[] ecCO = buildCheckValue(sn, true);
        byte[] enterByte = new byte[sn.length + 1 + ecCO.length];
        System.arraycopy(sn, 0, enterByte, 0, sn.length);
        enterByte[sn.length] = (byte) 0;
        System.arraycopy(ecCO, 0, enterByte, sn.length + 1, ecCO.length);

        return enterByte;

    }

    /**
     * The plaintext is "CO" | srcBytes | flag, with flag 1 online and 0 offline. An 8-byte source
     * gives 11 bytes before encryption. Returns null if encryption throws.
     */
    private byte[] buildCheckValue(byte[] srcBytes, boolean isOffline) {
        byte[] strCmd = "CO".getBytes();
        byte[] byteCmd = new byte[strCmd.length + srcBytes.length + 1];
        System.arraycopy(strCmd, 0, byteCmd, 0, strCmd.length);
        System.arraycopy(srcBytes, 0, byteCmd, strCmd.length, srcBytes.length);

        if (!isOffline) {
            byteCmd[byteCmd.length - 1] = (byte) 1;
        } else {
            byteCmd[byteCmd.length - 1] = (byte) 0;
        }
        byte[] encrypted = null;
        try {
            encrypted = mEncrypt.encryptData(byteCmd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encrypted;
    }

    /**
     * 离线Token存储，按设备名保存到 HashMap<String, List> 并写入文件
     */
    private void saveUpdateToken(boolean isUpdateToken, String str_token) {
        Log.i(TAG, "saveOfflineToken1: canUpdate==" + isUpdateToken);
        Log.i(TAG, "saveOfflineToken1: mDeviceName==" + mDeviceName);
        Log.i(TAG, "saveOfflineToken1: tokenList==" + str_token);
        ArrayList<String> deviceTokens = null;
        // Tokens that need no upload are always appended to this device's list, so duplicates are
        // kept.
        if (!isUpdateToken) {// 无需上传证书
            if (bgUploadMap != null && bgUploadMap.get(mDeviceName) != null) {
                deviceTokens = bgUploadMap.get(mDeviceName);
            } else {
                deviceTokens = new ArrayList<String>();
            }
            deviceTokens.add(str_token);

            bgUploadMap.put(mDeviceName, deviceTokens);
        } else {  // 待上传
            // A list holds at most one "UPDATE-" entry. The first existing one is replaced in
            // place, otherwise the new one is appended. E.g. ["A", "UPDATE-B"] plus C becomes
            // ["A", "UPDATE-C"].
            String str_tokenUpdate = "UPDATE-" + str_token;
            if (bgUploadMap != null && bgUploadMap.get(mDeviceName) != null) {
                deviceTokens = bgUploadMap.get(mDeviceName);
            } else {
                deviceTokens = new ArrayList<String>();
            }
            Log.e(TAG, "saveUpdateToken: size==" + deviceTokens.size());
            if (deviceTokens.size() == 0) {
                deviceTokens.add(str_tokenUpdate);
            } else {
                boolean isUpdate = false;
                for (int i = 0; i < deviceTokens.size(); i++) {
                    String s = deviceTokens.get(i);
                    if (s.startsWith("UPDATE-")) {
                        isUpdate = true;
                        deviceTokens.set(i, str_tokenUpdate);
                        break;
                    }
                }
                if (!isUpdate) {
                    deviceTokens.add(str_tokenUpdate);
                }
            }
            Log.e(TAG, "saveUpdateToken: list2==" + deviceTokens);
            bgUploadMap.put(mDeviceName, deviceTokens);
        }
        // The whole map, for every device, is rewritten to the file on each call.
        String jsonStrAll = gson.toJson(bgUploadMap);
        Utils.writeStringToFile(jsonStrAll);
    }

    @SuppressLint("StringFormatMatches")
    private void showRatingDialog() {
        View contentView = LayoutInflater.from(MainActivity.this).inflate(R.layout.dialog_rating, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        // Not cancelable, so the dialog closes only through one of its two buttons.
        builder.setView(contentView).setCancelable(false).create();
        final AlertDialog mDialog = builder.show();
        TextView tvTitle = contentView.findViewById(R.id.tv_dialog_title);
        tvTitle.setText(String.format(getString(R.string.rating_dialog_title, getString(R.string.app_name))));
        contentView.findViewById(R.id.btn_rate_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfigManager.saveSuccTimes(-1);
                mDialog.dismiss();
                // If no app takes the market: link, startActivity throws and the same page is
                // opened over https instead.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + mContext.getPackageName()));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Uri uri = Uri.parse("https://market.android.com/details?id=" + mContext.getPackageName());
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(it);
                }
            }
        });
        contentView.findViewById(R.id.btn_remind_me_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //下次再弹出，本轮计数清0
                ConfigManager.saveNeedShowDialog(true);
                // Remind-later keeps the flag on and restarts the success count from 0, while
                // rating sets it to -1.
                ConfigManager.saveSuccTimes(0);
                mDialog.dismiss();
            }
        });
    }

    /**
     * 星级评价弹框：YES 进入评价提示，NO 进入反馈提示
     */
    @SuppressLint("StringFormatMatches")
    private void showRatingDialogNew() {

        // Both YES and NO keep the rating flag on. After YES, the follow-up dialog gets the extra
        // neutral button only when the success count exceeds 32: a count of 33 shows three
        // buttons, 32 shows two.
        CommonDialog.openDialog(this, getString(R.string.dig_btn_home_yes1), "", getString(R.string.dig_btn_home_no1), "", String.format(getString(R.string.dig_msg_home_1), getString(R.string.app_name)), -1, false,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // YES
                        ConfigManager.saveNeedShowDialog(true);
                        if (ConfigManager.getSuccTimes() > 32) {// 超过32次时多显示一个中间按钮
                            CommonDialog.openDialog(MainActivity.this, getString(R.string.dig_btn_home_yes3), getString(R.string.dig_btn_home_neutral), getString(R.string.dig_btn_home_no2), getString(R.string.dig_title_home_3), "", R.mipmap.launcher, false,
                                    new DialogInterface.OnClickListener() {  // YES 去评价
                                        @Override
                                        public void onClick(DialogInterface dialog, int i) {
                                            // Rating, or the neutral button, sets the success
                                            // count to -1; the plain No leaves it as it is.
                                            ConfigManager.saveSuccTimes(-1);
                                            try {
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                intent.setData(Uri.parse("market://details?id=" + mContext.getPackageName()));
                                                startActivity(intent);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                Uri uri = Uri.parse("https://market.android.com/details?id=" + mContext.getPackageName());
                                                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                                startActivity(it);
                                            }
                                        }
                                    },
                                    new DialogInterface.OnClickListener() { // Neutral
                                        @Override
                                        public void onClick(DialogInterface dialog, int i) {
                                            ConfigManager.saveSuccTimes(-1);
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {  // No  直接关闭
                                        @Override
                                        public void onClick(DialogInterface dialog, int i) {
                                        }
                                    }, null);
                        } else {
                            CommonDialog.openDialog(MainActivity.this, getString(R.string.dig_btn_home_yes3), "", getString(R.string.dig_btn_home_no2), getString(R.string.dig_title_home_3), "", R.mipmap.launcher, false,
                                    new DialogInterface.OnClickListener() {  // YES 去评价
                                        @Override
                                        public void onClick(DialogInterface dialog, int i) {
                                            ConfigManager.saveSuccTimes(-1);
                                            try {
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                intent.setData(Uri.parse("market://details?id=" + mContext.getPackageName()));
                                                startActivity(intent);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                Uri uri = Uri.parse("https://market.android.com/details?id=" + mContext.getPackageName());
                                                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                                startActivity(it);
                                            }
                                        }
                                    },
                                    null, new DialogInterface.OnClickListener() {  // No
                                        @Override
                                        public void onClick(DialogInterface dialog, int i) {
                                        }
                                    }, null);
                        }
                    }
                },
                null, new DialogInterface.OnClickListener() { // No
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // NO
                        ConfigManager.saveNeedShowDialog(true);

                        // 去反馈
                        CommonDialog.openDialog(MainActivity.this, getString(R.string.dig_btn_home_yes2), "", getString(R.string.dig_btn_home_no2), "", String.format(getString(R.string.dig_msg_home_2), getString(R.string.app_name)), -1, false,
                                new DialogInterface.OnClickListener() { // Yes  直接进到反馈页面
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        Intent intent = new Intent(MainActivity.this, FeedbackActivity.class);
                                        startActivity(intent);
                                    }
                                },
                                null, new DialogInterface.OnClickListener() { // No
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {

                                    }
                                }, null);
                    }
                }, null);


    }



    /**
     * 收款小票数据上传
     *
     * @param byteArr
     */
    private void sendCoinCollectResult(byte[] byteArr) {
        // The payload is the bytes from index 5 up to the third-last. Three leading and two
        // trailing bytes go first, then two more leading ones. For a 20-byte input, cBytes holds
        // input[3..17] (15 bytes) and cBytes2 holds input[5..17] (13 bytes). Input shorter than 7
        // bytes gives a negative array size and throws.
        byte[] cBytes = new byte[byteArr.length - 5];
        System.arraycopy(byteArr, 3, cBytes, 0, cBytes.length);

        byte[] cBytes2 = new byte[cBytes.length - 2]; // cBytes-CV;
        System.arraycopy(cBytes, 2, cBytes2, 0, cBytes2.length);
        String coinResult = ByteUtils.byteArrayToHexString(cBytes2);

        WbApiModule.doCoinCollection(coinCollectionCallback, coinResult);
    }

    /**
     * Both outcomes of the coin-collection upload are ignored; nothing is retried or shown.
     */
    private Callback<CoinCollectionResponse> coinCollectionCallback = new Callback<CoinCollectionResponse>() {
        @Override
        public void onResponse(Call<CoinCollectionResponse> call, Response<CoinCollectionResponse> response) {
        }

        @Override
        public void onFailure(Call<CoinCollectionResponse> call, Throwable t) {
        }
    };

    /**
     * Layout is vendor id | "TTI" | 0x9B | 0x03. The buffer is sized from the id's character
     * count, which matches the copied bytes when each character encodes to one byte. A 4-character
     * id gives 9 bytes.
     */
    private byte[] sendVI() {//发送VI
        final int INT_HH = 0x9B;
        final int INT_CM = 0x03;
        byte[] enterByte = new byte[5 + AppConfig.VENDOR_ID.length()];
        byte[] HH = AppConfig.VENDOR_ID.getBytes();
        byte[] CM = "TTI".getBytes();//ASCII "TTI"
        System.arraycopy(HH, 0, enterByte, 0, HH.length);
        System.arraycopy(CM, 0, enterByte, HH.length, CM.length);
        enterByte[HH.length + CM.length] = (byte) INT_HH;
        enterByte[HH.length + CM.length + 1] = (byte) INT_CM;
        Log.e(TAG, "0099onReceive sendVI() onActivityResult: ");
        return enterByte;
    }

    @Override
    public void OnCenterItemClick(CenterDialog dialog, View view) {//兼容弹框类
        switch (view.getId()) {
            // Accepting stores "0" and records the user id in the privacy list; cancelling logs
            // out with no argument.
            case R.id.dialog_privacy_ok:
                //设置不再显示隐私
                AppConfig.SHOW_PIRVACY = "0";
                ConfigManager.savePrivacy(AppConfig.SHOW_PIRVACY);
                //将用户ID保存在一个序列中
                Log.w("----", "USER_ID" + AppConfig.USER_ID);
                ConfigManager.savePrivacyList(AppConfig.USER_ID);
                break;
            case R.id.dialog_privacy_cancel:
                logout(null);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String fromWhat = intent.getStringExtra("fromWhat");

        if ("cycleNotification".equals(fromWhat)) {
            CommonDialog.openSingleDialog(
                    MainActivity.this,
                    intent.getStringExtra("title"),
                    intent.getStringExtra("content"),
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // Dismissing the notification dialog clears the stored cycle message.
                            MyApplication.CycleFinishedInfo = "";
                        }
                    });
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    mBluetoothLeService.leScanInit();
                    startScan();
                } else {
                    CommonDialog.openSingleDialog(mContext, getString(R.string.unable_use_bt), getString(R.string.turn_on_bt));
                    progressBarOff();
                }
                break;
            case IntentIntegrator.REQUEST_CODE:
                IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if (scanResult.getContents() != null) {
                    String contents = scanResult.getContents();
                    // A code with no usable segment must not search for the previous machine.
                    mDeviceName = "";
                    // Every "<...>" segment is examined in turn, so a later matching segment
                    // overwrites the fields set by an earlier one. Segments of any other length
                    // are ignored.
                    Pattern p = Pattern.compile("<(.*?)>");
                    Matcher m = p.matcher(contents);
                    while (m.find()) {
                        // A 3-character segment is a label number. It is copied into every field
                        // that the scan callback compares against characters 15–17.
                        if (m.group(1).length() == 3) { //手动输入老设备电子编号
                            mOldQrCode = m.group(1);
                            pulseEnterMachineLabelId = m.group(1);
                            inputLabelId = m.group(1);
                            mDeviceName = m.group(1);
                        } else if (m.group(1).length() == 18 && m.group(1).startsWith("TTI")) { //老设备的qrcode
                            mDeviceSNO = m.group(1).substring(12, 18);
                            mDeviceName = m.group(1);
                        } else if(m.group(1).length() == 16){ //新版二维码 16位
                            mDeviceSNO = m.group(1).substring(10, 16);
                            mProductCode = m.group(1).substring(8, 10);//产品码
                            mDeviceName = mDeviceSNO;
                            pulseEnterMachineLabelId = ""; //扫电子编号，按取衣程序走
                        }
                    }
                } else {
                    mDeviceName = "";
                    if (progressBar.isShown()) {
                        progressBarOff();
                    }
                    dismissProgressDialog();
                }
                // Any search still running is stopped before a new one is started for the freshly
                // scanned code.
                if (mScanning) {
                    mBluetoothLeService.stopScan(mScanCallback, mLeScanCallback);
                    mScanning = false;
                }
                // The search only proceeds when a name was extracted and the scanner returned OK
                // with data. An OK result that yields no usable segment is reported as an invalid
                // code instead.
                if (!"".equals(mDeviceName) && resultCode == Activity.RESULT_OK && data != null) {
                    // get the device id, if got, start scanning ble device , if not , do nothing
                    if(isNetworkAvailable()){//连接网络成功，先调鉴权接口
                        getToken(GET_TOKEN_ON_SCAN);
                    }else{ //未连接网络
                        // With no network, "0" means offline use is refused. Any other value goes
                        // straight to a Bluetooth search.
                        if("0".equals(AppConfig.OFFLINE)){
                            CommonDialog.openSingleDialog(mContext ,getString(R.string.err_title_server_new) , getString(R.string.err_refill_msg));
                        }else {
                            openProgressDialog(getString(R.string.washboard_process_popup));
                            scanLeDevice(true, 1);
                        }
                    }
                } else if ("".equals(mDeviceName) && resultCode == Activity.RESULT_OK && data != null) {
                    CommonDialog.openSingleDialog(mContext, getString(R.string.invalid_qr_code), getString(R.string.scan_valid_qr_code));
                }


                break;
            // 请求打开蓝牙权限回调
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    mBluetoothLeService.leScanInit();
                    openInputVendor();
                } else {
                    CommonDialog.openSingleDialog(mContext, getString(R.string.unable_use_bt), getString(R.string.turn_on_bt));
                    progressBarOff();
                }
                break;
            // The result code is ignored, and the source search starts regardless.
            case 3:
                mBluetoothLeService.leScanInit();
                startScanSrc();
                break;
            // 请求位置权限回调
            case 333:
                if (resultCode == Activity.RESULT_OK) {
                    mBluetoothLeService.leScanInit();
                    startScan();
                } else {
                    CommonDialog.openSingleDialog(mContext, getString(R.string.unable_use_bt), getString(R.string.location_permission));
                    progressBarOff();
                }
                break;
            //主账号选择跳转
            case 101:
                // Only result code 102 carries the selected account. Reconnecting to the network
                // is suppressed before the sub-account list is reloaded.
                if (resultCode == 102) {
                    mainName = data.getStringExtra("mainName");
                    mainId = data.getStringExtra("mainId");
                    isStartInternet = false; //不需要重复连接
                    getSubAccountList(true);
                }
                break;
            default:
        }
    }

    private void scanLeDevice(final boolean enable, int type) {
        ifDialogShow = true;
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    if (mBluetoothLeService != null) {
                        mBluetoothLeService.stopScan(mScanCallback, mLeScanCallback);
                        if (tryTimes == 1) {
                            uploadCheckMachine();
                        }
                        Log.i(TAG1, "run: 结束扫描,map大小：" + checkMachineMap.size() + "  \nmap==" + checkMachineMap);
                        checkMachineMap.clear();
                        mBluetoothLeService.stopScan(mScanCallback4Check, mLeScanCallback4Check);
                    }
                    MainActivity.this.invalidateOptionsMenu();
                }
            }, SCAN_PERIOD);
            //新增超时时间
            try {
                // The timer of an earlier attempt is stopped first, so it cannot retry a search
                // that has since been replaced.
                if (mTimer != null) {
                    mTimer.cancel();
                }
                mTimer = new Timer();
                // This is a timeout separate from the scan stop. If no progress has been flagged
                // after 10 s, the scan is retried until tryTimes reaches 5, which is five attempts
                // or about 50 s. After that the counter is reset and a "not found" message chosen
                // by type is shown.
                mTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        // TimerTask runs on a background thread, so the retry and the dialogs are
                        // posted to the main looper.
                        Handler mainHandler = new Handler(Looper.getMainLooper());

                        if (mProgressed == false) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (tryTimes != 5) {
                                        tryTimes += 1;
                                        ifDialogShow = true;
                                        scanLeDevice(true, type);
                                    } else {
                                        tryTimes = 1;
                                        ifDialogShow = false;
                                        dismissProgressDialog();
                                        if (type == 1) {
                                            CommonDialog.openSingleDialog(mContext, getString(R.string.machine_not_found), getString(R.string.please_scan_again));
                                        } else {
                                            CommonDialog.openSingleDialog(mContext, getString(R.string.machine_not_found), getString(R.string.check_machine_number));
                                        }
                                    }
                                }
                            });
                        }

                    }
                }, 10000L);
            } catch (Exception e) {
                e.printStackTrace();
                Log.w(TAG, "Timer was canceled");
            }
            mScanning = true;
            if (mBluetoothLeService != null) {
                mBluetoothLeService.startScan(mScanCallback, mLeScanCallback);
                Log.i(TAG1, "run: 开始扫描");
                // The map must exist before the check scan starts, because that callback writes
                // into it immediately.
                checkMachineMap = new HashMap<>();
                mBluetoothLeService.startScan(mScanCallback4Check, mLeScanCallback4Check);
            }
        } else {
            mScanning = false;
            if (mBluetoothLeService != null) {
                mBluetoothLeService.stopScan(mScanCallback, mLeScanCallback);
            }
        }
        invalidateOptionsMenu();
    }


    private void startScan() {
        // Resetting this flag before each QR scan lets the timeout retry a new search.
        mProgressed = false;
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setCaptureActivity(AnyOrientationCaptureActivity.class);
        integrator.setPrompt(getString(R.string.qr_code_viewfinder));
        integrator.setOrientationLocked(false);
        integrator.setBeepEnabled(false);
        integrator.initiateScan();

    }


    protected void initScanCallback(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mScanCallback4AutoDetect = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    BluetoothDevice device = result.getDevice();
                    if (device != null) {
                        String sDeviceName = device.getName();
                        // Only 18-character names are considered. Names whose model field is
                        // "XXXXXXX", or whose model starts with "DS" or "BOX", are skipped.
                        if (sDeviceName != null && sDeviceName.length() == 18) {
                            String model = sDeviceName.substring(2, 9);
                            if (!model.toUpperCase().equals("XXXXXXX")) {
                                if (!"DS".equals(model.substring(0,2).toUpperCase())
                                &&!"BOX".equals(model.substring(0,3).toUpperCase())){
                                    // deviceCount only grows and is never reset here, so
                                    // bleCallback fires only for the first qualifying device.
                                    deviceCount += 1;
                                    Log.i(TAG, "onScanResult: deviceCount[0]=="+deviceCount+" "+sDeviceName);
                                    mBluetoothLeService.stopScan(mScanCallback4AutoDetect, mLeScanCallback4AutoDetect);
                                    if (deviceCount == 1) {
                                        bleCallback(device);
                                    }
                                    // The set holds distinct names, so num counts distinct devices
                                    // that share this model. That count always includes the
                                    // current one.
                                    srcSet.add(sDeviceName);
                                    if (!model.equals(AppConfig.SRC)) {
                                        int num = 0;
                                        for (String str : srcSet) {
                                            if (model.equals(str.substring(2, 9))) {
                                                num += 1;
                                            }
                                        }
                                        if (num >= 2) {
                                            deviceCount += 1;
                                            mBluetoothLeService.stopScan(mScanCallback4AutoDetect, mLeScanCallback4AutoDetect);
                                            if (deviceCount == 1) {
                                                bleCallback(device);
                                            }
                                        }
                                    } else {
                                        deviceCount += 1;
                                        mBluetoothLeService.stopScan(mScanCallback4AutoDetect, mLeScanCallback4AutoDetect);
                                        if (deviceCount == 1) {
                                            bleCallback(device);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            };

            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        BluetoothDevice device = null;
                        if(result.getDevice() !=null ){
                            device = result.getDevice();
                        }
                        // When AppDict.isPILIP() returns true, this callback ignores all results.
                        if(!AppDict.isPILIP() ){
                            if(device != null) {
                                if (mBluetoothLeService != null) {
                                    String sDeviceName = device.getName();
                                    if(sDeviceName!=null && sDeviceName.length()==18){
                                        Log.i("BTSCAN", "onScanResult: sDeviceName=="+sDeviceName);
                                    }
                                    // Branch order matters, since the first matching branch wins.
                                    // In an 18-character name, characters 15–17 hold the 3-digit
                                    // label, 9–14 hold the 6-digit serial and 2–8 hold the model
                                    // field.
                                    if (sDeviceName != null && sDeviceName.length() == 18
                                            && sDeviceName.substring(15, 18).equals(mDeviceName)) {
                                        // mDeviceName is widened from the short code to the full
                                        // advertised name of the matched device.
                                        mDeviceName = sDeviceName;
                                        Log.i(TAG, "onScanResult: 老设备");
                                        mBluetoothLeService.stopScan(mScanCallback, mLeScanCallback);
                                        deviceAddress = device.getAddress();
                                        mBluetoothLeService.connect(deviceAddress);
                                        mBluetoothLeService.stopScan(mScanCallback, mLeScanCallback);
                                        // The old code is consumed too, so a later scan for another
                                        // machine cannot match this one through it.
                                        mOldQrCode = "";
                                    } else if (sDeviceName != null && sDeviceName.length() == 18
                                            && sDeviceName.substring(15, 18).equals(newBTInputNum)) { //直接输入编号连接设备
                                        mDeviceName = sDeviceName;
                                        mBluetoothLeService.stopScan(mScanCallback, mLeScanCallback);
                                        deviceAddress = device.getAddress();
                                        Log.i("BTSCAN", "onScanResult: 输入labelID  "+deviceAddress);
                                        mBluetoothLeService.connect(deviceAddress);
                                        mBluetoothLeService.stopScan(mScanCallback, mLeScanCallback);
                                        // The typed number is cleared so that later scans cannot
                                        // match it again.
                                        newBTInputNum = "";
                                    } else if (sDeviceName != null && sDeviceName.length() == 18
                                            && !(sDeviceName.startsWith("Nn") && sDeviceName.substring(15, 18).matches("[0-9]{3}")) // a stacked pair's serial is matched below, with its pair label
                                            && sDeviceName.substring(9, 15).equals(mDeviceSNO)) {
                                        Log.i(TAG, "onScanResult: 扫描qrcode");
                                        mDeviceName = sDeviceName;
                                        mBluetoothLeService.stopScan(mScanCallback, mLeScanCallback);
                                        deviceAddress = device.getAddress();
                                        mBluetoothLeService.connect(deviceAddress);
                                        mBluetoothLeService.stopScan(mScanCallback, mLeScanCallback);
                                        // The serial and product code are cleared so a later
                                        // result with the same serial does not reconnect.
                                        mDeviceSNO = "";
                                        mProductCode = "";
                                    } else if (sDeviceName != null && sDeviceName.length() == 18
                                            && sDeviceName.substring(0, 2).equals("Nn")) { //new stack machine
                                        // A label that is not three digits, such as "xxx", is
                                        // skipped, so parseInt below never sees it.
                                        if (sDeviceName.substring(15, 18).matches("[0-9]{3}")) {
                                            String leftStackNum = sDeviceName.substring(15, 18);
                                            // The right half of a stacked pair is the left label
                                            // plus one, padded back to three digits: "007" gives
                                            // 8, then "008"; "099" gives "100".
                                            String rightStackNum = Integer.parseInt(sDeviceName.substring(15, 18)) + 1 + "";
                                            if (rightStackNum.length() == 1) {
                                                rightStackNum = "00" + rightStackNum;
                                            } else if (rightStackNum.length() == 2) {
                                                rightStackNum = "0" + rightStackNum;
                                            }
                                            // A serial match connects and marks the machine as
                                            // stacked. Otherwise either half of the pair may match
                                            // a typed label or an old 3-character code.
                                            if (sDeviceName.substring(9, 15).equals(mDeviceSNO)) {
                                                mDeviceName = sDeviceName;
                                                Log.i("robin", "onScanResult: 扫描stack machine，mDeviceSNO==" + mDeviceSNO);
                                                mBluetoothLeService.stopScan(mScanCallback, mLeScanCallback);
                                                deviceAddress = device.getAddress();
                                                mBluetoothLeService.connect(deviceAddress);
                                                mBluetoothLeService.stopScan(mScanCallback, mLeScanCallback);
                                                mDeviceSNO = "";
                                                isStack = true;
                                                // This builds the pair label, e.g. "007/#008".
                                                stackLable = leftStackNum + "/#" + rightStackNum;
                                            } else if (leftStackNum.equals(newBTInputNum) || rightStackNum.equals(newBTInputNum) || leftStackNum.equals(mOldQrCode) || rightStackNum.equals(mOldQrCode)) {
                                                mDeviceName = sDeviceName;
                                                mBluetoothLeService.stopScan(mScanCallback, mLeScanCallback);
                                                deviceAddress = device.getAddress();
                                                mBluetoothLeService.connect(deviceAddress);
                                                mBluetoothLeService.stopScan(mScanCallback, mLeScanCallback);
                                                newBTInputNum = "";
                                                mOldQrCode = "";
                                            }
                                        }
                                    } else if (sDeviceName != null && sDeviceName.length() == 18
                                            && sDeviceName.substring(15, 18).equals(mOldQrCode)) {
                                        mDeviceName = sDeviceName;
                                        Log.i(TAG, "onScanResult: 扫描labelID");
                                        mBluetoothLeService.stopScan(mScanCallback, mLeScanCallback);
                                        deviceAddress = device.getAddress();
                                        mBluetoothLeService.connect(deviceAddress);
                                        mBluetoothLeService.stopScan(mScanCallback, mLeScanCallback);
                                        mOldQrCode = "";
                                    } else if (sDeviceName != null && sDeviceName.length() == 18
                                            && sDeviceName.substring(9, 15).equals(mDeviceSNO)) {
                                        Log.i(TAG, "onScanResult: 扫描老的qrcode");
                                        mDeviceName = sDeviceName;
                                        mBluetoothLeService.stopScan(mScanCallback, mLeScanCallback);
                                        deviceAddress = device.getAddress();
                                        mBluetoothLeService.connect(deviceAddress);
                                        mBluetoothLeService.stopScan(mScanCallback, mLeScanCallback);
                                        mOldQrCode = "";
                                    }
                                }
                            }
                        }
                    }
                }
            };
            // Every advertisement is recorded, keyed by address, so repeated adverts from one
            // device keep only the latest entry.
            mScanCallback4Check = new ScanCallback() {// 验机的回调
                // 有蓝牙设备搜索到时会调用
                @Override
                public void onScanResult(int callbackType, ScanResult result) {

                    BluetoothDevice device = result.getDevice();
                    String bleName = device.getName();
                    String bleAddress = device.getAddress();

                    // TextUtils.isEmpty also covers a null name. Many devices advertise none.
                    if (!TextUtils.isEmpty(bleName)) {
                        // 默认判断bleName是否为空，为空不处理
                        String patternName = bleName.toUpperCase();
                        String patternString = getString(R.string.bt_name_matches);
                        if (patternName.matches(patternString)) {

                            // 注意此方法回调会非常频繁，只把数据加入到集合中
                            CheckMachine checkMachine = new CheckMachine();
                            checkMachine.setMachineName(bleName);
                            checkMachineMap.put(bleAddress, checkMachine);
                        }
                    }
                }

            };
        }
    }

    private void uploadCheckMachine() {
        StringBuffer problem_serial_number = new StringBuffer();
        StringBuffer problem_label_id = new StringBuffer();
        StringBuffer problem_src = new StringBuffer();
        StringBuffer problem_XXX = new StringBuffer();

        for (String key1 : checkMachineMap.keySet()) {
            CheckMachine checkMachine1 = checkMachineMap.get(key1);
            // A name must have at least 15 characters, or the substring calls throw. Characters
            // 2–8, 9–14 and 15 onward are compared as separate fields. A name matching either
            // placeholder, in any letter case, is reported under problem_not_setup.
            boolean isXXX = checkMachine1.getMachineName().substring(2, 9).equalsIgnoreCase("XXXXXXX") ||
                    checkMachine1.getMachineName().substring(15).equalsIgnoreCase("XXX");
            if (isXXX) {
                checkMachine1.setXXXCheck(1);
                problem_XXX.append(checkMachine1.getMachineName() + ",");
            } else {
                checkMachine1.setXXXCheck(0);
            }

            // The copy leaves out only the current key, so each machine is compared with every
            // other one. With a single entry, the copy is empty and none of the three checks below
            // set their flags.
            HashMap<String, CheckMachine> tempMap = new HashMap<>(checkMachineMap);
            tempMap.remove(key1);
            //校验序列号
            for (String key2 : tempMap.keySet()) {
                CheckMachine checkMachine2 = tempMap.get(key2);
                // Characters 9–14 must be unique. The first other machine with the same six
                // characters sets the flag to 1 and stops the loop, so each name is listed at most
                // once.
                boolean isDuplicate = checkMachine1.getMachineName().substring(9, 15)
                        .equals(checkMachine2.getMachineName().substring(9, 15));
                if (isDuplicate) {
                    checkMachine1.setSerialNumberCheck(1);
                    problem_serial_number.append(checkMachine1.getMachineName() + ",");
                    break;
                } else {
                    checkMachine1.setSerialNumberCheck(0);
                }
            }

            //校验labelId
            for (String key2 : tempMap.keySet()) {
                CheckMachine checkMachine2 = tempMap.get(key2);
                // A "XXX" tail is never counted as a duplicate label, because it is already
                // reported as not set up.
                boolean isDuplicate = !checkMachine1.getMachineName().substring(15).equalsIgnoreCase("XXX")
                        && checkMachine1.getMachineName().substring(15)
                        .equals(checkMachine2.getMachineName().substring(15));
                if (isDuplicate) {
                    checkMachine1.setLabelIdCheck(1);
                    problem_label_id.append(checkMachine1.getMachineName() + ",");
                    break;
                } else {
                    checkMachine1.setLabelIdCheck(0);
                }
            }

            //校验src
            for (String key2 : tempMap.keySet()) {
                CheckMachine checkMachine2 = tempMap.get(key2);
                // This check passes when either name holds the placeholder or both share
                // characters 2–8. The first mismatch sets 0, lists the name and stops the loop.
                // Passes before that only set 1 again.
                boolean isQualified = checkMachine1.getMachineName().substring(2, 9)
                        .equalsIgnoreCase("XXXXXXX") || checkMachine2.getMachineName().substring(2, 9)
                        .equalsIgnoreCase("XXXXXXX") || checkMachine1.getMachineName().substring(2, 9)
                        .equals(checkMachine2.getMachineName().substring(2, 9));
                if (isQualified) {
                    checkMachine1.setSrcCheck(1);
                } else {
                    checkMachine1.setSrcCheck(0);
                    problem_src.append(checkMachine1.getMachineName() + ",");
                    break;
                }
            }
        }
        // Each list is built as "a,b," and loses its final comma here, so "A1,B2," becomes
        // "A1,B2". An empty list stays empty.
        if (problem_label_id.toString().endsWith(",")) {
            problem_label_id.delete(problem_label_id.length() - 1, problem_label_id.length());
        }
        if (problem_serial_number.toString().endsWith(",")) {
            problem_serial_number.delete(problem_serial_number.length() - 1, problem_serial_number.length());
        }
        if (problem_src.toString().endsWith(",")) {
            problem_src.delete(problem_src.length() - 1, problem_src.length());
        }
        if (problem_XXX.toString().endsWith(",")) {
            problem_XXX.delete(problem_XXX.length() - 1, problem_XXX.length());
        }

        Log.w(TAG1, "check: problem_label_id==" + problem_label_id);
        Log.w(TAG1, "check: problem_serial_number==" + problem_serial_number);
        Log.w(TAG1, "check: problem_src==" + problem_src);
        Log.w(TAG1, "check: problem_XXX==" + problem_XXX);

        Map<String, String> map = new HashMap<>();
        map.put("location_id", AppConfig.LOCATION_ID);
        map.put("problem_serial_number", problem_serial_number.toString());
        map.put("problem_machine_number", problem_label_id.toString());
        map.put("problem_src", problem_src.toString());
        map.put("problem_not_setup", problem_XXX.toString());

        // The upload is sent only when at least one list is non-empty. Its result is ignored on
        // both success and failure.
        if (!TextUtils.isEmpty(problem_serial_number.toString()) ||
                !TextUtils.isEmpty(problem_label_id.toString()) ||
                !TextUtils.isEmpty(problem_src.toString()) ||
                !TextUtils.isEmpty(problem_XXX.toString())) {
            WbApiModule.uploadCheckMachine(new retrofit2.Callback<NormalResponse>() {
                @Override
                public void onResponse(Call<NormalResponse> call, Response<NormalResponse> response) {
                }

                @Override
                public void onFailure(Call<NormalResponse> call, Throwable t) {

                }
            }, map);
        }
    }

    private void openProgressDialogGetToken(String message) {
        // Resetting status to 0 makes the tick thread in getToken count a full five seconds again.
        status = 0;
        if (!pdialog.isShowing()) {
            // The show call is guarded because a dialog shown for a window that is gone can throw.
            // The failure is only logged.
            try {
                pdialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void openProgressDialog(String msg) {
        if (!progressDialog.isShowing()) {
            progressDialog.setMessage(msg);
            progressDialog.show();
        }
    }

    private void getToken(final int fromWhere) {
        openProgressDialogGetToken(getString(R.string.getting_token));
        new Thread() {
            @Override
            public void run() {
                super.run();
                // This thread counts status from 0 to 5, one step per second. For each step it
                // posts 0x111, so the progress dialog is updated on the handler's thread, not this
                // one.
                while (status < 5) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    status += 1;
                    progressHandler.sendEmptyMessage(0x111);

                }
            }
        }.start();

        tokenApiCalled = true;
        // Only calls with origin GET_TOKEN_ON_CREATE turn the progress bar on, and only when
        // neither progress indicator is already visible.
        if (fromWhere == GET_TOKEN_ON_CREATE && !progressDialog.isShowing() && !progressBar.isShown()) {
            progressBarOn();
        }
        // The origin code is kept in tokenRequestOrigin. Both token requests are sent for the same
        // mainId.
        tokenRequestOrigin = fromWhere;
        Log.e("robin", "2onItemClick:mainId:为 " + mainId);
        WbApiModule.getToken(tokenCallback, mainId);
        WbApiModule.getTokenold(tokenCallbackold, mainId);
    }

    private void verifyToken() {
        tokenApiCalled = true;
        if (!progressDialog.isShowing() && !progressBar.isShown()) {
            progressBarOn();
        }
        WbApiModule.verifyToken(verifyTokenCallback);
    }

    /**
     * This is synchronized so that merges from concurrent callbacks do not interleave. Duplicates
     * are judged by DataBean.equals.
     */
    private synchronized void addInvite(List<CheckInviteResponse.DataBean> beans) {
        for (CheckInviteResponse.DataBean bean : beans) {
            if (!this.beans.contains(bean)) {
                this.beans.add(bean);
            }
        }
    }

    /**
     * 显示接受邀请的Dialog
     */
    private void showInvitationDialog() {
        Log.i(TAG, "showInvitationDialog: 当前inviteTimes==" + inviteTimes);
        // Only the invitation at index inviteTimes is shown. When inviteTimes is past the end of
        // the list, nothing happens.
        if (inviteTimes <= beans.size() - 1) {
            String main_email = beans.get(inviteTimes).getMain_email();
            String applyid = beans.get(inviteTimes).getApply_id();
            View inflate = LayoutInflater.from(this).inflate(R.layout.layout_del, null);
            TextView text_content = inflate.findViewById(R.id.text_content);
            TextView text_title = inflate.findViewById(R.id.text_title);
            TextView tv_Del = inflate.findViewById(R.id.tv_Del);
            TextView tv_can = inflate.findViewById(R.id.tv_can);
            text_content.setText(getString(R.string.invitation_from) + main_email + getString(R.string.if_accept));
            tv_Del.setText(getString(R.string.declined));
            tv_can.setText(getString(R.string.accept));

            tv_Del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both buttons set isShowDialog back to true before the request, so the next
                    // invitation can open a dialog. "1" accepts and "0" declines.
                    commDialog.dismiss();
                    isShowDialog = true;
                    progressBarOn();
                    WbApiModule.sendInviteOperation(sendInviteOperationCallback, applyid, "0");
                }
            });
            tv_can.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    commDialog.dismiss();
                    isShowDialog = true;
                    progressBarOn();
                    WbApiModule.sendInviteOperation(sendInviteOperationCallback, applyid, "1");
                }
            });
            // While one invitation dialog is open, later calls build views but show nothing. The
            // dialog cannot be cancelled, so the user must choose one of the two buttons.
            if (isShowDialog) {
                commDialog = new AlertDialog.Builder(this)
                        .setView(inflate)
                        .create();
                commDialog.setCancelable(false);
                commDialog.setTitle(getString(R.string.account_invitation_title));
                isShowDialog = false;
                commDialog.show();
            }
        }
    }

    /**
     * 初始化首页按钮
     *
     * @param scanType
     */
    private void initScanType(String scanType) {
        // scanType must be a decimal integer, or this throws NumberFormatException. Types 2 and 3
        // show both buttons. Every other type shows only the manual-input button.
        int type = Integer.valueOf(scanType);
        switch (type) {
            case 2:
            case 3:
                secondaryBtn.setVisibility(View.VISIBLE);
                primaryBtn.setVisibility(View.VISIBLE);
                primaryBtn.setOnClickListener(manualInputBtnListener);
                secondaryBtn.setOnClickListener(scanQrBtnListener);
                break;
            default:
                primaryBtn.setVisibility(View.VISIBLE);
                primaryBtn.setOnClickListener(manualInputBtnListener);
                secondaryBtn.setVisibility(View.GONE);
                break;
        }
    }

    private void toggleBottomSheet(final boolean expand) {
        // Opening needs initPriceDialog to have run first, because priceDialog is not checked for
        // null on this path. Any open progress dialog is closed first so it does not stay over the
        // sheet.
        if (expand == BOTTOM_SHEET_OPEN) {
            dismissProgressDialog();
            if (supportVendingMachine) {
                ivTopBac.setBackground(getResources().getDrawable(R.drawable.ic_pop_bg_vending_machine));
            } else {
                ivTopBac.setBackground(getResources().getDrawable(R.drawable.ic_pop_bg));
            }
            priceDialog.show();
        } else {
            if (priceDialog != null && priceDialog.isShowing()) {
                priceDialog.dismiss();
            }
        }
    }

    private void initPriceDialog() {
        View dialogview = LayoutInflater.from(mContext).inflate(R.layout.bottomsheet_main, null);
        bottomSheetMoney = dialogview.findViewById(R.id.bottomsheet_money);
        bottomSheetLabelId = dialogview.findViewById(R.id.bottomsheet_labelid);
        bottomSheetInst = dialogview.findViewById(R.id.text_bottomsheet_inst);
        bottomSheetToStart = dialogview.findViewById(R.id.text_bottomsheet_tostart);
        ivTopBac = dialogview.findViewById(R.id.iv_top_bac);
        Button btnCancel = (Button) dialogview.findViewById(R.id.btn_bottomsheet_cancel);
        btnCancel.setOnClickListener(bottomSheetCancelListener);
        Button btnOK = (Button) dialogview.findViewById(R.id.btn_bottomsheet_ok);
        btnOK.setOnClickListener(bottomSheetOkListener);

        // The dialog is not cancelable, so only the cancel and OK buttons close it. It is anchored
        // to the bottom, uses the full screen width and is 400dp high.
        priceDialog = new Dialog(mContext, R.style.dialog2);
        priceDialog.setCancelable(false);

        priceDialog.setContentView(dialogview);
        Window window = priceDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = window.getAttributes();
        DisplayMetrics dm = new DisplayMetrics();
        //获取屏幕宽、高用
        window.getWindowManager().getDefaultDisplay().getMetrics(dm);
        params.width = dm.widthPixels;
        params.height = (int) Utils.dp2px(400, this);
        priceDialog.getWindow().setAttributes(params);
    }


    private void openInputVendor() {
        mProgressed = false;
        dismissProgressDialog();
        // The device name and label are cleared so that a value from an earlier attempt is not
        // reused when this entry is empty.
        mDeviceName = "";
        inputLabelId = "";
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(getString(R.string.washbaord_input_label_title));
        builder.setMessage(getString(R.string.washbaord_input_label_msg));
        final View inputVendorIdIView = getLayoutInflater().inflate(R.layout.item_input_vendorid, null);
        builder.setView(inputVendorIdIView);
        builder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancelling also drops the Bluetooth link, so no connection stays open without a
                // machine number.
                dialog.cancel();
                mBluetoothLeService.disconnect();
            }
        });
        builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String newNum = ((EditText) inputVendorIdIView.findViewById(R.id.item_input_vendorid)).getText().toString();
                if (newNum.length() != 3 && newNum.length() > 0) {
                    int i = 0;
                    while (i <= 3 - newNum.length()) {
                        newNum = "0" + newNum;
                        i++;
                    }
                }
                inputLabelId = newNum;
                newBTInputNum = newNum;
                pulseEnterMachineLabelId = newNum;
                // An empty entry leaves mDeviceName empty. That shows the invalid-number dialog,
                // and closing it opens this input dialog again.
                if (!"".equals(newNum)) {
                    mDeviceName = newNum;
                }
                if (!"".equals(mDeviceName)) {
                    if (isNetworkAvailable()) {
                        getToken(GET_TOKEN_ON_INPUT);
                    } else {
                        // Without a network, OFFLINE "0" stops here with an error. Any other value
                        // falls back to a Bluetooth scan.
                        if ("0".equals(AppConfig.OFFLINE)) {
                            CommonDialog.openSingleDialog(mContext, getString(R.string.err_title_server_new), getString(R.string.err_refill_msg));
                        } else {
                            openProgressDialog(getString(R.string.washboard_process_popup));
                            scanLeDevice(true, 2);
                        }
                    }
                } else {
                    CommonDialog.openSingleDialog(mContext, getString(R.string.machine_number_invalid), getString(R.string.enter_found_number), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            openInputVendor();
                        }
                    });
                }

                ((InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0,
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
    }

    /**
     * This does the same reset as disconnectBt but skips saving the token and the guide overlay.
     */
    public void disconnectBtUN() {
        dismissProgressDialog();
        progressBarOff();
        progressBarOff1();
        // The drawer is unlocked only when a top-off was in progress, and the flag is cleared so
        // this happens once.
        if (bTopOffOking) {
            bTopOffOking = false;
            if (drawer != null) {
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }
        toggleBottomSheet(BOTTOM_SHEET_CLOSE);
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
        }
        // Clearing these flags lets the next machine session start from the beginning.
        currentProcess = MACHINE_IDLE;
        mProgressed = false;
        isStack = false;
        ifDialogShow = false;
    }

    @Override
    public void disconnectBt() {

        // The token is saved unless ifsave was cleared. It is set back to true below, so a cleared
        // flag skips the save only for this one disconnect.
        if (ifsave) {
            saveGtToken();
        }
        Log.e(TAG, "disconnectBt: 断开蓝牙");
        // The guide appears only when there are four or more cycles. The two arrows are hidden
        // while it covers the screen and shown again when it is removed.
        if (cycleList.size() >= 4) {
            NewbieGuide.with(mActivity)
                    .setLabel("guide1")
                    .addGuidePage(GuidePage.newInstance()
                            .setLayoutRes(R.layout.guide_cycle, R.id.guide_adddounds_got)
                            .setEverywhereCancelable(false)
                    ).setOnGuideChangedListener(new OnGuideChangedListener() {
                @Override
                public void onShowed(Controller controller) {
                    cycle_click_right.setVisibility(View.GONE);
                    cycle_click_left.setVisibility(View.GONE);
                }

                @Override
                public void onRemoved(Controller controller) {
                    cycle_click_right.setVisibility(View.VISIBLE);
                    cycle_click_left.setVisibility(View.VISIBLE);
                }
            }).show();
        }
        ifsave = true;
        dismissProgressDialog();
        progressBarOff();
        progressBarOff1();
        if (bTopOffOking) {
            bTopOffOking = false;
            if (drawer != null) {
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }
        toggleBottomSheet(BOTTOM_SHEET_CLOSE);
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
        }
        currentProcess = MACHINE_IDLE;
        mProgressed = false;
        isStack = false;
        ifDialogShow = false;
    }

    private void dismissProgressDialogGetToken() {
        if (pdialog != null && pdialog.isShowing()) {
            pdialog.dismiss();
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void dismissBottomDialog() {
        if (topOffDialog != null && topOffDialog.isShowing()) {
            topOffDialog.dismiss();
        }
    }

    private void openConfirmCycleDialog(byte[] data) {
        LogToFile.w(TAG, "openConfirmCycleDialogOld");

        RelativeLayout v;
        Window window;
        v = (RelativeLayout) LayoutInflater.from(mContext)
                .inflate(R.layout.bottomsheet_cycle_old, null);
        cycleDialogOld = new Dialog(mContext, R.style.dialog);
        window = cycleDialogOld.getWindow();

        // The sheet cannot be dismissed by back or outside touch; only its two buttons close it.
        cycleDialogOld.setCancelable(false);

        cycleDialogOld.show();
        cycleDialogOld.getWindow().setContentView(v);
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = cycleDialogOld.getWindow().getAttributes();

        DisplayMetrics inDisplayMetrics = new DisplayMetrics();
        Display inDisplay = window.getWindowManager().getDefaultDisplay();
        inDisplay.getMetrics(inDisplayMetrics);
        int width = inDisplayMetrics.widthPixels;
        int height = inDisplayMetrics.heightPixels;
        lp.width = width;
        // The sheet spans the full screen width and half its height.
        lp.height = height / 2;
        cycleDialogOld.getWindow().setAttributes(lp);

        Button btn_cancel = (Button) v.findViewById(R.id.btn_bottomsheetcycle_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel clears the timeout and stack flags before disconnecting.
                isTimeOut = false;
                isStack = false;
                disconnectBt();
                cycleDialogOld.dismiss();
            }
        });

        Button btn_ok = (Button) v.findViewById(R.id.btn_bottomsheetcycle_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String s = "";
                // The id from mainId is preferred; AppConfig.USER_ID is used only when mainId is
                // null or empty.
                if (TextUtils.isEmpty(mainId)) {
                    s = AppConfig.USER_ID;
                } else {
                    s = mainId;
                }
                // Left-pads the id with zeros to 12 characters, e.g. "1234" becomes
                // "000000001234", which is six bytes as hex.
                while (s.length() < 12) {
                    s = "0" + s;
                }
                Log.e(TAG, "3发送GA" + s);
                ByteUtils.hexStringToByteArray(s);
                if (supportNB) {
                    if (mBluetoothLeService.sendData(sendVI(), "VI")) {
                        // Step 1 is recorded only after VI was handed to the service. If the send
                        // fails, the start-fail dialog is shown and the link is dropped.
                        currentProcess = CHECK_VENDOR_ID;
                        progressBarOff();
                    } else {
                        ui_dialog_start_fail();
                        disconnectBt();
                    }
                } else {
                    if (mBluetoothLeService.sendData(sendVI(), "VI")) {
                        currentProcess = CHECK_VENDOR_ID;
                        progressBarOff();
                    } else {
                        ui_dialog_start_fail();
                        disconnectBt();
                    }
                }
                cycleDialogOld.dismiss();
            }
        });
    }


    private boolean calculateBalance(String acntBalance) {
        ConfigManager.saveAcntBalance(acntBalance);
        // Any parse failure, including a null or non-numeric pulseMoney or balance string, lands
        // in the catch and returns false. Nothing is saved or shown in that case.
        try {
            int cost;
            // The cost comes from the first matching source: the new top-off total, then pulse
            // pricing (pulseMoney × pulses) when machineType equals pulsesCode, then the two-byte
            // vend price.
            if (isSupportNewTopOff) {
                Log.e(TAG, "calculateBalance: isSupportNewTopOff");
                cost = singleTopOffTotalMoney;
            } else if (Arrays.equals(pulsesCode, machineType)) {
                Log.e(TAG, "calculateBalance: plusmoney");
                cost = Integer.parseInt(pulseMoney) * pulses;
            } else {
                Log.e(TAG, "calculateBalance: 333");
                cost = Utils.twoBytesToInt(mVendPrice);
            }
            // Every cost passes through getShowPrice before it is subtracted, so both balances are
            // reduced by the converted amount.
            cost = getShowPrice(cost);
            Log.e(TAG, "calculateBalance: 获取的签数为 " + cost);
            Log.e(TAG, "creditBal: 获取的签数为 " + AppConfig.CREDIT_BALANCE);
            Log.e(TAG, "bonusBal: 获取的001： " + AppConfig.BONUS_BALANCE);
            int creditBal = Integer.parseInt(AppConfig.CREDIT_BALANCE);
            int bonusBalTemp = Integer.parseInt(AppConfig.BONUS_BALANCE);
            // Bonus is spent first. With bonus 300 and cost 500, bonusBal becomes -200, so credit
            // drops by 200 and bonus is set to 0. Credit is not clamped here and may go below
            // zero.
            int bonusBal = bonusBalTemp - cost;
            // Any cost beyond the bonus balance is taken from the credit balance.
            if (bonusBal < 0) {
                creditBal += bonusBal;
                bonusBal = 0;
            }
            ConfigManager.saveCreditBalance(String.valueOf(creditBal));
            ConfigManager.saveBonusBalance(String.valueOf(bonusBal));
            Log.e(TAG, "bonusBal: 获取的002： " + AppConfig.BONUS_BALANCE);
            Log.e(TAG, "creditBal: 获取的002： " + AppConfig.CREDIT_BALANCE);

            creditBalance.setText(Utils.formatMoney(AppConfig.CREDIT_BALANCE));

            home_add_founds.setVisibility(View.VISIBLE);

            Log.w("----calculateBalance", "AppConfig.BONUS_BALANCE=====" + AppConfig.BONUS_BALANCE);

            // The bonus row is hidden only when the stored bonus is exactly the string "0". With
            // it, refill_rel stops taking clicks.
            if ("0".equals(AppConfig.BONUS_BALANCE)) {
                bonusBalContainer.setVisibility(View.GONE);
                bonusBalace.setVisibility(View.GONE);
                refill_rel.setClickable(false);
            } else {
                bonusBalContainer.setVisibility(View.VISIBLE);
                bonusBalace.setVisibility(View.VISIBLE);
                bonusBalace.setText("+ " + Utils.formatMoney(AppConfig.BONUS_BALANCE) + " Bonus");
                refill_rel.setClickable(true);
            }

            return true;
        } catch (Exception e) {

            return false;
        }
    }

    private boolean hasCardBalance() {
        // Returns false only when CARD_NO is exactly the empty string.
        return !"".equals(AppConfig.CARD_NO);
    }

    private void refreshBlance() {
        // tokenApiCalled suppresses both paths. A non-empty token list is verified; otherwise a
        // new token is requested.
        if (!"".equals(AppConfig.TOKEN_LIST)) {
            if (!tokenApiCalled) {
                verifyToken();
            }
        } else {
            if (!tokenApiCalled) {
                getToken(GET_TOKEN_ON_CREATE);
            }
        }
    }

    private boolean validateBalance() {

        // Check account balance.
        if (AppConfig.ACNT_BALANCE != null) {
            try {
                double acct = Double.parseDouble(AppConfig.ACNT_BALANCE);
                Log.i(TAG, "validateBalance: acct==" + acct);
                // Only a strictly positive balance passes. Zero fails without a toast, while null
                // or unparsable text fails with one.
                return acct > 0 ? true : false;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "Get your balance failed, please login again", Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            Toast.makeText(this, "Get your balance failed, please login again", Toast.LENGTH_SHORT).show();
            return false;
        }
    }


    private void setReferredMark() {
        // Prepare.
        progressBarOn();

        // Call post.
        WbApiModule.setReferredMark(new retrofit2.Callback<ResponseBody>() {

            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                progressBarOff();

                // Get response.
                JSONObject jsonObj = new JSONObject();
                // If the body cannot be read or parsed, jsonObj stays empty, status becomes "" and
                // nothing further happens.
                try {
                    if (response.code() == 200) {
                        jsonObj = new JSONObject(response.body().string());
                    } else {
                        jsonObj = new JSONObject(response.errorBody().string());
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }

                // Get status.
                String status = jsonObj.optString("success");

                // Only the literal string "true" counts as success. The referred flag is saved
                // before the balance refresh.
                if ("true".equals(status)) {
                    ConfigManager.saveReferred("1", "1");
                    refreshBlance();
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                progressBarOff();
            }
        });
    }

    private void showGetBonusDialog() {
        final VerificationCodeView et = new VerificationCodeView(this);
        // The code view takes exactly four input cells.
        et.setEtNumber(4);
        new AlertDialog.Builder(this).setTitle(getString(R.string.enter_ver_code_received)).setView(et).
                setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        final String verCode = et.getInputContent();
                        // An empty code shows a notice, and dismissing it reopens this same
                        // dialog.
                        if (TextUtils.isEmpty(verCode)) {
                            CommonDialog.openSingleDialog(mContext, "", getString(R.string.enter_ver_code), new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    dialog.dismiss();
                                    showGetBonusDialog();
                                }
                            });
                            return;
                        }

                        // Get bonus.
                        progressBarOn();
                        WbApiModule.updateUserBonus(new retrofit2.Callback<ResponseBody>() {

                            @Override
                            public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                                progressBarOff();
                                try {
                                    if (response.code() == 200) {
                                        // The bonus flag is saved as soon as the status is 200,
                                        // before the body is read, so a later parse error still
                                        // leaves it set.
                                        ConfigManager.saveIsGetBonus("1");

                                        String jsonString = response.body().string();
                                        JSONObject jsonObj = new JSONObject(jsonString);

                                        // Get message.
                                        String message = jsonObj.optString("message");

                                        CommonDialog.openSingleDialog(mContext, "", message, new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                refreshBlance();
                                            }
                                        });
                                    } else {
                                        ConfigManager.saveIsGetBonus("0");

                                        String jsonString = response.errorBody().string();
                                        JSONObject jsonObj = new JSONObject(jsonString);

                                        // Get message.
                                        String message = jsonObj.optString("message");

                                        // Get error type.
                                        String errorType = jsonObj.optString("error_type");

                                        // Only error_type "1" reopens the code dialog for another
                                        // try. Other errors end silently.
                                        if ("1".equals(errorType)) {
                                            CommonDialog.openSingleDialog(mContext, "", message, new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    dialog.dismiss();
                                                    showGetBonusDialog();
                                                }
                                            });
                                        }
                                    }
                                } catch (JSONException | IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                                CommonDialog.openSingleDialog(mContext, getString(R.string.err_title_server_new), getString(R.string.err_msg_try_again_new));
                            }
                        }, verCode, RegistrationActivity.REG_PHONE);

                        // This runs right after the request is queued, not after its response.
                        // Cancel resets the flag the same way.
                        RegistrationActivity.RECEIVE_CODE = false;
                    }
                })
                .setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        RegistrationActivity.RECEIVE_CODE = false;
                    }
                }).setCancelable(false).show();
    }

    private void getReferring() {
        // Prepare.
        progressBarOn();

        // Get referring.
        WbApiModule.getReferring(new retrofit2.Callback<ResponseBody>() {

            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                progressBarOff();
                JSONObject jsonObj;
                try {
                    // Get response.
                    if (response.code() == 200) {
                        jsonObj = new JSONObject(response.body().string());
                    } else {
                        jsonObj = new JSONObject(response.errorBody().string());
                    }

                    // Get status.
                    String status = jsonObj.optString("success");

                    // The confirmation popup appears only on success. Its OK button claims the
                    // amount through getAmountReferred.
                    if ("true".equals(status)) {
                        String value = jsonObj.optString("amount");
                        // The server sends the amount in cents as digits. The last two digits
                        // become the fraction, so "1250" becomes "12.50". The value must have at
                        // least two characters, or substring throws.
                        final String amount = value.substring(0, value.length() - 2) + "." + value.substring(value.length() - 2);
                        // In French the currency sign follows the amount; in other languages it
                        // comes first and a trailing " ." is added.
                        final String popupMsg = AppConfig.CURRENT_LANGUAGE.equals("fr") ?
                                getString(R.string.main_activity_24) + amount + getString(R.string.currency_sign) : getString(R.string.main_activity_24) + getString(R.string.currency_sign) + amount + " .";
                        // Show confirmation popup.
                        CommonDialog.openDoubleDialog(mContext, getString(R.string.dialog_ok), "", getString(R.string.main_activity_23), popupMsg, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                getAmountReferred();
                            }
                        }, null, null);
                    }

                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                progressBarOff();
            }
        });
    }

    private void getAmountReferred() {
        // Prepare.
        progressBarOn();

        // Get amount.
        WbApiModule.updateReferring(new retrofit2.Callback<ResponseBody>() {

            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                progressBarOff();

                // Get response.
                JSONObject jsonObj = new JSONObject();
                try {
                    if (response.code() == 200) {
                        jsonObj = new JSONObject(response.body().string());
                    } else {
                        jsonObj = new JSONObject(response.errorBody().string());
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }

                // Get status.
                String status = jsonObj.optString("success");

                // The balance is refreshed only on success. A non-200 reply with a parsable body
                // is handled the same way as any other body.
                if ("true".equals(status)) {
                    refreshBlance();
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                progressBarOff();
                CommonDialog.openSingleDialog(mContext, getString(R.string.err_title_server_new), getString(R.string.err_msg_try_again_new));
            }
        });
    }

    @Override
    public BluetoothLeService getBluetoothLeService() {
        return mBluetoothLeService;
    }

    private void startScanSrc() {
        // Each scan starts with a zero count and an empty set, so results from an earlier scan do
        // not count.
        deviceCount = 0;
        srcSet = new HashSet<>();
        mBluetoothLeService.startScan(mScanCallback4AutoDetect, mLeScanCallback4AutoDetect);
        // The receiver is registered only when it exists.
        if (mBluetoothReceiver != null) {
            registerReceiver(mBluetoothReceiver, makeBluetoothIntentFilter());
        }

        try {
            mTimer = new Timer();
            // Stop scanning after 5 seconds; fall back to the default location if no device was found.
            mTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // The timer fires on its own thread after 5000 ms, and the
                                    // service may already be gone by then.
                                    if (mBluetoothLeService != null) {
                                        mBluetoothLeService.stopScan(mScanCallback4AutoDetect, mLeScanCallback4AutoDetect);
                                    }
                                    // If a device was seen during the scan, nothing is done here.
                                    if (!deviceFound) {
                                        // The location request is posted to the UI thread because
                                        // this code runs on the timer thread.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.i(TAG, "run: 超时扫描，用默认src去getlocation");
                                                WbApiModule.getLocation(locationCallback);
                                            }
                                        });
                                    }

                                }
                            }
                    , 5000);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "Timer was canceled");
        }
    }

    private void openTopOffDialog() {
        // Marks the top-off flow as active; only the cancel button clears it again.
        isTimeOut = true;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        topOffShowTimes++;
        LogToFile.w(TAG, "openTopOffDialog");
        // The converted price replaces the field, so each later call converts the already
        // converted value again.
        topOffMoneyNeeded = getShowPrice(topOffMoneyNeeded);
        String money = Utils.formatMoney(String.valueOf(topOffMoneyNeeded));
        RelativeLayout v;
        v = (RelativeLayout) LayoutInflater.from(mContext)
                .inflate(R.layout.bottomsheet_topoff, null);
        TextView inst = (TextView) v.findViewById(R.id.tv_inst);
        TextView topoff_message = (TextView) v.findViewById(R.id.bottomsheet_topoff_add);
        TextView bottomsheet_tostart = (TextView) v.findViewById(R.id.text_bottomsheet_tostart);
        TextView bottomsheet_topoff_time = (TextView) v.findViewById(R.id.bottomsheet_topoff_time);
        TextView bottomsheet_topoff_money = (TextView) v.findViewById(R.id.bottomsheet_topoff_money);


        // The first showing uses one instruction text; every later showing in this activity uses
        // another, because topOffShowTimes is never reset here.
        if (topOffShowTimes == 1) {
            inst.setText(getString(R.string.bottomsheet_topoff_1));
        } else {
            inst.setText(getString(R.string.bottomsheet_topoff_4));
        }
        // A topOffTime of "0" means no fixed number of minutes. French shows a full sentence
        // instead of the time fields, and other languages show "extra".
        if ("0".equals(topOffTime)) {
            if (AppConfig.CURRENT_LANGUAGE.equals("fr")) {
                bottomsheet_topoff_time.setVisibility(View.GONE);
                bottomsheet_tostart.setVisibility(View.GONE);
                topoff_message.setText("Ajoutez les minutes supplémentaires pour " + money);
                SpannableStringBuilder builder = new SpannableStringBuilder("Ajoutez les minutes supplémentaires pour " + money);
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.col04));
                // Highlight the amount that follows the 41-character prefix.
                builder.setSpan(colorSpan, 41, 41 + money.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                topoff_message.setText(builder);
            } else {
                bottomsheet_topoff_time.setText("extra");
            }
        } else {
            bottomsheet_topoff_time.setText(topOffTime);
        }
        Log.e(TAG, "openTopOffDialog: " + money);
        bottomsheet_topoff_money.setText("" + money);
        topOffDialog = new Dialog(mContext, R.style.dialog2);
        Window window = topOffDialog.getWindow();
        topOffDialog.setCancelable(false);

        topOffDialog.show();
        topOffDialog.getWindow().setContentView(v);
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = topOffDialog.getWindow().getAttributes();

        DisplayMetrics inDisplayMetrics = new DisplayMetrics();
        Display inDisplay = window.getWindowManager().getDefaultDisplay();
        inDisplay.getMetrics(inDisplayMetrics);
        int width = inDisplayMetrics.widthPixels;
        int height = inDisplayMetrics.heightPixels;
        lp.width = width;
        // Full screen width, but a fixed height of 400 dp regardless of screen size.
        lp.height = (int) Utils.dp2px(400, this);
        topOffDialog.getWindow().setAttributes(lp);

        final Button btn_cancel = (Button) v.findViewById(R.id.btn_bottomsheet_cancel);
        btn_cancel.setEnabled(false);
        // Enable the button only after a short delay.
        final Handler handler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                btn_cancel.setEnabled(true);
            }
        };

        // Both sheet buttons stay disabled for 2000 ms after the sheet appears.
        handler.postDelayed(r, 2000);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel resets every top-off and super-cycle flag before disconnecting, so no
                // pending top-off state carries into the next connection.
                isTimeOut = false;
                isStack = false;
                canDoTopOff = false;
                canDoSuperCycle = false;
                bTopOffOking = true;
                topOffDialog.dismiss();
                disconnectBt();
            }
        });


        final Button btn_ok = (Button) v.findViewById(R.id.btn_bottomsheet_ok);
        btn_ok.setEnabled(false);
        // Enable the button only after a short delay.
        final Handler handler1 = new Handler();
        final Runnable r1 = new Runnable() {
            public void run() {
                btn_ok.setEnabled(true);
            }
        };

        handler1.postDelayed(r1, 2000);
        // Cleared on every opening. Cancel sets it back to true, and OK does so only when a drawer
        // exists.
        bTopOffOking = false;
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getToken(GET_TOKEN_ON_TOP_OFF);
                topOffDialog.dismiss();

                // The drawer is locked closed only when it exists.
                if (drawer != null) {
                    bTopOffOking = true;
                    drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }
            }
        });
    }

    /**
     * Opens a non-cancelable bottom sheet, half the screen high, where the user picks a pulse
     * count. Each open restarts the count at 1.
     */
    public void openPulseDialog(Context context, String deviceName){
        pulses = 1;
        final RelativeLayout layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.bottomsheet_pulses, null);
        final TextView pulse_money =  layout.findViewById(R.id.bottomsheet_pulse_money);
        TextView pulse_labelid =  layout.findViewById(R.id.bottomsheet_pulse_labelid);
        Log.w(TAG, "deviceName==" + deviceName );
        if(TextUtils.isEmpty(pulseEnterMachineLabelId)){
            // Only fills the label when it is still empty, using the last three characters of the
            // device name. Names of three characters or fewer are used whole.
            pulseEnterMachineLabelId = deviceName.length() > 3 ? deviceName.substring(deviceName.length() - 3) : deviceName;
        }
        // A stacked machine shows stackLable instead of the device-derived label.
        if(!isStack){
            pulse_labelid.setText(getString(R.string.bottomsheet_machineid, pulseEnterMachineLabelId));
        }else {
            pulse_labelid.setText(getString(R.string.bottomsheet_machineid, stackLable));
        }
        pulse_money.setText(Utils.formatMoney(pulseMoney));
        pulsesDialog = new Dialog(context, R.style.dialog);
        Window mWindow = pulsesDialog.getWindow();
        pulsesDialog.setCancelable(false);
        pulsesDialog.show();
        pulsesDialog.getWindow().setContentView(layout);
        mWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = pulsesDialog.getWindow().getAttributes();
        DisplayMetrics metrics = new DisplayMetrics();
        mWindow.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        params.width = width;
        params.height = height / 2;
        pulsesDialog.getWindow().setAttributes(params);
        ImageView btn_add = layout.findViewById(R.id.btn_add);
        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pulses stays within 1..30, so the amount is at most 30 times pulseMoney.
                if (pulses < 30) {
                    pulses += 1;
                }
                pulse_money.setText(Utils.formatMoney(String.valueOf(Integer.parseInt(pulseMoney) * pulses)));
            }
        });
        ImageView btn_minus = layout.findViewById(R.id.btn_minus);
        btn_minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pulses > 1) {
                    pulses -= 1;
                }
                pulse_money.setText(Utils.formatMoney(String.valueOf(Integer.parseInt(pulseMoney) * pulses)));
            }
        });
        Button btn_confirm_cancel = layout.findViewById(R.id.btn_pulse_cancel);
        btn_confirm_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel clears the timeout and stack flags and the label, so the next open
                // derives the label from the device name again.
                isTimeOut = false;
                isStack = false;
                disconnectBt();
                pulsesDialog.dismiss();
                pulseEnterMachineLabelId = "";
            }
        });

        Button btn_confirm_ok = layout.findViewById(R.id.btn_pulse_ok);
        btn_confirm_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label is cleared on OK as well, so a later session starts without it.
                pulseEnterMachineLabelId = "";
                byte[] vend_price;


                // Integer.parseInt throws NumberFormatException if pulseMoney is null or not
                // integer text. For example, pulseMoney "25" with 4 pulses gives 100.
                int money = Integer.parseInt(pulseMoney) * pulses;
                String priceHex = Integer.toHexString(money);
                Log.w(TAG, "priceHex==" + priceHex);

                // Left-pads the hex price to four digits so the price always takes two bytes for
                // amounts up to 0xFFFF. For example, 250 becomes "fa", then "00fa", then bytes 00
                // FA.
                if (priceHex.length() < 4) {
                    String price = priceHex;
                    for (int j = 0; j < (4 - priceHex.length()); j++) {
                        price = "0" + price;
                    }
                    priceHex = price;
                }

                if (supportNB) {
                    // The decimal digits of gttime are passed as hex text, not converted from an
                    // int value.
                    byte[] gt = ByteUtils.hexStringToByteArray("" + gttime);
                    vend_price = ByteUtils.hexStringToByteArray(priceHex);
                    mVendPrice = vend_price;
                    // Frame order is price bytes, then gt bytes, then mToken. mVendPrice keeps
                    // only the price bytes, taken before the token is appended.
                    byte[] src = new byte[vend_price.length + mToken.length + gt.length];
                    System.arraycopy(vend_price, 0, src, 0, vend_price.length);
                    System.arraycopy(gt, 0, src, vend_price.length, gt.length);
                    System.arraycopy(mToken, 0, src, vend_price.length + gt.length, mToken.length);
                    vend_price = src;
                } else {
                    vend_price = ByteUtils.hexStringToByteArray(priceHex);
                    mVendPrice = vend_price;
                    // Without supportNB the frame is just price bytes followed by mToken.
                    byte[] src = new byte[vend_price.length + mToken.length];
                    System.arraycopy(vend_price, 0, src, 0, vend_price.length);
                    System.arraycopy(mToken, 0, src, vend_price.length, mToken.length);
                    vend_price = src;
                }

                // isStack is cleared before the balance check, so every outcome of OK leaves it
                // false.
                isStack = false;
                // The balance check uses the same pulseMoney * pulses amount that was encoded into
                // the frame.
                boolean enough = Utils.enoughBalance(AppConfig.ACNT_BALANCE, String.valueOf(Integer.parseInt(pulseMoney) * pulses), escrowPrice);
                if (enough) {
                    if (supportNB) {
                        Log.e(TAG, "onClick: 0099-4495");
                        Log.e(TAG, "3onReceive发送的GT: " + ByteUtils.byteArrayToHexString(vend_price, "%02X "));
                        // Under supportNB the frame goes out as "GT" and currentProcess becomes
                        // SEND_GT. Otherwise it goes out as "SE" and currentProcess becomes
                        // START_CYCLE_EXTEND.
                        if (mBluetoothLeService.sendData(vend_price, "GT")) {
                            currentProcess = SEND_GT;
                            if (startButtonPressed) {
                                if (supportVendingMachine) {
                                    openProgressDialog(getString(R.string.washboard_process_vending_machine));
                                } else {
                                    openProgressDialog(getString(R.string.washboard_process_popup2));
                                }
                            } else {
                                if (supportVendingMachine) {
                                    openProgressDialog(getString(R.string.washboard_process_vending_machine));
                                } else {
                                    openProgressDialog(getString(R.string.washboard_process_popup2));
                                }

                            }
                            pulsesDialog.dismiss();
                        } else {
                            ui_dialog_start_fail();
                            disconnectBt();
                            pulsesDialog.dismiss();
                        }
                    } else {
                        if (mBluetoothLeService.sendData(vend_price, "SE")) {
                            currentProcess = START_CYCLE_EXTEND;
                            // Only the SE path picks the progress text from startButtonEnable. The
                            // first popup text appears only when the start button is enabled but
                            // not yet pressed.
                            if (startButtonEnable) {
                                if (startButtonPressed) {
                                    if (supportVendingMachine) {
                                        openProgressDialog(getString(R.string.washboard_process_vending_machine));
                                    } else {
                                        openProgressDialog(getString(R.string.washboard_process_popup2));
                                    }
                                } else {
                                    openProgressDialog(getString(R.string.washboard_process_popup));
                                }
                            } else {
                                if (supportVendingMachine) {
                                    openProgressDialog(getString(R.string.washboard_process_vending_machine));
                                } else {
                                    openProgressDialog(getString(R.string.washboard_process_popup2));
                                }
                            }
                            pulsesDialog.dismiss();
                        } else {
                            ui_dialog_start_fail();
                            disconnectBt();
                            pulsesDialog.dismiss();
                        }
                    }
                } else {
                    // On insufficient balance the account prompt is shown, the balance is
                    // refreshed and the link is dropped before the sheet closes.
                    isTimeOut = false;
                    ui_dialog_refill_account();
                    refreshBlance();
                    disconnectBt();
                    pulsesDialog.dismiss();
                }
            }
        });

    }
    /**
     * Opens the single top-off sheet from device response data, or refuses and disconnects when
     * the device flags the feature off.
     */
    private void openSingleTopOffDialog(Context context, final String deviceName, byte[] resData) {
        ByteBuffer buf = ByteBuffer.wrap(resData);
        // Byte 8 is a flag byte, and bit 6 (0x40) must be set for single top-off. Sign extension
        // from get() leaves bit 6 unchanged.
        int topoffF22 = buf.get(8);
        if ((topoffF22 & (1 << 6)) == 0) {
            // Single Top-off Disable
            CommonDialog.openSingleDialog(context,
                    getString(R.string.err_cannot_connect_title),
                    getString(R.string.err_cannot_connect_msg));
            disconnectBt();
            return;
        }

        // Slot layout: [1] initial price, [2] price step, [3] initial minutes, [4] minute step,
        // [5] top-off count, [6] price for the current count, [7] minutes for the current count.
        // For example, with initial price 200, step 50, 30 minutes, step 10 and count 2, the price
        // is 200 + 2*50 = 300 and the time is 30 + 2*10 = 50.
        final int[] topoffInfo = new int[8];
        topoffInfo[0] = 0x63;
        // ByteBuffer reads big-endian by default, and get/getShort are signed. A field byte above
        // 127, or a short above 32767, comes out negative. resData needs at least 16 bytes, or
        // these reads throw IndexOutOfBoundsException.
        topoffInfo[1] = buf.getShort(6); // initial price
        topoffInfo[2] = buf.getShort(12); // price valuation base
        topoffInfo[3] = buf.get(15); // initial time in minute
        topoffInfo[4] = buf.get(14); // time valuation base
        topoffInfo[5] = 0; // top-off count
        topoffInfo[6] = topoffInfo[1] + topoffInfo[5] * topoffInfo[2];
        topoffInfo[7] = topoffInfo[3] + topoffInfo[5] * topoffInfo[4];

       // The price shown and later sent is net of escrow when supportNB is set. The adjusted value
       // overwrites topoffInfo[6], so the OK handler reads it from there.
       topoffInfo[6] = getShowPrice(topoffInfo[6]);
        Log.e(TAG, "openSingleTopOffDialog: " + topoffInfo[6]);

        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.bottomsheet_single_topoff, null);
        final TextView singleMoney = layout.findViewById(R.id.bottomsheet_single_money);
        final TextView singleLabelid = layout.findViewById(R.id.bottomsheet_single_labelid);
        singleLabelid.setText(getString(R.string.bottomsheet_machineid, (deviceName.length() > 3 ? deviceName.substring(deviceName.length() - 3) : deviceName)));
        singleMoney.setText(String.format(getString(R.string.pay_money_for_time), Utils.formatMoney(String.valueOf(topoffInfo[6])), String.valueOf(topoffInfo[7])));
        pulsesDialog = new Dialog(this, R.style.dialog);
        Window mWindow = pulsesDialog.getWindow();
        pulsesDialog.setCancelable(false);
        pulsesDialog.show();
        pulsesDialog.getWindow().setContentView(layout);
        mWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = pulsesDialog.getWindow().getAttributes();
        DisplayMetrics metrics = new DisplayMetrics();
        mWindow.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        params.width = width;
        params.height = height / 2;
        pulsesDialog.getWindow().setAttributes(params);

        ImageView btnAdd = layout.findViewById(R.id.btn_add);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (addSingleTopOffTime(topoffInfo, deviceName)) {
                    topoffInfo[6] = getShowPrice(topoffInfo[6]);
                    singleMoney.setText(String.format(getString(R.string.pay_money_for_time), Utils.formatMoney(String.valueOf(topoffInfo[6])), String.valueOf(topoffInfo[7])));
                }
            }
        });
        ImageView btnMinus = layout.findViewById(R.id.btn_minus);
        btnMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (minusSingleTopOffTime(topoffInfo)) {
                    topoffInfo[6] = getShowPrice(topoffInfo[6]);
                    singleMoney.setText(String.format(getString(R.string.pay_money_for_time), Utils.formatMoney(String.valueOf(topoffInfo[6])), String.valueOf(topoffInfo[7])));
                }
            }
        });
        Button btnSingleCancel = layout.findViewById(R.id.btn_single_cancel);
        btnSingleCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel also clears ifDialogShow and isSupportNewTopOff, besides dropping the
                // link.
                isTimeOut = false;
                ifDialogShow = false;
                disconnectBt();
                pulsesDialog.dismiss();
                isSupportNewTopOff = false;

            }
        });

        Button btnSingleOk = layout.findViewById(R.id.btn_single_ok);
        btnSingleOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Keeps the exact amount that was encoded and sent, for use after this dialog is
                // gone.
                singleTopOffTotalMoney = topoffInfo[6];
                int money = topoffInfo[6];
                String priceHex = Integer.toHexString(money);
                byte[] vendPrice = null;

                Log.w(TAG, "priceHex==" + priceHex);
                if (priceHex.length() < 4) {
                    String price = priceHex;
                    for (int j = 0; j < (4 - priceHex.length()); j++) {
                        price = "0" + price;
                    }
                    priceHex = price;
                }
                if (supportNB) {
                    byte[] gt = ByteUtils.hexStringToByteArray("" + gttime);
                    vendPrice = ByteUtils.hexStringToByteArray(priceHex);
                    mVendPrice = vendPrice;
                    byte[] src = new byte[vendPrice.length + mToken.length + gt.length];
                    System.arraycopy(vendPrice, 0, src, 0, vendPrice.length);
                    System.arraycopy(gt, 0, src, vendPrice.length, gt.length);
                    System.arraycopy(mToken, 0, src, vendPrice.length + gt.length, mToken.length);
                    vendPrice = src;
                } else {
                    vendPrice = ByteUtils.hexStringToByteArray(priceHex);
                    mVendPrice = vendPrice;
                    byte[] src = new byte[vendPrice.length + mToken.length];
                    System.arraycopy(vendPrice, 0, src, 0, vendPrice.length);
                    System.arraycopy(mToken, 0, src, vendPrice.length, mToken.length);
                    vendPrice = src;
                }

                // The balance check uses topoffInfo[6], the net price after escrow, not the gross
                // price.
                boolean enough = Utils.enoughBalance(AppConfig.ACNT_BALANCE, topoffInfo[6], escrowPrice);
                if (enough) {
                    if (supportNB) {
                        Log.e(TAG, "4onReceive发送的GT: " + ByteUtils.byteArrayToHexString(vendPrice, "%02X "));
                        if (mBluetoothLeService.sendData(vendPrice, "GT")) {
                            currentProcess = SEND_GT;
                            openProgressDialog(getString(R.string.washboard_process_popup));

                            pulsesDialog.dismiss();
                        } else {
                            CommonDialog.openSingleDialog(context,
                                    getString(R.string.err_cannot_connect_title),
                                    getString(R.string.err_cannot_connect_msg));
                            disconnectBt();
                            pulsesDialog.dismiss();
                        }
                    } else {
                        if (mBluetoothLeService.sendData(vendPrice, "SE")) {
                            currentProcess = START_CYCLE_EXTEND;
                            openProgressDialog(getString(R.string.washboard_process_popup));

                            pulsesDialog.dismiss();
                        } else {
                            CommonDialog.openSingleDialog(context,
                                    getString(R.string.err_cannot_connect_title),
                                    getString(R.string.err_cannot_connect_msg));
                            disconnectBt();
                            pulsesDialog.dismiss();
                        }
                    }
                } else {
                    isTimeOut = false;
                    CommonDialog.openSingleDialog(context,
                            getString(R.string.insufficient_funds),
                            getString(R.string.refill_account));
                    refreshBlance();
                    disconnectBt();
                    pulsesDialog.dismiss();
                }

            }
        });

        final View spaceMinusRight = layout.findViewById(R.id.space_minus_right);
        // setTextSize causes another layout pass. The text therefore keeps shrinking by 1px per
        // pass until the spacer is wider than 2px. The listener stays registered for the life of
        // the view.
        spaceMinusRight.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = spaceMinusRight.getWidth();
                // shrink the texts while the spacer is squeezed
                if (width <= 2) {
                    float size = singleMoney.getTextSize() - 1;
                    singleMoney.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                    // The label is set to the same pixel size as the money text, not shrunk by its
                    // own step.
                    singleLabelid.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                }
            }
        });
    }

    /**
     * Only applies when supportNB is set. It subtracts escrowPrice and floors the result at 0. For
     * example, 300 with escrow 100 gives 200, and 80 with escrow 100 gives 0.
     */
    private int getShowPrice(int iniPrice) {
        Log.e(TAG, "getShowPrice: iniPrice; "+iniPrice+"--escrowPrice: "+escrowPrice );
        if (supportNB) {
            if (iniPrice >= escrowPrice) {
                iniPrice -= escrowPrice;
            }else{
                iniPrice = 0;
            }
        }
        return iniPrice;
    }



    /**
     * Shows the cycle sheet with only a cancel action. It is not cancelable by back or outside
     * touch.
     */
    public void  openCycleDialog(Context context, byte[] dataAfterLogin) {

        final RelativeLayout layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.bottomsheet_cycle, null);
        cycleDialog = new Dialog(context, R.style.dialog);
        Window mWindow = cycleDialog.getWindow();
        cycleDialog.setCancelable(false);
        cycleDialog.show();
        cycleDialog.getWindow().setContentView(layout);
        mWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = cycleDialog.getWindow().getAttributes();
        DisplayMetrics metrics = new DisplayMetrics();
        mWindow.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        params.width = width;
        params.height = height / 2;
        cycleDialog.getWindow().setAttributes(params);
        cycleDialog.setCancelable(false);

        Button btn_confirmCycleCancel = layout.findViewById(R.id.btn_cycle_cancel);
        btn_confirmCycleCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isTimeOut = false;
                isStack = false;
                disconnectBt();
                cycleDialog.dismiss();
            }
        });
        // The progress indicators are cleared only after the cycle sheet is on screen.
        progressBarOff();
        dismissProgressDialog();

    }


    /**
     * Scanning stops and the timer is cancelled before the name is parsed. If substring throws on
     * a short name, deviceFound falls back to false while the scan stays stopped.
     */
    private void bleCallback(BluetoothDevice device) {
        if (device != null) {
            String name = device.getName();
            if (name != null) {
                // The prefix test ignores case, but the substring below is taken from the name as
                // received.
                if (name.toUpperCase().startsWith("TTICRBT")) {
                    deviceFound = true;
                    mBluetoothLeService.stopScan(mScanCallback4AutoDetect, mLeScanCallback4AutoDetect);
                    mTimer.cancel();
                    try {
                        // Takes characters 8..14, seven characters, so the name must be at least
                        // 15 characters long.
                        srcSaved = name.substring(8, 15);
                        WbApiModule.getLocation(locationCallback, srcSaved);
                    } catch (Exception e) {
                        deviceFound = false;
                    }
                } else {
                    deviceFound = true;
                    mBluetoothLeService.stopScan(mScanCallback4AutoDetect, mLeScanCallback4AutoDetect);
                    mTimer.cancel();

                    Log.e(TAG, "bleCallback: " + device.getName());
                    try {
                        // Other names take characters 2..8, seven characters, so at least 9
                        // characters are needed.
                        srcSaved = name.substring(2, 9);
                        WbApiModule.getLocation(locationCallback, srcSaved);
                    } catch (Exception e) {
                        deviceFound = false;
                    }
                }
            }

        }


    }

    private void restartCycleStatus() {
                            
        Log.e(TAG, "获取到本地数据是: "+ConfigManager.getCycleList());
        Log.e(TAG, "statusMap是: "+ cycleList);
        Log.e(TAG, "1restartCycleStatus: " + ConfigManager.getCycleList());
        Log.e(TAG, "2restartCycleStatus: " + machineTimerMap.size());
        Log.e(TAG, "3restartCycleStatus: " + cycleList.size());
        // Restores from storage only when the in-memory list is empty; otherwise the running
        // timers are kept and only the views are refreshed (else branch).
        if (ConfigManager.getCycleList() != null && cycleList != null && cycleList.isEmpty()) {
            // The stored value is "<json list>/=0=/<save time in ms>", written in the same form
            // below and in onMachineFinish.
            String[] split = (ConfigManager.getCycleList()).split("/=0=/");
            // The list is replaced before the format check, so a stored value that does not split
            // into exactly two parts leaves an empty list and nothing is shown.
            cycleList = new ArrayList<RoomStatus>();
            Log.e(TAG, "restartCycleStatus: " + split.length);
            if (split.length == 2) {
                String saveData = split[0];
                String saveTime = split[1];

                cycleList = gson.fromJson(saveData, new TypeToken<List<RoomStatus>>() {
                }.getType());
                Log.e(TAG, "cycleList+size: " + cycleList.size());


                if (cycleList.size() > 0) {
                    // Time away since the last save, in ms, taken off every saved countdown.
                    Long diffTime = new Date().getTime() - Long.parseLong(saveTime);
                    Log.e(TAG, "获取到差值时间(毫秒)是: " + diffTime);
                    List<RoomStatus> data = new ArrayList<>();
                    List<RoomStatus> expiredList = new ArrayList<>();
                    List<RoomStatus> inHourList = new ArrayList<>();
                    for (int i = 0; i < cycleList.size(); i++) {
                        RoomStatus roomStatu = cycleList.get(i);
                        Long remainTime = roomStatu.getRemainingTime();
                        // Still running: e.g. 600000 ms left, 120000 ms away gives 480000 ms left.
                        if (remainTime > diffTime && !roomStatu.isInHour()) {
                            remainTime = remainTime - diffTime;
                            roomStatu.setRemainingTime(remainTime);
                            roomStatu.setInHour(false);
                            data.add(roomStatu);
                        } else if (remainTime > diffTime && roomStatu.isInHour()) {
                            remainTime = remainTime - diffTime;
                            roomStatu.setRemainingTime(remainTime);
                            roomStatu.setInHour(true);
                            inHourList.add(roomStatu);
                        } else if (!roomStatu.isInHour() && remainTime + 3600000L > diffTime) {
                            // finished less than an hour ago: count down the rest of that hour
                            remainTime = 3600000L - (diffTime - remainTime);
                            roomStatu.setRemainingTime(remainTime);
                            roomStatu.setInHour(true);
                            inHourList.add(roomStatu);
                        } else {
                            expiredList.add(roomStatu);
                        }
                    }
                    cycleList.clear();
                    // Entries in the hour phase are listed before running ones.
                    cycleList.addAll(inHourList);
                    cycleList.addAll(data);
                    if (cycleList.size() > 0) {
                        my_cycles_line.setVisibility(View.VISIBLE);
                        home_cucle_rel.setVisibility(View.VISIBLE);
                    } else {
                        my_cycles_line.setVisibility(View.GONE);
                        home_cucle_rel.setVisibility(View.GONE);
                    }

                    // Saved again with a fresh time, so the next restore measures time away from
                    // now and does not subtract it twice.
                    savetime = new Date().getTime();
                    ConfigManager.saveCycleList(gson.toJson(cycleList) + "/=0=/" + savetime);
                    
                    Log.e(TAG, "restartCycleStatus: " + gson.toJson(statusMap) + "/=0=/" + new Date().getTime());

                    // Timers are keyed by "uln,roomId,labelId"; onMachineFinish uses the same key
                    // to replace or drop one.
                    machineTimerMap.clear();

                    for (int i = 0; i < cycleList.size(); i++) {
                        // One tick per minute per entry.
                        ct = new MyCountDownTimer(cycleList.get(i).getRemainingTime(), 60 * 1000, statusMap, parentList, cycleList.get(i));
                        ct.start();
                        machineTimerMap.put(cycleList.get(i).getUln() + "," + cycleList.get(i).getRoomId() + "," + cycleList.get(i).getLabelId(), ct);
                    }

                    // More than four entries: blue, clickable arrows. Exactly four: gray, not
                    // clickable. Fewer: arrows hidden.
                    if (cycleList.size() > 4) {
                        cycle_click_right.setImageDrawable(getResources().getDrawable(R.drawable.click_right_blue));
                        cycle_click_left.setImageDrawable(getResources().getDrawable(R.drawable.click_left_blue));
                        cycle_click_right.setVisibility(View.VISIBLE);
                        cycle_click_left.setVisibility(View.VISIBLE);
                        cycle_click_right.setClickable(true);
                        cycle_click_left.setClickable(true);
                        cycle_click_right.setOnClickListener(cycleRightListener);
                        cycle_click_left.setOnClickListener(cycleLeftListener);
                    } else if (cycleList.size() == 4) {
                        cycle_click_right.setImageDrawable(getResources().getDrawable(R.drawable.click_right_gray));
                        cycle_click_left.setImageDrawable(getResources().getDrawable(R.drawable.click_left_gray));
                        cycle_click_right.setVisibility(View.VISIBLE);
                        cycle_click_left.setVisibility(View.VISIBLE);
                        cycle_click_right.setClickable(false);
                        cycle_click_left.setClickable(false);
                    } else {
                        cycle_click_right.setVisibility(View.GONE);
                        cycle_click_left.setVisibility(View.GONE);
                    }
                    cyclesAdapter.updateAdapter(cycleList);

                    Log.e(TAG, "2machineTimerMap.size() : " + machineTimerMap.size());
                }
            }
        } else {
            Log.e(TAG, "restartCycleStatus: 有数据倒计时");
            if (cycleList.size() > 0) {
                my_cycles_line.setVisibility(View.VISIBLE);
                home_cucle_rel.setVisibility(View.VISIBLE);
            } else {
                my_cycles_line.setVisibility(View.GONE);
                home_cucle_rel.setVisibility(View.GONE);
            }
            if (cycleList.size() > 4) {
                cycle_click_right.setImageDrawable(getResources().getDrawable(R.drawable.click_right_blue));
                cycle_click_left.setImageDrawable(getResources().getDrawable(R.drawable.click_left_blue));
                cycle_click_right.setVisibility(View.VISIBLE);
                cycle_click_left.setVisibility(View.VISIBLE);
                cycle_click_right.setClickable(true);
                cycle_click_left.setClickable(true);
                cycle_click_right.setOnClickListener(cycleRightListener);
                cycle_click_left.setOnClickListener(cycleLeftListener);
            } else if (cycleList.size() == 4) {
                cycle_click_right.setImageDrawable(getResources().getDrawable(R.drawable.click_right_gray));
                cycle_click_left.setImageDrawable(getResources().getDrawable(R.drawable.click_left_gray));
                cycle_click_right.setVisibility(View.VISIBLE);
                cycle_click_left.setVisibility(View.VISIBLE);
                cycle_click_right.setClickable(false);
                cycle_click_left.setClickable(false);
            } else {
                cycle_click_right.setVisibility(View.GONE);
                cycle_click_left.setVisibility(View.GONE);
            }
            cyclesAdapter.updateAdapter(cycleList);
        }
    }
    

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMachineFinish(HomeMachineTimerEvent event) {
        // Tag 1 only refreshes the adapter; tag 2 also toggles the section by whether the data set
        // is empty.
        if (cyclesAdapter != null)
            cyclesAdapter.updateAdapter(event.getDataSet());
        if (cycleList.size() < 4) {
            cycle_click_right.setVisibility(View.GONE);
            cycle_click_left.setVisibility(View.GONE);
        }
        if (event.getTag() == 1) {
            // nothing more to do
        } else if (event.getTag() == 2) {
            if (event.getDataSet() != null && event.getDataSet().size() > 0) {
                my_cycles_line.setVisibility(View.VISIBLE);
                home_cucle_rel.setVisibility(View.VISIBLE);
            } else {
                my_cycles_line.setVisibility(View.GONE);
                home_cucle_rel.setVisibility(View.GONE);
            }

        } else if (event.getTag() == 14) {
            // An existing timer for the same machine is cancelled first, so no two timers count
            // down one entry.
            ct = machineTimerMap.get(event.getStatus().getUln()+","+event.getStatus().getRoomId()+","+event.getStatus().getLabelId());
            if (ct != null)
                ct.cancel();
            ct = new MyCountDownTimer(event.getStatus().getRemainingTime(), 60 * 1000, statusMap, parentList, event.getStatus());
            ct.start();
            machineTimerMap.put(event.getStatus().getUln()+","+event.getStatus().getRoomId()+","+event.getStatus().getLabelId(),ct);
            Log.e(TAG, "3machineTimerMap.size(): "+ machineTimerMap.size());
            // Saved with the current time so a later restore computes time away from here.
            savetime = new Date().getTime();
            ConfigManager.saveCycleList(gson.toJson(cycleList) + "/=0=/" + savetime);
        } else if (event.getTag() == 5) {
            // Tag 5 saves the list and drops the timer entry for that machine.
            savetime = new Date().getTime();
            ConfigManager.saveCycleList(gson.toJson(cycleList) + "/=0=/" + savetime);
            machineTimerMap.remove(event.getStatus().getUln()+","+event.getStatus().getRoomId()+","+event.getStatus().getLabelId());
            cyclesAdapter.updateAdapter(cycleList);
        }
    }

    /**
     * @des 单个torp off时间累加
     */
    private boolean addSingleTopOffTime(int[] values, String deviceName) {
        // Minutes rounded up, e.g. 90000 ms gives 2. With no matching device this is 0, and if
        // several match the last one counts.
        int remainingTime = getSingleRemainingTime(deviceName);//分钟；
       
        // values[0] is the ceiling for the total: refuses if one more step of values[4], plus the
        // running time, would pass it. E.g. values[0]=60, values[7]=10, values[4]=5, 30 min left:
        // 45 is within it, so the step is taken.
        if (values[7] + values[4] + remainingTime > values[0])
            return false;
        // values[5] is the step count; values[6] and values[7] are always rebuilt from it as base
        // + per-step * count, e.g. values[3]=0, values[4]=5, count 3 gives 15.
        values[5]++;
        values[6] = values[1] + values[2] * values[5];
        values[7] = values[3] + values[4] * values[5];
        return true;
    }

    private int getSingleRemainingTime(String deviceName){
        int remainingTime = 0;
        for (int i = 0; i < cycleList.size(); i++) {
            if (cycleList.get(i).getDeviceName().equals(deviceName)) {
                remainingTime = (int) Math.ceil(cycleList.get(i).getRemainingTime() / (60 * 1000.0));
            }
        }
        return remainingTime;
    }
    
    /**
     * @des 单个torp off时间累减
     */
    private boolean minusSingleTopOffTime(int[] values) {
        // The step count never drops below zero.
        if (values[5] <= 0)
            return false;
        values[5]--;
        values[6] = values[1] + values[2] * values[5];
        values[7] = values[3] + values[4] * values[5];
        return true;
    }

    @Override
    protected void onStop() {

        super.onStop();
        ifDialogShow = false;
        ppDialog.dismiss();
        tcDialog.dismiss();
    }
}
