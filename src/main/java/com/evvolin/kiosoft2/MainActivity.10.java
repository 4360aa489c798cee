package com.evvolin.kiosoft2;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.evvolin.kiosoft2.config.AppConfig;
import com.evvolin.kiosoft2.models.CheckMachine;
import com.evvolin.kiosoft2.refactor.bt.IBTMainView;
import com.evvolin.kiosoft2.services.BluetoothLeService;
import com.evvolin.kiosoft2.utils.AppDict;
import com.evvolin.kiosoft2.utils.CenterDialog;
import com.evvolin.kiosoft2.utils.CommonDialog;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends BaseActivity
        implements IBTMainView, CenterDialog.OnCenterItemClickListener {
    private String TAG = "robin";
    private String TAG1 = "btbt";

    private Handler mHandler;
    private ScanCallback mScanCallback, mScanCallback4Check, mScanCallback4AutoDetect;

    private BluetoothLeService mBluetoothLeService;
    boolean mScanning;
    private String mDeviceName = "";
    String deviceAddress;
    boolean mProgressed = false;
    Timer mTimer;
    boolean isStack = false;
    int tryTimes = 1;
    int deviceCount = 0;
    String newBTInputNum = "";//新设备输入电子编号
    private String mDeviceSNO = "";
    private String mProductCode = "";
    private String mOldQrCode = ""; //用于旧二维码的设备连接
    private boolean ifDialogShow = false;//进度框是否显示
    private boolean isStartInternet = true;
    String stackLable;
    private String inputLabelId = "";
    String pulseEnterMachineLabelId = "";
    HashSet<String> srcSet;
    HashMap<String, CheckMachine> checkMachineMap;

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
                    String s2 = scanResult.getContents();
                    // Every "<...>" segment is examined in turn, so a later matching segment
                    // overwrites the fields set by an earlier one. Segments of any other length
                    // are ignored.
                    Pattern p = Pattern.compile("<(.*?)>");
                    Matcher m = p.matcher(s2);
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
                        getToken(2);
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
            }, 10000L);
            //新增超时时间
            try {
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
                                            mBluetoothLeService.stopScan(mScanCallback, mLeScanCallback4AutoDetect);
                                            if (deviceCount == 1) {
                                                bleCallback(device);
                                            }
                                        }
                                    } else {
                                        deviceCount += 1;
                                        mBluetoothLeService.stopScan(mScanCallback, mLeScanCallback4AutoDetect);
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
                                        // A label of "xxx", in any case, is skipped, so parseInt
                                        // below never sees it.
                                        if (!sDeviceName.substring(15, 18).equalsIgnoreCase("xxx")) {
                                            String leftStackNum = sDeviceName.substring(15, 18);
                                            // The right half of a stacked pair is the left label
                                            // plus one, padded back to three digits: "007" gives
                                            // 8, then "008"; "099" gives "100". The label must be
                                            // numeric here, because only "xxx" is excluded before
                                            // parsing.
                                            String rightStackNum = Integer.parseInt(sDeviceName.substring(15, 18)) + 1 + "";
                                            if (rightStackNum.length() == 1) {
                                                rightStackNum = "00" + Integer.parseInt(rightStackNum);
                                            } else if (rightStackNum.length() == 2) {
                                                rightStackNum = "0" + Integer.parseInt(rightStackNum);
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
}
