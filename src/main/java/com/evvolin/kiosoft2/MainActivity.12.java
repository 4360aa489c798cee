package com.evvolin.kiosoft2;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.le.ScanCallback;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.BindView;
import com.evvolin.kiosoft2.config.AppConfig;
import com.evvolin.kiosoft2.config.ConfigManager;
import com.evvolin.kiosoft2.modules.WbApiModule;
import com.evvolin.kiosoft2.refactor.bt.IBTMainView;
import com.evvolin.kiosoft2.services.BluetoothLeService;
import com.evvolin.kiosoft2.utils.ByteUtils;
import com.evvolin.kiosoft2.utils.CenterDialog;
import com.evvolin.kiosoft2.utils.CommonDialog;
import com.evvolin.kiosoft2.utils.LogToFile;
import com.evvolin.kiosoft2.utils.Utils;
import com.evvolin.kiosoft2.utils.customview.VerificationCodeView;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.ResponseBody;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Main screen that shows the credit and bonus balances, starts a cycle over Bluetooth and offers
 * top-off, referral and bonus-code dialogs.
 */
public class MainActivity extends BaseActivity implements IBTMainView, CenterDialog.OnCenterItemClickListener {

    private String TAG = "dev";

    private BluetoothLeService mBluetoothLeService;
    private ScanCallback mScanCallback4AutoDetect;

    ProgressDialog progressDialog;

    Timer mTimer;
    boolean deviceFound = false;
    boolean tokenApiCalled = false;
    boolean isStack = false;
    int currentProcess = 0;
    /**
     * Compared with machineType to pick pulse-based pricing in calculateBalance.
     */
    byte[] pulsesCode = {7};
    Dialog cycleDialogOld;
    int deviceCount = 0;
    private boolean isTimeOut = false;
    /**
     * Multiplier for pulseMoney when pulse pricing applies.
     */
    int pulses = 1;
    boolean canDoTopOff = false;
    boolean canDoSuperCycle = false;
    int topOffShowTimes = 0;
    int topOffMoneyNeeded = 0;
    String topOffTime = "";
    private boolean bTopOffOking = false;

    Dialog topOffDialog;

    String pulseMoney;
    boolean supportNB;
    private boolean isSupportNewTopOff;
    private int singleTopOffTotalMoney;
    byte[] machineType;
    HashSet<String> srcSet;
    byte[] mVendPrice;

    @BindView(R.id.refill_rel)
    RelativeLayout refill_rel;

    @BindView(R.id.bonus_bal_container)
    LinearLayout bonusBalContainer;

    @BindView(R.id.balance_credit)
    TextView creditBalance;
    @BindView(R.id.balance_bonus)
    TextView bonusBalace;
    @BindView(R.id.home_add_founds)
    ImageView home_add_founds;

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
                        currentProcess = 1;
                        progressBarOff();
                    } else {
                        ui_dialog_start_fail();
                        disconnectBt();
                    }
                } else {
                    if (mBluetoothLeService.sendData(sendVI(), "VI")) {
                        currentProcess = 1;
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
                getToken(1);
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
            registerReceiver(mBluetoothReceiver, makeIntentFilter2());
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
                bottomsheet_topoff_time.setVisibility(View.GONE);
                topoff_message.setText("Ajoutez les minutes supplémentaires pour " + money);
                SpannableStringBuilder builder = new SpannableStringBuilder("Ajoutez les minutes supplémentaires pour " + money);
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.col04));
                // Highlight the amount that follows the 41-character prefix.
                builder.setSpan(colorSpan, 41, 41 + String.valueOf(topOffMoneyNeeded).length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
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
                getToken(5);
                topOffDialog.dismiss();

                // The drawer is locked closed only when it exists.
                if (drawer != null) {
                    bTopOffOking = true;
                    drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }
            }
        });
    }
}
