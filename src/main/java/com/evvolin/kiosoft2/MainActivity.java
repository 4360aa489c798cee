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
    int currentProcess = 0;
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


    private Handler mHandler1 = new Handler() {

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
    LinearLayoutManager linearLayoutManager3;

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

    int tokenOnCreate;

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
            cyclePotision = linearLayoutManager3.findLastVisibleItemPosition();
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
            cyclePotision = linearLayoutManager3.findFirstVisibleItemPosition();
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
                        // 0 equals MACHINE_IDLE, so every machine step in progress is abandoned
                        // together with the dialogs, progress bars and sheet closed above.
                        currentProcess = 0;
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




}
