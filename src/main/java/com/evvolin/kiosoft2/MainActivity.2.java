package com.evvolin.kiosoft2;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import com.evvolin.kiosoft2.config.AppConfig;
import com.evvolin.kiosoft2.config.ConfigManager;
import com.evvolin.kiosoft2.modules.WbApiModule;
import com.evvolin.kiosoft2.refactor.bt.IBTMainView;
import com.evvolin.kiosoft2.services.BluetoothLeService;
import com.evvolin.kiosoft2.subaccount.ChangeAccountActivity;
import com.evvolin.kiosoft2.utils.CenterDialog;
import com.evvolin.kiosoft2.utils.Utils;

public class MainActivity extends BaseActivity implements IBTMainView, CenterDialog.OnCenterItemClickListener {

    private String TAG = "robin";
    private boolean isStartInternet = true;
    private BluetoothLeService mBluetoothLeService;

    /**
     * Runs on each connectivity broadcast; only a connected network triggers any of this work.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (info.isConnected()) {
                // Shown only when the success count is a nonzero multiple of 32 (32, 64, 96...),
                // and only while getNeedShowDialog() is false.
                if (ConfigManager.getSuccTimes() >= 32) {
                    if (ConfigManager.getSuccTimes() % 32 == 0) {
                        if (!ConfigManager.getNeedShowDialog()) {
                            // pick the rating dialog that fits the portal version
                            if (2380L > Utils.getNumberFromString(AppConfig.LAUNDRY_PORTAL_VERSION)) {
                                showRatingDialog();
                            } else {
                                showRatingDialogNew();
                            }
                        }
                    }
                }

                // The referral mark needs a referred account, a referred amount of "0" and at
                // least one normal success.
                if ("1".equals(AppConfig.REFERRED) && "0".equals(AppConfig.AMOUNT_REFERRED) && ConfigManager.getSuccTimes4Normal() > 0) {
                    setReferredMark();
                }
                progressBarOn();
                // sub-account info is only available on newer portal versions
                if(2100L < Utils.getNumberFromString(AppConfig.LAUNDRY_PORTAL_VERSION)){
                    WbApiModule.getAccountInfo(accountInfoCallback);
                }
                // The balance refresh is gated by isStartInternet, which starts true.
                if (MainActivity.this.isStartInternet) {
                    refreshBlance();
                }
            }
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {

            // Works only when bound to BluetoothLeService, whose binder is a LocalBinder.
            BluetoothLeService.LocalBinder localBinder = (BluetoothLeService.LocalBinder) service;
            mBluetoothLeService = localBinder.getService();
            if (!mBluetoothLeService.initialize(mActivity)) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }

            startScanSrc();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.i(TAG, "onServiceDisconnected: service 解绑了");
            // Cleared so the stale service is not used after the connection drops.
            mBluetoothLeService = null;
        }
    };

    View.OnClickListener changeAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent changeAccountIntent = new Intent(MainActivity.this, ChangeAccountActivity.class);
            // The displayed user id is passed trimmed; the result comes back under request code
            // 101.
            changeAccountIntent.putExtra("mainSub", userIdView.getText().toString().trim());
            startActivityForResult(changeAccountIntent, 101);
        }
    };
}
