package com.evvolin.kiosoft2;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.BindView;

import com.app.hubert.guide.NewbieGuide;
import com.app.hubert.guide.core.Controller;
import com.app.hubert.guide.listener.OnGuideChangedListener;
import com.app.hubert.guide.model.GuidePage;
import com.evvolin.kiosoft2.config.AppConfig;
import com.evvolin.kiosoft2.models.CheckInviteResponse;
import com.evvolin.kiosoft2.models.CheckMachine;
import com.evvolin.kiosoft2.modules.WbApiModule;
import com.evvolin.kiosoft2.refactor.bt.IBTMainView;
import com.evvolin.kiosoft2.responseModels.NormalResponse;
import com.evvolin.kiosoft2.services.BluetoothLeService;
import com.evvolin.kiosoft2.utils.CenterDialog;
import com.evvolin.kiosoft2.utils.CommonDialog;
import com.evvolin.kiosoft2.utils.Utils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class MainActivity extends BaseActivity implements IBTMainView, CenterDialog.OnCenterItemClickListener {

    private String TAG = "robin";

    private String TAG1 = "btbt";
    @BindView(R.id.start_btn)
    RelativeLayout primaryBtn;
    @BindView(R.id.manual_btn)
    RelativeLayout secondaryBtn;

    private BluetoothLeService mBluetoothLeService;

    private String mDeviceName = "";
    boolean mProgressed = false;

    boolean tokenApiCalled = false;
    boolean BOTTOM_SHEET_OPEN = true;
    boolean BOTTOM_SHEET_CLOSE = false;
    boolean isStack = false;
    int currentProcess = 0;

    boolean ifsave = true;
    private boolean isShowDialog = true;

    String newBTInputNum = "";
    private int inviteTimes = 0;

    private List<CheckInviteResponse.DataBean> beans = new ArrayList<>();
    private boolean ifDialogShow = false;

    private String inputLabelId = "";

    private Handler mHandler1 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0x111) {
                pdialog.setProgress(status);
            }
        }
    };
    ProgressDialog pdialog;

    int status;
    int tokenOnCreate;

    TextView bottomSheetLabelId;
    TextView bottomSheetInst;
    TextView bottomSheetToStart;
    TextView bottomSheetMoney;
    ImageView ivTopBac;

    Dialog topOffDialog;
    ProgressDialog progressDialog;
    private AlertDialog commDialog;

    Dialog priceDialog;

    boolean supportVendingMachine;

    String pulseEnterMachineLabelId = "";

    @BindView(R.id.cycle_click_left)
    ImageView cycle_click_left;

    @BindView(R.id.cycle_click_right)
    ImageView cycle_click_right;

    @BindView(R.id.view1)
    View view1;

    HashMap<String, CheckMachine> checkMachineMap;

    private boolean bTopOffOking = false;

    private void uploadCheckMachine() {
        StringBuffer problem_serial_number = new StringBuffer();
        StringBuffer problem_label_id = new StringBuffer();
        StringBuffer problem_src = new StringBuffer();
        StringBuffer problem_XXX = new StringBuffer();

        for (String key1 : checkMachineMap.keySet()) {
            CheckMachine checkMachine1 = checkMachineMap.get(key1);
            // A name must have at least 15 characters, or the substring calls throw. Characters
            // 2–8, 9–14 and 15 onward are compared as separate fields. A name matching either
            // placeholder, in any letter case, is reported under problem_not_setup.
            boolean isXXX = checkMachine1.getMachineName().substring(2, 9).equalsIgnoreCase("XXXXXXX") ||
                    checkMachine1.getMachineName().substring(15).equalsIgnoreCase("XXX");
            if (isXXX) {
                checkMachine1.setXXXCheck(1);
                problem_XXX.append(checkMachine1.getMachineName() + ",");
            } else {
                checkMachine1.setXXXCheck(0);
            }

            // The copy leaves out only the current key, so each machine is compared with every
            // other one. With a single entry, the copy is empty and none of the three checks below
            // set their flags.
            HashMap<String, CheckMachine> tempMap = new HashMap<>(checkMachineMap);
            tempMap.remove(key1);
            //校验序列号
            for (String key2 : tempMap.keySet()) {
                CheckMachine checkMachine2 = tempMap.get(key2);
                // Characters 9–14 must be unique. The first other machine with the same six
                // characters sets the flag to 1 and stops the loop, so each name is listed at most
                // once.
                boolean isQualified = checkMachine1.getMachineName().substring(9, 15)
                        .equals(checkMachine2.getMachineName().substring(9, 15));
                if (isQualified) {
                    checkMachine1.setSerialNumberCheck(1);
                    problem_serial_number.append(checkMachine1.getMachineName() + ",");
                    break;
                } else {
                    checkMachine1.setSerialNumberCheck(0);
                }
            }

            //校验labelId
            for (String key2 : tempMap.keySet()) {
                CheckMachine checkMachine2 = tempMap.get(key2);
                // A "XXX" tail is never counted as a duplicate label, because it is already
                // reported as not set up.
                boolean isQualified = !checkMachine1.getMachineName().substring(15).equalsIgnoreCase("XXX")
                        && checkMachine1.getMachineName().substring(15)
                        .equals(checkMachine2.getMachineName().substring(15));
                if (isQualified) {
                    checkMachine1.setLabelIdCheck(1);
                    problem_label_id.append(checkMachine1.getMachineName() + ",");
                    break;
                } else {
                    checkMachine1.setLabelIdCheck(0);
                }
            }

            //校验src
            for (String key2 : tempMap.keySet()) {
                CheckMachine checkMachine2 = tempMap.get(key2);
                // This check passes when either name holds the placeholder or both share
                // characters 2–8. The first mismatch sets 0, lists the name and stops the loop.
                // Passes before that only set 1 again.
                boolean isQualified = checkMachine1.getMachineName().substring(2, 9)
                        .equalsIgnoreCase("XXXXXXX") || checkMachine2.getMachineName().substring(2, 9)
                        .equalsIgnoreCase("XXXXXXX") || checkMachine1.getMachineName().substring(2, 9)
                        .equals(checkMachine2.getMachineName().substring(2, 9));
                if (isQualified) {
                    checkMachine1.setSrcCheck(1);
                } else {
                    checkMachine1.setSrcCheck(0);
                    problem_src.append(checkMachine1.getMachineName() + ",");
                    break;
                }
            }
        }
        // Each list is built as "a,b," and loses its final comma here, so "A1,B2," becomes
        // "A1,B2". An empty list stays empty.
        if (problem_label_id.toString().endsWith(",")) {
            problem_label_id.delete(problem_label_id.length() - 1, problem_label_id.length());
        }
        if (problem_serial_number.toString().endsWith(",")) {
            problem_serial_number.delete(problem_serial_number.length() - 1, problem_serial_number.length());
        }
        if (problem_src.toString().endsWith(",")) {
            problem_src.delete(problem_src.length() - 1, problem_src.length());
        }
        if (problem_XXX.toString().endsWith(",")) {
            problem_XXX.delete(problem_XXX.length() - 1, problem_XXX.length());
        }

        Log.w(TAG1, "check: problem_label_id==" + problem_label_id);
        Log.w(TAG1, "check: problem_serial_number==" + problem_serial_number);
        Log.w(TAG1, "check: problem_src==" + problem_src);
        Log.w(TAG1, "check: problem_XXX==" + problem_XXX);

        Map<String, String> map = new HashMap<>();
        map.put("location_id", AppConfig.LOCATION_ID);
        map.put("problem_serial_number", problem_serial_number.toString());
        map.put("problem_machine_number", problem_label_id.toString());
        map.put("problem_src", problem_src.toString());
        map.put("problem_not_setup", problem_XXX.toString());

        // The upload is sent only when at least one list is non-empty. Its result is ignored on
        // both success and failure.
        if (!TextUtils.isEmpty(problem_serial_number.toString()) ||
                !TextUtils.isEmpty(problem_label_id.toString()) ||
                !TextUtils.isEmpty(problem_src.toString()) ||
                !TextUtils.isEmpty(problem_XXX.toString())) {
            WbApiModule.uploadCheckMachine(new retrofit2.Callback<NormalResponse>() {
                @Override
                public void onResponse(Call<NormalResponse> call, Response<NormalResponse> response) {
                }

                @Override
                public void onFailure(Call<NormalResponse> call, Throwable t) {

                }
            }, map);
        }
    }

    private void openProgressDialogGetToken(String laundryStatus) {
        // Resetting status to 0 makes the tick thread in getToken count a full five seconds again.
        status = 0;
        if (!pdialog.isShowing()) {
            // The show call is guarded because a dialog shown for a window that is gone can throw.
            // The failure is only logged.
            try {
                pdialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void openProgressDialog(String msg) {
        if (!progressDialog.isShowing()) {
            progressDialog.setMessage(msg);
            progressDialog.show();
        }
    }

    private void getToken(final int fromWhere) {
        openProgressDialogGetToken(getString(R.string.getting_token));
        new Thread() {
            @Override
            public void run() {
                super.run();
                // This thread counts status from 0 to 5, one step per second. For each step it
                // posts 0x111, so the progress dialog is updated on the handler's thread, not this
                // one.
                while (status < 5) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    status += 1;
                    mHandler1.sendEmptyMessage(0x111);

                }
            }
        }.start();

        tokenApiCalled = true;
        // Only calls with origin 1 turn the progress bar on, and only when neither progress
        // indicator is already visible.
        if (fromWhere == 1 && !progressDialog.isShowing() && !progressBar.isShown()) {
            progressBarOn();
        }
        // The origin code is kept in tokenOnCreate. Both token requests are sent for the same
        // mainId.
        tokenOnCreate = fromWhere;
        Log.e("robin", "2onItemClick:mainId:为 " + mainId);
        WbApiModule.getToken(tokenCallback, mainId);
        WbApiModule.getTokenold(tokenCallbackold, mainId);
    }

    private void verifyToken() {
        tokenApiCalled = true;
        if (!progressDialog.isShowing() && !progressBar.isShown()) {
            progressBarOn();
        }
        WbApiModule.verifyToken(verifyTokenCallback);
    }

    /**
     * This is synchronized so that merges from concurrent callbacks do not interleave. Duplicates
     * are judged by DataBean.equals.
     */
    private synchronized void addInvite(List<CheckInviteResponse.DataBean> beans) {
        for (CheckInviteResponse.DataBean bean : beans) {
            if (!this.beans.contains(bean)) {
                this.beans.add(bean);
            }
        }
    }

    /**
     * 显示接受邀请的Dialog
     */
    private void showInvitationDialog() {
        Log.i(TAG, "showInvitationDialog: 当前inviteTimes==" + inviteTimes);
        // Only the invitation at index inviteTimes is shown. When inviteTimes is past the end of
        // the list, nothing happens.
        if (inviteTimes <= beans.size() - 1) {
            String main_email = beans.get(inviteTimes).getMain_email();
            String applyid = beans.get(inviteTimes).getApply_id();
            View inflate = LayoutInflater.from(this).inflate(R.layout.layout_del, null);
            TextView text_content = inflate.findViewById(R.id.text_content);
            TextView text_title = inflate.findViewById(R.id.text_title);
            TextView tv_Del = inflate.findViewById(R.id.tv_Del);
            TextView tv_can = inflate.findViewById(R.id.tv_can);
            text_content.setText(getString(R.string.invitation_from) + main_email + getString(R.string.if_accept));
            tv_Del.setText(getString(R.string.declined));
            tv_can.setText(getString(R.string.accept));

            tv_Del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both buttons set isShowDialog back to true before the request, so the next
                    // invitation can open a dialog. "1" accepts and "0" declines.
                    commDialog.dismiss();
                    isShowDialog = true;
                    progressBarOn();
                    WbApiModule.sendInviteOperation(sendInviteOperationCallback, applyid, "0");
                }
            });
            tv_can.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    commDialog.dismiss();
                    isShowDialog = true;
                    progressBarOn();
                    WbApiModule.sendInviteOperation(sendInviteOperationCallback, applyid, "1");
                }
            });
            // While one invitation dialog is open, later calls build views but show nothing. The
            // dialog cannot be cancelled, so the user must choose one of the two buttons.
            if (isShowDialog) {
                commDialog = new AlertDialog.Builder(this)
                        .setView(inflate)
                        .create();
                commDialog.setCancelable(false);
                commDialog.setTitle(getString(R.string.account_invitation_title));
                isShowDialog = false;
                commDialog.show();
            }
        }
    }

    /**
     * 初始化首页按钮
     *
     * @param scanType
     */
    private void initScanType(String scanType) {
        // scanType must be a decimal integer, or this throws NumberFormatException. Types 2 and 3
        // show both buttons. Every other type shows only the manual-input button.
        int type = Integer.valueOf(scanType);
        switch (type) {
            case 2:
            case 3:
                secondaryBtn.setVisibility(View.VISIBLE);
                primaryBtn.setVisibility(View.VISIBLE);
                primaryBtn.setOnClickListener(manualInputBtnListener);
                secondaryBtn.setOnClickListener(scanQrBtnListener);
                break;
            default:
                primaryBtn.setVisibility(View.VISIBLE);
                primaryBtn.setOnClickListener(manualInputBtnListener);
                secondaryBtn.setVisibility(View.GONE);
                break;
        }
    }

    private void toggleBottomSheet(final boolean expand) {
        // Opening needs initPriceDialog to have run first, because priceDialog is not checked for
        // null on this path. Any open progress dialog is closed first so it does not stay over the
        // sheet.
        if (expand == BOTTOM_SHEET_OPEN) {
            dismissProgressDialog();
            if (supportVendingMachine) {
                ivTopBac.setBackground(getResources().getDrawable(R.drawable.ic_pop_bg_vending_machine));
            } else {
                ivTopBac.setBackground(getResources().getDrawable(R.drawable.ic_pop_bg));
            }
            priceDialog.show();
        } else {
            if (priceDialog != null && priceDialog.isShowing()) {
                priceDialog.dismiss();
            }
        }
    }

    private void initPriceDialog() {
        View dialogview = LayoutInflater.from(mContext).inflate(R.layout.bottomsheet_main, null);
        bottomSheetMoney = dialogview.findViewById(R.id.bottomsheet_money);
        bottomSheetLabelId = dialogview.findViewById(R.id.bottomsheet_labelid);
        bottomSheetInst = dialogview.findViewById(R.id.text_bottomsheet_inst);
        bottomSheetToStart = dialogview.findViewById(R.id.text_bottomsheet_tostart);
        ivTopBac = dialogview.findViewById(R.id.iv_top_bac);
        Button btnCancel = (Button) dialogview.findViewById(R.id.btn_bottomsheet_cancel);
        btnCancel.setOnClickListener(bottomSheetCancelListener);
        Button btnOK = (Button) dialogview.findViewById(R.id.btn_bottomsheet_ok);
        btnOK.setOnClickListener(bottomSheetOkListener);

        // The dialog is not cancelable, so only the cancel and OK buttons close it. It is anchored
        // to the bottom, uses the full screen width and is 400dp high.
        priceDialog = new Dialog(mContext, R.style.dialog2);
        priceDialog.setCancelable(false);

        priceDialog.setContentView(dialogview);
        Window window = priceDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = window.getAttributes();
        DisplayMetrics dm = new DisplayMetrics();
        //获取屏幕宽、高用
        window.getWindowManager().getDefaultDisplay().getMetrics(dm);
        params.width = dm.widthPixels;
        params.height = (int) Utils.dp2px(400, this);
        priceDialog.getWindow().setAttributes(params);
    }


    private void openInputVendor() {
        mProgressed = false;
        dismissProgressDialog();
        // The device name and label are cleared so that a value from an earlier attempt is not
        // reused when this entry is empty.
        mDeviceName = "";
        inputLabelId = "";
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(getString(R.string.washbaord_input_label_title));
        builder.setMessage(getString(R.string.washbaord_input_label_msg));
        final View inputVendorIdIView = getLayoutInflater().inflate(R.layout.item_input_vendorid, null);
        builder.setView(inputVendorIdIView);
        builder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancelling also drops the Bluetooth link, so no connection stays open without a
                // machine number.
                dialog.cancel();
                mBluetoothLeService.disconnect();
            }
        });
        builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String newNum = ((EditText) inputVendorIdIView.findViewById(R.id.item_input_vendorid)).getText().toString();
                if (newNum.length() != 3 && newNum.length() > 0) {
                    int i = 0;
                    while (i <= 3 - newNum.length()) {
                        newNum = "0" + newNum;
                        i++;
                    }
                }
                inputLabelId = newNum;
                newBTInputNum = newNum;
                pulseEnterMachineLabelId = newNum;
                // An empty entry leaves mDeviceName empty. That shows the invalid-number dialog,
                // and closing it opens this input dialog again.
                if (!"".equals(newNum)) {
                    mDeviceName = newNum;
                }
                if (!"".equals(mDeviceName)) {
                    if (isNetworkAvailable()) {
                        getToken(3);
                    } else {
                        // Without a network, OFFLINE "0" stops here with an error. Any other value
                        // falls back to a Bluetooth scan.
                        if ("0".equals(AppConfig.OFFLINE)) {
                            CommonDialog.openSingleDialog(mContext, getString(R.string.err_title_server_new), getString(R.string.err_refill_msg));
                        } else {
                            openProgressDialog(getString(R.string.washboard_process_popup));
                            scanLeDevice(true, 2);
                        }
                    }
                } else {
                    CommonDialog.openSingleDialog(mContext, getString(R.string.machine_number_invalid), getString(R.string.enter_found_number), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            openInputVendor();
                        }
                    });
                }

                ((InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0,
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
    }

    /**
     * This does the same reset as disconnectBt but skips saving the token and the guide overlay.
     */
    public void disconnectBtUN() {
        dismissProgressDialog();
        progressBarOff();
        progressBarOff1();
        // The drawer is unlocked only when a top-off was in progress, and the flag is cleared so
        // this happens once.
        if (bTopOffOking) {
            bTopOffOking = false;
            if (drawer != null) {
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }
        toggleBottomSheet(BOTTOM_SHEET_CLOSE);
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
        }
        // Clearing these flags lets the next machine session start from the beginning.
        currentProcess = 0;
        mProgressed = false;
        isStack = false;
        ifDialogShow = false;
    }

    @Override
    public void disconnectBt() {

        // The token is saved unless ifsave was cleared. It is set back to true below, so a cleared
        // flag skips the save only for this one disconnect.
        if (ifsave) {
            saveGtToken();
        }
        Log.e(TAG, "disconnectBt: 断开蓝牙");
        // The guide appears only when there are four or more cycles. The two arrows are hidden
        // while it covers the screen and shown again when it is removed.
        if (cycleList.size() >= 4) {
            NewbieGuide.with(mActivity)
                    .setLabel("guide1")
                    .addGuidePage(GuidePage.newInstance()
                            .setLayoutRes(R.layout.guide_cycle, R.id.guide_adddounds_got)
                            .setEverywhereCancelable(false)
                    ).setOnGuideChangedListener(new OnGuideChangedListener() {
                @Override
                public void onShowed(Controller controller) {
                    cycle_click_right.setVisibility(View.GONE);
                    cycle_click_left.setVisibility(View.GONE);
                }

                @Override
                public void onRemoved(Controller controller) {
                    cycle_click_right.setVisibility(View.VISIBLE);
                    cycle_click_left.setVisibility(View.VISIBLE);
                }
            }).show();
        }
        ifsave = true;
        dismissProgressDialog();
        progressBarOff();
        progressBarOff1();
        if (bTopOffOking) {
            bTopOffOking = false;
            if (drawer != null) {
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }
        toggleBottomSheet(BOTTOM_SHEET_CLOSE);
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
        }
        currentProcess = 0;
        mProgressed = false;
        isStack = false;
        ifDialogShow = false;
    }

    private void dismissProgressDialogGetToken() {
        if (pdialog != null && pdialog.isShowing()) {
            pdialog.dismiss();
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void dismissBottomDialog() {
        if (topOffDialog != null && topOffDialog.isShowing()) {
            topOffDialog.dismiss();
        }
    }
}
