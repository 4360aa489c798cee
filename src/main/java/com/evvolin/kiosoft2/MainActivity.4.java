package com.evvolin.kiosoft2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import butterknife.BindView;
import com.evvolin.kiosoft2.config.ConfigManager;
import com.evvolin.kiosoft2.models.CheckMachine;
import com.evvolin.kiosoft2.models.CoinCollectionResponse;
import com.evvolin.kiosoft2.refactor.bt.IBTMainView;
import com.evvolin.kiosoft2.responseModels.CardBalanceResponse;
import com.evvolin.kiosoft2.services.BluetoothLeService;
import com.evvolin.kiosoft2.utils.AppDict;
import com.evvolin.kiosoft2.utils.CenterDialog;
import com.evvolin.kiosoft2.utils.CommonDialog;
import com.evvolin.kiosoft2.utils.Utils;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends BaseActivity implements IBTMainView, CenterDialog.OnCenterItemClickListener {
    @BindView(R.id.card_id)
    TextView cardNoView;

    private String mDeviceName = "";
    private String mDeviceSNO = "";
    private String mProductCode = "";
    private String mOldQrCode = "";
    boolean deviceFound = false;
    boolean isStack = false;
    String stackLable;
    HashMap<String, CheckMachine> checkMachineMap;

    private ScanCallback mScanCallback;
    String deviceAddress;
    private BluetoothLeService mBluetoothLeService;
    String newBTInputNum = "";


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
                    } else if (sDeviceName != null && sDeviceName.length() == 18 && sDeviceName.substring(15, 18).equals(newBTInputNum)) {
                        Log.i("BTSCAN", "onScanResult: 输入labelID  " + device.getAddress());
                        mBluetoothLeService.stopScan(mScanCallback, mLeScanCallback);
                        deviceFound = true;
                        // The typed label is consumed once it matches, so a later scan cannot
                        // reuse it.
                        newBTInputNum = "";
                    } else if (sDeviceName != null
                            && sDeviceName.length() == 18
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
                            && !sDeviceName.substring(15, 18).equalsIgnoreCase("xxx")) {
                        // The upper label is the lower one plus one, left-padded to three digits.
                        // For example, "041" gives "042" and "009" gives "010". "999" gives
                        // "1000", which stays four digits.
                        String lastLable = "" + sDeviceName.substring(15, 18);
                        int nextLablei = Integer.parseInt(lastLable) + 1;
                        String nextLable = "" + nextLablei;
                        if (nextLable.length() == 1) {
                            nextLable = "00" + Integer.parseInt(nextLable);
                        } else if (nextLable.length() == 2) {
                            nextLable = "0" + Integer.parseInt(nextLable);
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

                getToken(1);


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

    private Callback<CoinCollectionResponse> coinCollectionCallback = new Callback<CoinCollectionResponse>() {
        @Override
        public void onResponse(Call<CoinCollectionResponse> call, Response<CoinCollectionResponse> response) {
        }

        @Override
        public void onFailure(Call<CoinCollectionResponse> call, Throwable t) {
        }
    };

}
