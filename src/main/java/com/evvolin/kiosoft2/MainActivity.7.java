package com.evvolin.kiosoft2;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import com.evvolin.kiosoft2.RoomStatus.Constant;
import com.evvolin.kiosoft2.RoomStatus.SpUtils;
import com.evvolin.kiosoft2.config.AppConfig;
import com.evvolin.kiosoft2.config.ConfigManager;
import com.evvolin.kiosoft2.models.AccountInfoResponse;
import com.evvolin.kiosoft2.models.CheckInviteResponse;
import com.evvolin.kiosoft2.models.PolicyVersionResponse;
import com.evvolin.kiosoft2.models.SelectLanguageResponse;
import com.evvolin.kiosoft2.models.ValidateUserResponse;
import com.evvolin.kiosoft2.modules.WbApiModule;
import com.evvolin.kiosoft2.refactor.bt.IBTMainView;
import com.evvolin.kiosoft2.responseModels.AutoRefillResponse;
import com.evvolin.kiosoft2.responseModels.LocationResponse;
import com.evvolin.kiosoft2.responseModels.NewMessageResponse;
import com.evvolin.kiosoft2.services.BluetoothLeService;
import com.evvolin.kiosoft2.utils.AppDict;
import com.evvolin.kiosoft2.utils.CenterDialog;
import com.evvolin.kiosoft2.utils.CommonDialog;
import com.evvolin.kiosoft2.utils.Utils;
import com.evvolin.kiosoft2.widget.WebViewWithProgress;
import java.util.ArrayList;
import java.util.HashSet;

import retrofit2.Call;
import retrofit2.Response;

public class MainActivity extends BaseActivity implements IBTMainView, CenterDialog.OnCenterItemClickListener
{
    private String TAG = "robin";

    private boolean bTopOffOking = false;

    int deviceCount = 0;
    String srcSaved ="";


    private BluetoothLeService mBluetoothLeService;



    private AlertDialog commDialog;
    private com.evvolin.kiosoft2.dialog.AlertDialog tcDialog;
    private com.evvolin.kiosoft2.dialog.AlertDialog ppDialog;



    @BindView(R.id.balance_bonus)
    TextView bonusBalace;

    @BindView(R.id.view1)
    View view1;


    private boolean isInAutoRefill=true;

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
                            String baseURL = "";
                            baseURL = AppConfig.WASHBOARD_URL+ Constant.PP_URL+path;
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
                            String baseURL = "";
                            baseURL = AppConfig.WASHBOARD_URL+ Constant.TC_URL+path;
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

    HashSet<String> srcSet ;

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
                getToken(1);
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

    private int inviteTimes=0;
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
            DrawableCanOpen();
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
            DrawableCanOpen();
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

    private ScanCallback mScanCallback4AutoDetect;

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
}
