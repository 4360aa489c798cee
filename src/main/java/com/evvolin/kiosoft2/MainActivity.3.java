package com.evvolin.kiosoft2;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.LinearLayoutManager;

import butterknife.BindView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evvolin.kiosoft2.adapters.HomeCyclesAdapter;
import com.evvolin.kiosoft2.config.AppConfig;
import com.evvolin.kiosoft2.config.ConfigManager;
import com.evvolin.kiosoft2.models.RoomStatus;
import com.evvolin.kiosoft2.refactor.bt.IBTMainPresenter;
import com.evvolin.kiosoft2.refactor.bt.IBTMainView;
import com.evvolin.kiosoft2.responseModels.LocationResponse;
import com.evvolin.kiosoft2.services.BluetoothLeService;
import com.evvolin.kiosoft2.utils.ByteUtils;
import com.evvolin.kiosoft2.utils.CenterDialog;
import com.evvolin.kiosoft2.utils.CommonDialog;
import com.evvolin.kiosoft2.utils.EncryptionFilter;
import com.evvolin.kiosoft2.utils.LogToFile;
import com.evvolin.kiosoft2.utils.Utils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

public class MainActivity extends BaseActivity implements IBTMainView, CenterDialog.OnCenterItemClickListener {

    public static MyCountDownTimer ct;
    private static List<RoomStatus> childrenList = new ArrayList<>();
    byte[] EscrowAmount;
    private HashMap<String, ArrayList<String>> bgUploadMap;
    TextView bottomSheetInst;
    TextView bottomSheetLabelId;
    TextView bottomSheetMoney;
    TextView bottomSheetToStart;
    private IBTMainPresenter btPresenter;
    @BindView(R.id.balance_credit)
    TextView creditBalance;
    int currentCount;
    Dialog cycleDialog;
    @BindView(R.id.cycle_click_left)
    ImageView cycle_click_left;
    @BindView(R.id.cycle_click_right)
    ImageView cycle_click_right;
    private HomeCyclesAdapter cyclesAdapter;
    byte[] getGtByte;
    byte[] gpData;
    Gson gson;
    @BindView(R.id.home_add_founds)
    ImageView home_add_founds;
    @BindView(R.id.home_cucle_rel)
    RelativeLayout home_cucle_rel;
    private boolean isSupportNewTopOff;
    LinearLayoutManager linearLayoutManager3;
    private BluetoothLeService mBluetoothLeService;
    private ScanCallback mScanCallback;
    private RoomStatus mStatus;
    Timer mTimer;
    byte[] mToken;
    byte[] mTokennew;
    byte[] mTokenold;
    byte[] mVendPrice;
    byte[] machineType;
    @BindView(R.id.my_cycles_line)
    LinearLayout my_cycles_line;
    ProgressDialog progressDialog;
    String pulseMoney;
    StringBuffer responseBuf;
    StringBuffer responseBuf1;
    private long savetime;
    String stackLable;
    boolean supportNB;
    boolean supportVendingMachine;
    long timeout;
    private String TAG = "robin";
    int gpCount = 0;
    private String mDeviceName = "";
    boolean mProgressed = false;
    boolean BOTTOM_SHEET_OPEN = true;
    boolean BOTTOM_SHEET_CLOSE = false;
    boolean isStack = false;
    int currentProcess = 0;
    byte[] magTagCode = {-1, -1};
    byte[] pulsesCode = {7};
    int escrowPrice = 0;
    boolean ifsave = true;
    private boolean isTimeOut = false;
    private boolean isStartSucc = false;
    public String room_name_or_number = "Room";
    int gttime = 0;
    private boolean priceMismached = false;
    boolean startButtonEnable = false;
    boolean startButtonPressed = false;
    boolean canDoTopOff = false;
    boolean canDoSuperCycle = false;
    int topOffShowTimes = 0;
    int topOffMoneyNeeded = 0;
    private boolean isold = false;
    String topOffTime = "";
    int startMachineTimes = 0;
    private String inputLabelId = "";
    boolean canUpdate = false;
    String savedToken = "";
    private boolean bBleStartCycle = false;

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
                currentProcess = 0;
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
                        currentProcess = 1;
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
                    if (5 != currentProcess) {
                        responseBuf1.setLength(0);
                    }

