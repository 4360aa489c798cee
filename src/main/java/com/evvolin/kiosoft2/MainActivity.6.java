package com.evvolin.kiosoft2;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evvolin.kiosoft2.config.AppConfig;
import com.evvolin.kiosoft2.config.ConfigManager;
import com.evvolin.kiosoft2.modules.WbApiModule;
import com.evvolin.kiosoft2.refactor.bt.IBTMainView;
import com.evvolin.kiosoft2.responseModels.BalanceResponse;
import com.evvolin.kiosoft2.responseModels.ShellKeyResponse;
import com.evvolin.kiosoft2.responseModels.TokenResponse;
import com.evvolin.kiosoft2.responseModels.VerifyTokenResponse;
import com.evvolin.kiosoft2.services.BluetoothLeService;
import com.evvolin.kiosoft2.utils.ByteUtils;
import com.evvolin.kiosoft2.utils.CenterDialog;
import com.evvolin.kiosoft2.utils.CommonDialog;
import com.evvolin.kiosoft2.utils.Utils;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Home screen that shows the credit, bonus and card balances. It chains token requests, token
 * verification and Bluetooth commands, and it works through a queue of background token uploads
 * that is kept in a file.
 */
public class MainActivity extends BaseActivity implements IBTMainView, CenterDialog.OnCenterItemClickListener {

    @BindView(R.id.balance_card)
    TextView cardBalance;
    @BindView(R.id.balance_credit)
    TextView creditBalance;
    @BindView(R.id.balance_bonus)
    TextView bonusBalace;
    @BindView(R.id.bonus_bal_container)
    LinearLayout bonusBalContainer;
    @BindView(R.id.refill_rel)
    RelativeLayout refill_rel;
    @BindView(R.id.home_add_founds)
    ImageView home_add_founds;
    private String TAG = "robin";
    boolean isStartCycle = false; // 是否在进行正常的启动流程
    /**
     * Both callbacks clear this flag in onResponse and onFailure. A path that left it set would
     * block every later flow.
     */
    boolean tokenApiCalled = false; // 是否在调用tokenAPI, API调用完成之前不能再进行其他流程。

    /**
     * Step of the Bluetooth start flow. 0 is idle, and a verify success then starts a new cycle. 3
     * and 31 mean a token is being sent, 4 means FC was sent, and 5 means GV was sent.
     */
    int currentProcess = 0;
    private boolean isInAutoRefill = true;
    private boolean isStartInternet = true;

    private BluetoothLeService mBluetoothLeService;
    byte[] mTokenold;

     boolean supportVendingMachine;
     boolean canUpdate = false;
    String savedToken = "";
     String targetDeviceName = "";
     String targetDeviceNameToken = "";
    Gson gson;
    /**
     * Maps a device name to its pending tokens and is stored as JSON through
     * Utils.writeStringToFile. Tokens may carry an "UPDATE-" prefix, which is stripped before they
     * are verified.
     */
    private HashMap<String, ArrayList<String>> bgUploadMap;

    private boolean bBleStartCycle = false; // 是否在进行ble打开和启动的蓝牙连接流程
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


