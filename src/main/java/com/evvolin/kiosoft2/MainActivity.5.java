package com.evvolin.kiosoft2;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import com.evvolin.kiosoft2.config.AppConfig;
import com.evvolin.kiosoft2.config.ConfigManager;
import com.evvolin.kiosoft2.modules.WbApiModule;
import com.evvolin.kiosoft2.refactor.bt.IBTMainView;
import com.evvolin.kiosoft2.responseModels.TokenResponse;
import com.evvolin.kiosoft2.services.BluetoothLeService;
import com.evvolin.kiosoft2.utils.ByteUtils;
import com.evvolin.kiosoft2.utils.CenterDialog;
import com.evvolin.kiosoft2.utils.CommonDialog;
import com.evvolin.kiosoft2.utils.Utils;
import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Home screen that shows the account or credit balance and drives the Bluetooth start sequence
 * after a token request.
 */
public class MainActivity extends BaseActivity implements IBTMainView, CenterDialog.OnCenterItemClickListener {


    @BindView(R.id.ll_refill) LinearLayout ll_refill;
    @BindView(R.id.home_add_founds) ImageView home_add_founds;
    @BindView(R.id.refill_rel) RelativeLayout refill_rel;
    @BindView(R.id.bonus_bal_container) LinearLayout bonusBalContainer;
    @BindView(R.id.balance_bonus) TextView bonusBalace;
    @BindView(R.id.balance_credit) TextView creditBalance;


    private String TAG = "robin";


    private BluetoothLeService mBluetoothLeService;    // bluetooth

    /**
     * Decoded byte forms of the token strings held in AppConfig, refreshed on every token response
     * or failure.
     */
    byte[] mTokenold, mTokennew;
    byte[] mToken;
    byte[] gpData;


    boolean tokenApiCalled = false;

    int currentProcess = 0; // 0 for idle, 1 once VI has been sent
    int tokenOnCreate;

    boolean supportNB;

    private boolean isStartInternet = true;
    /**
     * Last mainId and mainName confirmed by a successful token response. Both start empty, which
     * stands for the own account.
     */
    public String lastMainId = "";
    public String lastMainName = "";