                    boolean ignoreGaError = false;
                    if (32 == currentProcess && input.length > 5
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
                        case 1: // CHECK_VENDOR_ID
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

                            gpData = new byte[4];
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
                                            currentProcess = 21;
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

                                    String sb = "";

                                    if (TextUtils.isEmpty(BaseActivity.mainId)) {
                                        sb = AppConfig.USER_ID;
                                    } else {
                                        sb = BaseActivity.mainId;
                                    }


                                    //拼出12位用户id
                                    while (sb.length() < 12) {
                                        sb = "0" + sb;
                                    }
                                    Log.e(TAG, "1发送GA" + sb);
                                    ByteUtils.hexStringToByteArray(sb);
                                    if (supportNB) {
                                        if (mBluetoothLeService.sendData(ByteUtils.hexStringToByteArray(sb), "GA")) {
                                            long currentTime2 = System.currentTimeMillis();
                                            timeout = currentTime2 + 60000;
                                            currentProcess = 32;
                                        } else {
                                            ui_dialog_start_fail();
                                            disconnectBt();
                                        }
                                    } else {
                                        if (mBluetoothLeService.sendData(data, "GP")) {
                                            long currentTime2 = System.currentTimeMillis();
                                            timeout = currentTime2 + 60000;
                                            currentProcess = 2;
                                        } else {
                                            ui_dialog_start_fail();
                                            disconnectBt();
                                        }
                                    }
                                }

                            }

                            return;
                        case 2: // GET_PRICE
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
                                    long currentTime2 = System.currentTimeMillis();
                                    Log.w(TAG, "currentTime2==" + currentTime2);
                                    if (currentTime2 < timeout) {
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
                                            byte[] data3 = new byte[mVendPrice.length + mToken.length];
                                            System.arraycopy(mVendPrice, 0, data3, 0, mVendPrice.length);
                                            System.arraycopy(mToken, 0, data3, mVendPrice.length, mToken.length);
                                            if (mBluetoothLeService.sendData(data3, "SE")) {
                                                currentProcess = 3;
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
                                            byte[] data3 = new byte[mVendPrice.length + mToken.length];
                                            System.arraycopy(mVendPrice, 0, data3, 0, mVendPrice.length);
                                            System.arraycopy(mToken, 0, data3, mVendPrice.length, mToken.length);

                                            if (mBluetoothLeService.sendData(data3, "SE")) {
                                                currentProcess = 3;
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
                                long currentTime2 = System.currentTimeMillis();
                                Log.w(TAG, "currentTime2==" + currentTime2);
                                if (currentTime2 < timeout) {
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
                                            byte mProgramCode[] = new byte[mVendPrice.length + gtTime.length + mToken.length];
                                            System.arraycopy(mVendPrice, 0, mProgramCode, 0, mVendPrice.length);
                                            System.arraycopy(gtTime, 0, mProgramCode, mVendPrice.length, gtTime.length);
                                            System.arraycopy(mToken, 0, mProgramCode, mVendPrice.length + gtTime.length, mToken.length);
                                            Log.e(TAG, "onReceive发送的GT: " + ByteUtils.byteArrayToHexString(mProgramCode, "%02X "));
                                            if (mBluetoothLeService.sendData(mProgramCode, "GT")) {
                                                gttime++;
                                                currentProcess = 30;
                                            } else {
                                                Log.e("0088", "onResponse: 004");
                                                ui_dialog_get_noInfo();
                                                disconnectBt();
                                            }
                                        } else {
                                            byte[] data3 = new byte[mVendPrice.length + mToken.length];
                                            System.arraycopy(mVendPrice, 0, data3, 0, mVendPrice.length);
                                            System.arraycopy(mToken, 0, data3, mVendPrice.length, mToken.length);
                                            if (mBluetoothLeService.sendData(data3, "SE")) {
                                                currentProcess = 3;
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
                                            byte[] data3 = new byte[mVendPrice.length + mToken.length];
                                            System.arraycopy(mVendPrice, 0, data3, 0, mVendPrice.length);
                                            System.arraycopy(mToken, 0, data3, mVendPrice.length, mToken.length);
                                            if (mBluetoothLeService.sendData(data3, "SE")) {
                                                currentProcess = 3;
                                            } else {
                                                ui_dialog_start_fail();
                                                disconnectBt();
                                            }
                                        } else {
                                            //nb 的情况
                                            Log.e(TAG, "0099onReceive: GET_PRICE 2");
                                            isTimeOut = false;
                                            byte[] gtTime = ByteUtils.hexStringToByteArray("" + gttime);
                                            byte mProgramCode[] = new byte[mVendPrice.length + gtTime.length + mToken.length];
                                            System.arraycopy(mVendPrice, 0, mProgramCode, 0, mVendPrice.length);
                                            System.arraycopy(gtTime, 0, mProgramCode, mVendPrice.length, gtTime.length);
                                            System.arraycopy(mToken, 0, mProgramCode, mVendPrice.length + gtTime.length, mToken.length);
                                            Log.e(TAG, "2onReceive发送的GT: " + ByteUtils.byteArrayToHexString(mProgramCode, "%02X "));
                                            if (mBluetoothLeService.sendData(mProgramCode, "GT")) {
                                                gttime++;
                                                currentProcess = 30;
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
                        case 3: // START_CYCLE_EXTEND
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
                                    Log.e(TAG, "onReceive:sce " + Utils.formatMoney(String.valueOf(acntBal)));
                                    creditBalance.setText(Utils.formatMoney(String.valueOf(acntBal)));
                                    home_add_founds.setVisibility(View.GONE);
                                }

                                String xml = ByteUtils.byteArrayToHexString(SEData);
                                ConfigManager.saveTokenList(xml);
                                Log.e(TAG, "onReceive: 收到的数据是：" + Arrays.toString(input));
                                Log.e(TAG, "onReceive: 准备上传的Token是：" + ByteUtils.byteArrayToHexString(SEData));
                                savedToken = xml;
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
                                            currentProcess = 5;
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

                        case 30: // GET_GT_WITH_TOKEN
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
                                    currentProcess = 31;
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
                        case 32: // GET_GA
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
                                long currentTime2 = System.currentTimeMillis();
                                timeout = currentTime2 + 60000;
                                currentProcess = 2;
                            } else {
                                ui_dialog_start_fail();
                                disconnectBt();
                            }
                            return;
                        case 5: // GET_FIRMWARES_VERSION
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
                                                buffer.append((char) Integer.parseInt(String.valueOf(input[sumLen + j + 1])));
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
                                                buffer.append((char) Integer.parseInt(String.valueOf(input[sumLen + j + 1])));
                                            }
                                        }
                                        mStatus.setLabelId(buffer.toString());
                                    }

                                    if (String.valueOf(input[sumLen]).equals("1")) {
                                        StringBuffer buffer = new StringBuffer();
                                        for (int j = 1; j <= itemLen; j++) {
                                            if (input[sumLen + j + 1] != 0) {
                                                buffer.append((char) Integer.parseInt(String.valueOf(input[sumLen + j + 1])));
                                            }
                                        }
                                        Log.e(TAG, "onReceive: uln" + buffer.toString());
                                        mStatus.setUln(buffer.toString());
                                    }
                                    if (String.valueOf(input[sumLen]).equals("3")) {
                                        StringBuffer buffer = new StringBuffer();
                                        for (int j = 1; j <= itemLen; j++) {
                                            if (input[sumLen + j + 1] != 0) {
                                                buffer.append((char) Integer.parseInt(String.valueOf(input[sumLen + j + 1])));
                                            }
                                        }
                                        mStatus.setMachineId(buffer.toString());
                                    }
                                    // skip the type byte and the length byte of the item
                                    sumLen += 2;
                                }
                                if (mBluetoothLeService.sendData(new byte[]{0}, "GI")) {
                                    currentProcess = 6;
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
                        case 6: // GET_INFORMATION_REMANIN_TIME
                            Log.i(TAG, "onReceive: GET_INFORMATION_REMANIN_TIME");
                            if (input.length >= 8) {
                                if (input[5] == 0 && input[6] == 0) {
                                    mStatus.setRemainingTime(Long.parseLong(String.valueOf(input[7])) * 1000 * 60);
                                }
                            }

                            if (mBluetoothLeService.sendData(new byte[]{1}, "GI")) {
                                currentProcess = 7;
                                progressBarOff();
                            } else {
                                Log.e("0088", "onResponse: 0011");
                                ui_dialog_get_noInfo();
                                disconnectBt();
                            }

                            return;
                        case 7: // GET_INFORMATION_MACHINE_TYPE
                            Log.i(TAG, "onReceive: GET_INFORMATION_MACHINE_TYPE");
                            if (input.length >= 8) {
                                if (input[5] == 0 && input[6] == 1) {
                                    mStatus.setMachineType(String.valueOf(Integer.parseInt(String.valueOf(input[7]))));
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
                                currentProcess = 8;
                                progressBarOff();
                            } else {
                                Log.e("0088", "onResponse: 0012");
                                ui_dialog_get_noInfo();
                                disconnectBt();
                            }

                            return;
                        case 8: // GET_INFORMATION_MACHINE_STATUS
                            Log.i(TAG, "onReceive: GET_INFORMATION_MACHINE_STATUS");
                            if (input.length >= 8) {
                                if (input[5] == 0 && input[6] == 2) {
                                    mStatus.setMachineStatus(String.valueOf(Integer.parseInt(String.valueOf(input[7]))));
                                }
                            }
                            break;


                        case 4: // END_CYCLE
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
                                    currentProcess = 5;
                                    progressBarOff();
                                } else {
                                    Log.e("0088", "onResponse: 008");
                                    ui_dialog_get_noInfo();
                                    disconnectBt();
                                }
                            }
                            return;
                        case 9: // DO_COIN_COLLECTION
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
                        case 31: // SEND_ST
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
                                    Log.e(TAG, "stsetbalance: " + Utils.formatMoney(String.valueOf(acntBal)));
                                    creditBalance.setText(Utils.formatMoney(String.valueOf(acntBal)));
                                    home_add_founds.setVisibility(View.GONE);
                                }

                                String xml = ByteUtils.byteArrayToHexString(SEData1);
                                ConfigManager.saveTokenList(xml);
                                Log.e(TAG, "stonReceive: 收到的数据是：" + Arrays.toString(gtInput));
                                Log.e(TAG, "stonReceive: 准备上传的tokenList是：" + xml);
                                savedToken = xml;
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
                                        currentProcess = 5;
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


                        case 22: // ACTIVATE_RSA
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

                                String sb = "";

                                if (TextUtils.isEmpty(BaseActivity.mainId)) {
                                    sb = AppConfig.USER_ID;
                                } else {
                                    sb = BaseActivity.mainId;
                                }

                                //拼出12位用户id
                                while (sb.length() < 12) {
                                    sb = "0" + sb;
                                }
                                Log.e(TAG, "2发送GA" + sb);
                                ByteUtils.hexStringToByteArray(sb);

                                gpData = tmpToken;

                                if (supportNB) {
                                    if (mBluetoothLeService.sendData(ByteUtils.hexStringToByteArray(sb), "GA")) {
                                        long currentTime2 = System.currentTimeMillis();
                                        timeout = currentTime2 + 60000;
                                        currentProcess = 32;
                                    } else {
                                        ui_dialog_start_fail();
                                        disconnectBt();
                                    }
                                } else {
                                    if (mBluetoothLeService.sendData(tmpToken, "GP")) {
                                        long currentTime2 = System.currentTimeMillis();
                                        timeout = currentTime2 + 60000;
                                        currentProcess = 2;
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

                        case 21: // CHECK_SHELL_KEY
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
                                    currentProcess = 22;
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
                        Log.e(TAG, "linearLayoutManager3.findFirstVisibleItemPosition(): " + linearLayoutManager3.findFirstVisibleItemPosition());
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
                        currentProcess = 9;
                        progressBarOff();
                    } else {
                        disconnectBt();
                    }
                }
            }
        }
    };

}
