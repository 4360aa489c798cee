package com.evvolin.kiosoft2;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.BindView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evvolin.kiosoft2.adapters.HomeCyclesAdapter;
import com.evvolin.kiosoft2.config.ConfigManager;
import com.evvolin.kiosoft2.models.HomeMachineTimerEvent;
import com.evvolin.kiosoft2.models.RoomStatus;
import com.evvolin.kiosoft2.refactor.bt.IBTMainView;
import com.evvolin.kiosoft2.utils.CenterDialog;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity implements IBTMainView, CenterDialog.OnCenterItemClickListener {
    Gson gson;
    
    @BindView(R.id.cycle_click_left)
    ImageView cycle_click_left;
    @BindView(R.id.cycle_click_right)
    ImageView cycle_click_right;
    @BindView(R.id.my_cycles_line)
    LinearLayout my_cycles_line;
    @BindView(R.id.home_cucle_rel)
    RelativeLayout home_cucle_rel;

    private String TAG = "robin";
    private HomeCyclesAdapter cyclesAdapter;

    private long savetime;
    int status;
    private com.evvolin.kiosoft2.dialog.AlertDialog ppDialog;
    private com.evvolin.kiosoft2.dialog.AlertDialog tcDialog;
    public static MyCountDownTimer ct;
    private boolean ifDialogShow = false;

    public class HomeWatcherReceiverMainAct extends BroadcastReceiver {
        private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
        private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
        private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Home and recent-apps presses end the Bluetooth session. The reason extra may be
            // missing; TextUtils.equals treats null as unequal.
            if (TextUtils.equals(action, Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                Log.i(TAG, "reason =" + reason);
                if (TextUtils.equals(SYSTEM_DIALOG_REASON_HOME_KEY, reason) || TextUtils.equals(SYSTEM_DIALOG_REASON_RECENT_APPS, reason)) {
                    disconnectBt();

                }
            }
        }
    }

    private void restartCycleStatus() {
                            
        Log.e(TAG, "获取到本地数据是: "+ConfigManager.getCycleList());
        Log.e(TAG, "statusMap是: "+ cycleList);
        Log.e(TAG, "1restartCycleStatus: " + ConfigManager.getCycleList());
        Log.e(TAG, "2restartCycleStatus: " + machineTimerMap.size());
        Log.e(TAG, "3restartCycleStatus: " + cycleList.size());
        // Restores from storage only when the in-memory list is empty; otherwise the running
        // timers are kept and only the views are refreshed (else branch).
        if (ConfigManager.getCycleList() != null && cycleList != null && cycleList.isEmpty()) {
            // The stored value is "<json list>/=0=/<save time in ms>", written in the same form
            // below and in onMachineFinish.
            String[] split = (ConfigManager.getCycleList()).split("/=0=/");
            // The list is replaced before the format check, so a stored value that does not split
            // into exactly two parts leaves an empty list and nothing is shown.
            cycleList = new ArrayList<RoomStatus>();
            Log.e(TAG, "restartCycleStatus: " + split.length);
            if (split.length == 2) {
                String saveData = split[0];
                String saveTime = split[1];

                cycleList = gson.fromJson(saveData, new TypeToken<List<RoomStatus>>() {
                }.getType());
                Log.e(TAG, "cycleList+size: " + cycleList.size());


                if (cycleList.size() > 0) {
                    // Time away since the last save, in ms, taken off every saved countdown.
                    Long diffTime = new Date().getTime() - Long.parseLong(saveTime);
                    Log.e(TAG, "获取到差值时间(毫秒)是: " + diffTime);
                    List<RoomStatus> data = new ArrayList<>();
                    List<RoomStatus> data5 = new ArrayList<>();
                    List<RoomStatus> data15 = new ArrayList<>();
                    for (int i = 0; i < cycleList.size(); i++) {
                        RoomStatus roomStatu = cycleList.get(i);
                        Long remainTime = roomStatu.getRemainingTime();
                        // Still running: e.g. 600000 ms left, 120000 ms away gives 480000 ms left.
                        if (remainTime > diffTime && !roomStatu.isInHour()) {
                            remainTime = remainTime - diffTime;
                            roomStatu.setRemainingTime(remainTime);
                            roomStatu.setInHour(false);
                            data.add(roomStatu);
                        } else if (remainTime > diffTime && roomStatu.isInHour()) {
                            remainTime = remainTime - diffTime;
                            roomStatu.setRemainingTime(remainTime);
                            roomStatu.setInHour(true);
                            data15.add(roomStatu);
                        } else if (remainTime + 3600000L > diffTime) {
                            // finished less than an hour ago: count down the rest of that hour
                            remainTime = 3600000L - (diffTime - remainTime);
                            roomStatu.setRemainingTime(remainTime);
                            roomStatu.setInHour(true);
                            data15.add(roomStatu);
                        } else {
                            data5.add(roomStatu);
                        }
                    }
                    cycleList.clear();
                    // Entries in the hour phase are listed before running ones.
                    cycleList.addAll(data15);
                    cycleList.addAll(data);
                    if (cycleList.size() > 0) {
                        my_cycles_line.setVisibility(View.VISIBLE);
                        home_cucle_rel.setVisibility(View.VISIBLE);
                    } else {
                        my_cycles_line.setVisibility(View.GONE);
                        home_cucle_rel.setVisibility(View.GONE);
                    }

                    // Saved again with a fresh time, so the next restore measures time away from
                    // now and does not subtract it twice.
                    savetime = new Date().getTime();
                    ConfigManager.saveCycleList(gson.toJson(cycleList) + "/=0=/" + savetime);
                    
                    Log.e(TAG, "restartCycleStatus: " + gson.toJson(statusMap) + "/=0=/" + new Date().getTime());

                    // Timers are keyed by "uln,roomId,labelId"; onMachineFinish uses the same key
                    // to replace or drop one.
                    machineTimerMap.clear();

                    for (int i = 0; i < cycleList.size(); i++) {
                        // One tick per minute per entry.
                        ct = new MyCountDownTimer(cycleList.get(i).getRemainingTime(), 60 * 1000, statusMap, parentList, cycleList.get(i));
                        ct.start();
                        machineTimerMap.put(cycleList.get(i).getUln() + "," + cycleList.get(i).getRoomId() + "," + cycleList.get(i).getLabelId(), ct);
                    }

                    // More than four entries: blue, clickable arrows. Exactly four: gray, not
                    // clickable. Fewer: arrows hidden.
                    if (cycleList.size() > 4) {
                        cycle_click_right.setImageDrawable(getResources().getDrawable(R.drawable.click_right_blue));
                        cycle_click_left.setImageDrawable(getResources().getDrawable(R.drawable.click_left_blue));
                        cycle_click_right.setVisibility(View.VISIBLE);
                        cycle_click_left.setVisibility(View.VISIBLE);
                        cycle_click_right.setClickable(true);
                        cycle_click_left.setClickable(true);
                        cycle_click_right.setOnClickListener(cycleRightListener);
                        cycle_click_left.setOnClickListener(cycleLeftListener);
                    } else if (cycleList.size() == 4) {
                        cycle_click_right.setImageDrawable(getResources().getDrawable(R.drawable.click_right_gray));
                        cycle_click_left.setImageDrawable(getResources().getDrawable(R.drawable.click_left_gray));
                        cycle_click_right.setVisibility(View.VISIBLE);
                        cycle_click_left.setVisibility(View.VISIBLE);
                        cycle_click_right.setClickable(false);
                        cycle_click_left.setClickable(false);
                    } else {
                        cycle_click_right.setVisibility(View.GONE);
                        cycle_click_left.setVisibility(View.GONE);
                    }
                    cyclesAdapter.updateAdapter(cycleList);

                    Log.e(TAG, "2machineTimerMap.size() : " + machineTimerMap.size());
                }
            }
        } else {
            Log.e(TAG, "restartCycleStatus: 有数据倒计时");
            if (cycleList.size() > 0) {
                my_cycles_line.setVisibility(View.VISIBLE);
                home_cucle_rel.setVisibility(View.VISIBLE);
            } else {
                my_cycles_line.setVisibility(View.GONE);
                home_cucle_rel.setVisibility(View.GONE);
            }
            if (cycleList.size() > 4) {
                cycle_click_right.setImageDrawable(getResources().getDrawable(R.drawable.click_right_blue));
                cycle_click_left.setImageDrawable(getResources().getDrawable(R.drawable.click_left_blue));
                cycle_click_right.setVisibility(View.VISIBLE);
                cycle_click_left.setVisibility(View.VISIBLE);
                cycle_click_right.setClickable(true);
                cycle_click_left.setClickable(true);
                cycle_click_right.setOnClickListener(cycleRightListener);
                cycle_click_left.setOnClickListener(cycleLeftListener);
            } else if (cycleList.size() == 4) {
                cycle_click_right.setImageDrawable(getResources().getDrawable(R.drawable.click_right_gray));
                cycle_click_left.setImageDrawable(getResources().getDrawable(R.drawable.click_left_gray));
                cycle_click_right.setVisibility(View.VISIBLE);
                cycle_click_left.setVisibility(View.VISIBLE);
                cycle_click_right.setClickable(false);
                cycle_click_left.setClickable(false);
            } else {
                cycle_click_right.setVisibility(View.GONE);
                cycle_click_left.setVisibility(View.GONE);
            }
            cyclesAdapter.updateAdapter(cycleList);
        }
    }
    

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMachineFinish(HomeMachineTimerEvent event) {
        // Tag 1 only refreshes the adapter; tag 2 also toggles the section by whether the data set
        // is empty.
        if (cyclesAdapter != null)
            cyclesAdapter.updateAdapter(event.getDataSet());
        if (cycleList.size() < 4) {
            cycle_click_right.setVisibility(View.GONE);
            cycle_click_left.setVisibility(View.GONE);
        }
        if (event.getTag() == 1) {
            // nothing more to do
        } else if (event.getTag() == 2) {
            if (event.getDataSet() != null && event.getDataSet().size() > 0) {
                my_cycles_line.setVisibility(View.VISIBLE);
                home_cucle_rel.setVisibility(View.VISIBLE);
            } else {
                my_cycles_line.setVisibility(View.GONE);
                home_cucle_rel.setVisibility(View.GONE);
            }

        } else if (event.getTag() == 14) {
            // An existing timer for the same machine is cancelled first, so no two timers count
            // down one entry.
            ct = machineTimerMap.get(event.getStatus().getUln()+","+event.getStatus().getRoomId()+","+event.getStatus().getLabelId());
            if (ct != null)
                ct.cancel();
            ct = new MyCountDownTimer(event.getStatus().getRemainingTime(), 60 * 1000, statusMap, parentList, event.getStatus());
            ct.start();
            machineTimerMap.put(event.getStatus().getUln()+","+event.getStatus().getRoomId()+","+event.getStatus().getLabelId(),ct);
            Log.e(TAG, "3machineTimerMap.size(): "+ machineTimerMap.size());
            // Saved with the current time so a later restore computes time away from here.
            savetime = new Date().getTime();
            ConfigManager.saveCycleList(gson.toJson(cycleList) + "/=0=/" + savetime);
        } else if (event.getTag() == 5) {
            // Tag 5 saves the list and drops the timer entry for that machine.
            savetime = new Date().getTime();
            ConfigManager.saveCycleList(gson.toJson(cycleList) + "/=0=/" + savetime);
            machineTimerMap.remove(event.getStatus().getUln()+","+event.getStatus().getRoomId()+","+event.getStatus().getLabelId());
            cyclesAdapter.updateAdapter(cycleList);
        }
    }

    /**
     * @des 单个torp off时间累加
     */
    private boolean addSingleTopOffTime(int[] values, String deviceName) {
        // Minutes rounded up, e.g. 90000 ms gives 2. With no matching device this is 0, and if
        // several match the last one counts.
        int remainingTime = getSingleRemainingTime(deviceName);//分钟；
       
        // values[0] is the ceiling for the total: refuses if one more step of values[4], plus the
        // running time, would pass it. E.g. values[0]=60, values[7]=10, values[4]=5, 30 min left:
        // 45 is within it, so the step is taken.
        if (values[7] + values[4] + remainingTime > values[0])
            return false;
        // values[5] is the step count; values[6] and values[7] are always rebuilt from it as base
        // + per-step * count, e.g. values[3]=0, values[4]=5, count 3 gives 15.
        values[5]++;
        values[6] = values[1] + values[2] * values[5];
        values[7] = values[3] + values[4] * values[5];
        return true;
    }

    private int getSingleRemainingTime(String deviceName){
        int remainingTime = 0;
        for (int i = 0; i < cycleList.size(); i++) {
            if (cycleList.get(i).getDeviceName().equals(deviceName)) {
                remainingTime = (int) Math.ceil(cycleList.get(i).getRemainingTime() / (60 * 1000.0));
            }
        }
        return remainingTime;
    }
    
    /**
     * @des 单个torp off时间累减
     */
    private boolean minusSingleTopOffTime(int[] values) {
        // The step count never drops below zero.
        if (values[5] <= 0)
            return false;
        values[5]--;
        values[6] = values[1] + values[2] * values[5];
        values[7] = values[3] + values[4] * values[5];
        return true;
    }

    @Override
    protected void onStop() {

        super.onStop();
        ifDialogShow = false;
        ppDialog.dismiss();
        tcDialog.dismiss();
    }
}