    /**
     * Handles the token request. tokenOnCreate selects what follows: 1 and 6 redraw the balances,
     * 2 and 3 start a device scan in mode 1 or 2, 4 disconnects, and 5 sends VI to the connected
     * device.
     */
    private retrofit2.Callback<TokenResponse> tokenCallback = new retrofit2.Callback<TokenResponse>() {
        @Override
        public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {

            // Both flags are reset at the top, so they are cleared on every response, 200 or not.
            tokenApiCalled = false;
            isStartInternet = true;

            dismissProgressDialogGetToken();
            Utils.getErrorFromResponse(response);

            Log.w("robin", "tokenOnCreate===" + tokenOnCreate);

            int responseSize = response.code();
            if (responseSize == 200) {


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

                if (tokenOnCreate == 1) {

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
                        AppConfig.OFFLINE = getSharedPreferences("com.evvolin.kiosoft.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE).getString("offline", "1");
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
                        creditBalance.setText("" + Utils.formatMoney(AppConfig.ACNT_BALANCE));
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

                } else if (tokenOnCreate == 2) {

                    openProgressDialog(getString(R.string.washboard_process_popup));
                    Log.e(TAG, "onResponse:10099 2");
                    scanLeDevice(true, 1);
                } else if (tokenOnCreate == 3) {
                    openProgressDialog(getString(R.string.washboard_process_popup));
                    scanLeDevice(true, 2);
                } else if (tokenOnCreate == 4) {
                    disconnectBt();
                } else if (tokenOnCreate == 5) {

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

                    gpData = new byte[4];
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
                            // currentProcess moved to 1. On failure the start-fail dialog is shown
                            // and the link is closed.
                            if (mBluetoothLeService.sendData(sendVI(), "VI")) {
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
                    }
                } else if (tokenOnCreate == 6) {
                    lastMainId = mainId;
                    lastMainName = mainName;
                    userIdView.setText(mainName);

                    // Step 6 on the own account tests CREDIT_BALANCE for zero, whereas step 1
                    // tests ACNT_BALANCE.
                    if (TextUtils.isEmpty(mainId)) {
                        Log.e(TAG, "3300onResponse: " + AppConfig.CREDIT_BALANCE);
                        AppConfig.OFFLINE = getSharedPreferences("com.evvolin.kiosoft.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE).getString("offline", "1");
                        creditBalance.setText(Utils.formatMoney(AppConfig.CREDIT_BALANCE));
                        if (Integer.parseInt(AppConfig.CREDIT_BALANCE) == 0) {
                            home_add_founds.setVisibility(View.VISIBLE);
                        }
                        ll_refill.setVisibility(View.VISIBLE);
                    } else {
                        AppConfig.OFFLINE = "0";
                        creditBalance.setText("" + Utils.formatMoney(AppConfig.ACNT_BALANCE));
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
                    if (responseSize == 401) {

                        if (tokenOnCreate == 2) {
                            dismissProgressDialog();
                        } else if (tokenOnCreate == 3) {
                            dismissProgressDialog();
                        } else if (tokenOnCreate == 4) {
                            disconnectBt();
                        }

                    } else if (responseSize == 504) {

                        if (tokenOnCreate == 2) {
                            dismissProgressDialog();
                        } else if (tokenOnCreate == 3) {
                            dismissProgressDialog();
                        } else if (tokenOnCreate == 4) {
                            disconnectBt();
                        }

                    } else {

                        if (tokenOnCreate == 2) {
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

                        } else if (tokenOnCreate == 3) {
                            if ("0".equals(AppConfig.OFFLINE)) {
                                CommonDialog.openSingleDialog(mContext, getString(R.string.err_title_server_new), getString(R.string.err_refill_msg));
                            } else {
                                openProgressDialog(getString(R.string.washboard_process_popup));
                                scanLeDevice(true, 2);
                            }

                        } else if (tokenOnCreate == 4) {
                            disconnectBt();
                        }
                    }

                } else {
                    dismissProgressDialog();
                }

                // Runs for every non-200 code, after the step-specific handling above. A 401 then
                // also logs the user out with the session-expired message.
                disconnectBt();
                if (responseSize == 401) {
                    logout(getString(R.string.err_session_expired_msg));
                } else if (responseSize == 504) {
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

                // tokenOnCreate 1 has no case here, so a failed refresh for step 1 only redraws
                // from the cached values. Step 5 is handled after this block.
                if (tokenOnCreate == 2) {
                    if ("0".equals(AppConfig.OFFLINE)) {
                        CommonDialog.openSingleDialog(mContext, getString(R.string.err_title_server_new), getString(R.string.err_refill_msg));
                    } else {
                        //in case of offline
                        openProgressDialog(getString(R.string.washboard_process_popup));
                        scanLeDevice(true, 1);
                    }
                } else if (tokenOnCreate == 3) {
                    if ("0".equals(AppConfig.OFFLINE)) {
                        CommonDialog.openSingleDialog(mContext, getString(R.string.err_title_server_new), getString(R.string.err_refill_msg));
                    } else {
                        openProgressDialog(getString(R.string.washboard_process_popup));
                        scanLeDevice(true, 2);

                    }

                } else if (tokenOnCreate == 4) {
                    disconnectBt();
                } else if (tokenOnCreate == 6) {


                    // Restores the identity from before the step-6 request, since the new one
                    // could not be confirmed.
                    mainId = lastMainId;
                    mainName = lastMainName;

                    if (TextUtils.isEmpty(mainId)) {

                        AppConfig.OFFLINE = getSharedPreferences("com.evvolin.kiosoft.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE).getString("offline", "1");
                        creditBalance.setText(Utils.formatMoney(AppConfig.CREDIT_BALANCE));
                        home_add_founds.setVisibility(View.VISIBLE);
                        ll_refill.setVisibility(View.VISIBLE);

                    } else {
                        AppConfig.OFFLINE = "0";
                        creditBalance.setText("" + Utils.formatMoney(AppConfig.ACNT_BALANCE));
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
            if (tokenOnCreate == 5) {

                progressBarOn1();

                byte[] GP = new byte[4];
                for (int i = 0; i < 4; i++) {
                    if (ByteUtils.isEmpty(mToken)) {
                        GP[i] = 0x00;
                    } else {
                        GP[i] = mToken[i + 6];
                    }
                }

                gpData = new byte[4];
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
                }
            }
        }
    };



}
