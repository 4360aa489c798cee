package com.evvolin.kiosoft2;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import com.google.gson.Gson;
import com.evvolin.kiosoft2.config.AppConfig;
import com.evvolin.kiosoft2.config.ConfigManager;
import com.evvolin.kiosoft2.models.ChangeAccountResponse;
import com.evvolin.kiosoft2.models.CoinCollectionResponse;
import com.evvolin.kiosoft2.modules.WbApiModule;
import com.evvolin.kiosoft2.refactor.bt.IBTMainView;
import com.evvolin.kiosoft2.services.BluetoothLeService;
import com.evvolin.kiosoft2.utils.ByteUtils;
import com.evvolin.kiosoft2.utils.CenterDialog;
import com.evvolin.kiosoft2.utils.CommonDialog;
import com.evvolin.kiosoft2.utils.Utils;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends BaseActivity implements IBTMainView, CenterDialog.OnCenterItemClickListener {

    boolean isStack = false;

    int currentProcess = 0;

    private boolean isTimeOut = false;

    private String TAG = "taylor";

    Gson gson;

    int gttime = 0;

    boolean startButtonEnable = false;

    boolean startButtonPressed = false;

    private boolean isold = false;

    boolean canUpdate = false;

    String savedToken = "";

    String pulseEnterMachineLabelId = "";

    private boolean bBleStartCycle = false;

    boolean isHasMain = false;

    boolean supportNB;

    boolean supportVendingMachine;


    private BluetoothLeService mBluetoothLeService;

    private String mDeviceName = "";

    @BindView(R.id.ll_refill)
    LinearLayout ll_refill;

    @BindView(R.id.balance_credit)
    TextView creditBalance;

    @BindView(R.id.home_add_founds)
    ImageView home_add_founds;


    private HashMap<String, ArrayList<String>> bgUploadMap;


    private void detailsOkButtom() {

        pulseEnterMachineLabelId = "";

        isStack = false;

        if (supportNB) {
            isTimeOut = false;
            // The decimal text of gttime is what gets parsed, so cby.length can vary with the
            // counter. The packet below is therefore sized from the three lengths rather than
            // fixed.
            byte[] cby = ByteUtils.hexStringToByteArray(gttime + "");
            Log.e(TAG, "detailsOkButtom: " + (mVendPrice.length));
            Log.e(TAG, "detailsOkButtom: " + (cby.length));
            Log.e(TAG, "detailsOkButtom: " + (mToken.length));


            // Packet layout is price | counter | token; each copy offset is the sum of the lengths
            // before it.
            byte[] enterByte = new byte[mVendPrice.length + cby.length + mToken.length];

            System.arraycopy(mVendPrice, 0, enterByte, 0, mVendPrice.length);
            System.arraycopy(cby, 0, enterByte, mVendPrice.length, cby.length);
            System.arraycopy(mToken, 0, enterByte, mVendPrice.length + cby.length, mToken.length);

            Log.e(TAG, "5onReceive发送的GT: " + ByteUtils.byteArrayToHexString(mVendPrice, "%02X "));

            boolean connectGt = mBluetoothLeService.sendData(enterByte, "GT");

            if (connectGt) {
                // The counter only advances after a send that succeeded, so a failed start leaves
                // it unchanged for the next attempt.
                gttime++;//如果启动时发送成功，启动时的gt次数+1，

                // 30 marks the GT flow and 3 the SE flow; saveGtToken does nothing unless the
                // state is 31.
                currentProcess = 30;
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


            } else {// mConnect: false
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

            boolean connect = mBluetoothLeService.sendData(enterByte, "SE");

            if (connect) {

                currentProcess = 3;
                if (startButtonEnable) {//如果有启动功能，再看按钮是否已经按下
                    if (startButtonPressed) {
                        openProgressDialog(getString(R.string.washboard_process_popup2));
                    } else {
                        openProgressDialog(getString(R.string.washboard_process_popup));
                    }
                } else {
                    openProgressDialog(getString(R.string.washboard_process_popup2));
                }

            } else {// mConnect: false
                Log.w(TAG, "bottomSheetOkListener");
                ui_dialog_start_fail();
                disconnectBt();

            }
        }


    }


    /**
     * apply decides the step once the main account is found: getToken(6) if true, detailsOkButtom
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
                        for (ChangeAccountResponse.DataBean bean : list) {
                            if (bean.getEmail().equals(mainName)) {
                                isHasMain = true;
                                break;
                            }
                        }
                        if (isHasMain) {
                            if (apply) {
                                getToken(6);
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
    private static IntentFilter makeIntentFilter2() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        return intentFilter;
    }


    byte[] getGtByte;
    byte[] mToken;
    byte[] mTokenold;
    byte[] mTokennew;
    byte[] mVendPrice;
    /**
     * Works only while currentProcess is 31; otherwise it returns at once and leaves the progress
     * bar showing. Within the try, the order matters: verify, store the token, reload the token
     * arrays, then store the balance, list entry and upload state.
     */
    private void saveGtToken() {
        //如果当前状态不是31，说明状态不对
        if (currentProcess != 31) {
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
                Log.e(TAG, "gtonReceive: " + Utils.formatMoney(acntBal + ""));
                creditBalance.setText(Utils.formatMoney(acntBal + ""));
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
            Method method1;
            method1 = mBluetoothLeService.getClass().getDeclaredMethod("unexpectedClose");
            method1.setAccessible(true);
            method1.invoke(mBluetoothLeService);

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
        byte[] e8byte = null;
        try {
            e8byte = mEncrypt.encryptData(byteCmd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return e8byte;
    }

    /**
     * 离线Token存储，按设备名保存到 HashMap<String, List> 并写入文件
     */
    private void saveUpdateToken(boolean isUpdateToken, String str_token) {
        Log.i(TAG, "saveOfflineToken1: canUpdate==" + isUpdateToken);
        Log.i(TAG, "saveOfflineToken1: mDeviceName==" + mDeviceName);
        Log.i(TAG, "saveOfflineToken1: tokenList==" + str_token);
        ArrayList<String> list2 = null;
        // Tokens that need no upload are always appended to this device's list, so duplicates are
        // kept.
        if (!isUpdateToken) {// 无需上传证书
            if (bgUploadMap != null && bgUploadMap.get(mDeviceName) != null) {
                list2 = bgUploadMap.get(mDeviceName);
            } else {
                list2 = new ArrayList<String>();
            }
            list2.add(str_token);

            bgUploadMap.put(mDeviceName, list2);
        } else {  // 待上传
            // A list holds at most one "UPDATE-" entry. The first existing one is replaced in
            // place, otherwise the new one is appended. E.g. ["A", "UPDATE-B"] plus C becomes
            // ["A", "UPDATE-C"].
            String str_tokenUpdate = "UPDATE-" + str_token;
            if (bgUploadMap != null && bgUploadMap.get(mDeviceName) != null) {
                list2 = bgUploadMap.get(mDeviceName);
            } else {
                list2 = new ArrayList<String>();
            }
            Log.e(TAG, "saveUpdateToken: size==" + list2.size());
            if (list2.size() == 0) {
                list2.add(str_tokenUpdate);
            } else {
                boolean isUpdate = false;
                for (int i = 0; i < list2.size(); i++) {
                    String s = list2.get(i);
                    if (s.startsWith("UPDATE-")) {
                        isUpdate = true;
                        list2.set(i, str_tokenUpdate);
                        break;
                    }
                }
                if (!isUpdate) {
                    list2.add(str_tokenUpdate);
                }
            }
            Log.e(TAG, "saveUpdateToken: list2==" + list2);
            bgUploadMap.put(mDeviceName, list2);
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
}