            String tokenFile = Utils.readStringFromFile();
            if (!TextUtils.isEmpty(tokenFile)) {

                Type typeUncover = new TypeToken<HashMap<String, ArrayList<String>>>() {
                }.getType();
                bgUploadMap = gson.fromJson(tokenFile, typeUncover);

                if (bgUploadMap != null) {
                    ArrayList arrayList = bgUploadMap.get(targetDeviceName);
                    if (arrayList != null) {
                        // The chain stops here if the current token is no longer listed for
                        // targetDeviceName.
                        if (arrayList.contains(targetDeviceNameToken)) { //bgUploadMap包括这个token，删除之
                            arrayList.remove(targetDeviceNameToken);
                            String toJson = gson.toJson(bgUploadMap);
                            // The file is rewritten after each removal, so the remaining queue
                            // survives if the chain breaks.
                            Utils.writeStringToFile(toJson);

                            if (arrayList.size() > 0) {
                                targetDeviceNameToken = (String) arrayList.get(0);
                                // For example, "UPDATE-AB12" is sent as "AB12".
                                WbApiModule.verifyTokenBackground(verifyToken4bgCallback, ((String) arrayList.get(0)).replace("UPDATE-", ""));
                            } else {
                                progressBarOff();
                                // This device's list is empty, so its key is dropped and the next
                                // device with pending tokens is picked.
                                bgUploadMap.remove(targetDeviceName);
                                String newJson = gson.toJson(bgUploadMap);
                                Utils.writeStringToFile(newJson);
                                Iterator<String> iterator = bgUploadMap.keySet().iterator();
                                while (iterator.hasNext()) {
                                    String k = iterator.next();
                                    Log.i("robin1", "onReceive: key= " + k + "  value= " + bgUploadMap.get(k));
                                    ArrayList<String> arrayList2 = bgUploadMap.get(k);
                                    if (arrayList2 == null || arrayList2.size() <= 0) {
                                        // Removing through the iterator avoids a
                                        // ConcurrentModificationException while walking keySet.
                                        // Empty or null lists are purged along the way.
                                        iterator.remove();
                                        Utils.writeStringToFile(gson.toJson(bgUploadMap));
                                    } else {
                                        targetDeviceName = k;
                                        targetDeviceNameToken= arrayList2.get(0);
                                        WbApiModule.verifyTokenBackground(verifyToken4bgCallback, arrayList2.get(0).replace("UPDATE-", ""));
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
                if((currentProcess == 31 || currentProcess == 3)&& bBleStartCycle)
                {
                    Log.e(TAG, "onResponse: 发送fc 3514");
                    if(mBluetoothLeService.sendDatabyString(token,"FC"))
                    {
                        bBleStartCycle = false;
                        currentProcess = 4;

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
                }else if(currentProcess == 0){ // if there is no blesending, start a new cycle.
                    getToken(1);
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
                            ArrayList<String> arrayList2 = bgUploadMap.get(k);
                            if (arrayList2 == null || arrayList2.size() <= 0) {
                                iterator.remove();
                                Utils.writeStringToFile(gson.toJson(bgUploadMap));
                            } else {
                                targetDeviceName = k;
                                targetDeviceNameToken= arrayList2.get(0);
                                WbApiModule.verifyTokenBackground(verifyToken4bgCallback, arrayList2.get(0).replace("UPDATE-", ""));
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
                if(currentProcess == 3 || currentProcess == 31)
                    saveUpdateToken(canUpdate,savedToken);
                if(currentProcess == 3 ||currentProcess == 31 ){
                    // Vending
                    if(supportVendingMachine){
                        progressBarOff();
                        dismissProgressDialog();
                        disconnectBt();
                        Toast.makeText(MainActivity.this, getString(R.string.start_success), Toast.LENGTH_LONG).show();
                        return;
                    }
                    Log.e(TAG, "onReceive: 2Command_GV" );
                    // GV has no payload. A successful send moves the flow to step 5.
                    if(mBluetoothLeService.sendData(null,"GV"))
                    {
                        currentProcess = 5;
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
        // The network failed, so the screen shows the cached balances, and step 3/31 continues as
        // on an error reply.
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
            if(currentProcess == 3 || currentProcess == 31)
                saveUpdateToken(canUpdate,savedToken);
            if(currentProcess == 3 ||currentProcess == 31){
                if(supportVendingMachine){
                    progressBarOff();
                    dismissProgressDialog();
                    disconnectBt();
                    Toast.makeText(MainActivity.this, getString(R.string.start_success), Toast.LENGTH_LONG).show();
                    return;
                }
               Log.e(TAG, currentProcess == 3 ? "onReceive: 3Command_GV" : "onReceive: 2Command_GV" );
                if(mBluetoothLeService.sendData(null,"GV"))
                {
                    currentProcess = 5;
                    progressBarOff();
                }
                else
                {
                    Log.e("0088", currentProcess == 3 ? "onResponse: 002" : "onResponse: 001" );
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

}
