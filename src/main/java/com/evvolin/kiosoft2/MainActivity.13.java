package com.evvolin.kiosoft2;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.evvolin.kiosoft2.config.AppConfig;
import com.evvolin.kiosoft2.modules.WbApiModule;
import com.evvolin.kiosoft2.refactor.bt.IBTMainView;
import com.evvolin.kiosoft2.services.BluetoothLeService;
import com.evvolin.kiosoft2.utils.ByteUtils;
import com.evvolin.kiosoft2.utils.CenterDialog;
import com.evvolin.kiosoft2.utils.CommonDialog;
import com.evvolin.kiosoft2.utils.Utils;
import java.nio.ByteBuffer;
import java.util.Timer;

public class MainActivity extends BaseActivity implements IBTMainView, CenterDialog.OnCenterItemClickListener {
    private BluetoothLeService mBluetoothLeService;
    private String TAG = "kiosk_dev";
    boolean deviceFound = false;
    private ScanCallback mScanCallback4AutoDetect;
    boolean isStack = false;
    Timer mTimer;

    int currentProcess = 0;


    int escrowPrice = 0;

    Dialog pulsesDialog;
    Dialog cycleDialog;

    byte[] mToken;
    String pulseMoney;
    String stackLable;
    boolean supportNB;
    boolean supportVendingMachine;
    String srcSaved = "";

    String pulseEnterMachineLabelId = "";

    private boolean isTimeOut = false;

    boolean startButtonEnable = false;
    boolean startButtonPressed = false;

    byte[] mVendPrice = null;
    int pulses = 1;
    int gttime = 0;

    private boolean ifDialogShow = false;


    private boolean isSupportNewTopOff;
    private int singleTopOffTotalMoney;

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
                        // 30. Otherwise it goes out as "SE" and currentProcess becomes 3.
                        if (mBluetoothLeService.sendData(vend_price, "GT")) {
                            currentProcess = 30;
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
                        }
                    } else {
                        if (mBluetoothLeService.sendData(vend_price, "SE")) {
                            currentProcess = 3;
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
                            currentProcess = 30;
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
                            currentProcess = 3;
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


}
