/*
 * Keeps one countdown per booked machine and posts a notification shortly before that machine's
 * cycle ends. The bookings are read through SpUtils for AppConfig.USER_ID whenever the service is
 * started or a WashStatusBySave event arrives on the EventBus. checkStartDownTime then starts or
 * restarts a timer for each booked entry that is still more than Constant.NotifyTime from its end.
 * It cancels the timers of the other entries and saves the pruned list back. Timers live in the
 * static statusTimerMap, keyed by roomId + "," + labelId, and a finished timer posts a
 * notification whose tap goes to RoomStatusNotificationClickReceiver.
 */
package com.evvolin.kiosoft2.RoomStatus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.evvolin.kiosoft2.R;
import com.evvolin.kiosoft2.config.AppConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NotificationService extends Service {
    /**
     * Holds only the timer most recently started or cancelled; the map keeps each machine's timer.
     */
    protected MyCountDownTimer ct;
    private static final String PUSH_CHANNEL_ID = "PUSH_NOTIFY_ID";
    private static final String PUSH_CHANNEL_NAME = "PUSH_NOTIFY_NAME";
    /**
     * Used as both the notification id and the PendingIntent request code, then incremented after
     * each post. Notifications get ids 1, 2, 3 and so on, and none replaces another.
     */
    private static int PUSH_NOTIFICATION_ID = 1 ;
    /**
     * Static, so the timers are shared by every instance in the process and outlive a single
     * service instance.
     */
    protected static HashMap<String, MyCountDownTimer> statusTimerMap = new HashMap<String, MyCountDownTimer>();
    /**
     * One-second tick for every timer; onTick only logs.
     */
    protected  static  final  Long interval =1000l;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command re-runs the booking check, so starting the service again brings the
        // timers back in line with the saved list.
        checkStartDownTime();
        return super.onStartCommand(intent, flags, startId);
    }



    @Override
    public void onCreate() {
        super.onCreate();
        // Registering here and unregistering in onDestroy limits onMessageEvent to the service's
        // lifetime.
        EventBus.getDefault().register(this);
        Log.e("tag","服务被创建："+this.toString());
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: binding returns no binder.
        return null;
    }
    //在主线程中接收EventBus方法
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(WashStatusBySave saveBean){
        Log.e("","剩余left003: ");
        // The event's contents are ignored; the saved list is reloaded instead.
        checkStartDownTime();
    }


    /**
     * 发送通知
     * @param title 通知标题
     * @param text 通知内容
     * @param roomName 房间名称
     * @param roomId  房间号
     * @param labelId 是第几台机器
     */
    public void sendFinishCycleNotification(String title, String text, String roomName, String roomId, String labelId) {
        NotificationManager pushNotifyManage = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = null; //全部定义为push android 8.0以上要加channel
        // On API 26 and above a channel must exist before posting. Re-creating one with the same
        // values does nothing, so this runs on each call.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel pushNotifyChannel = new NotificationChannel(PUSH_CHANNEL_ID, PUSH_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            if (null != pushNotifyManage) {
                pushNotifyManage.createNotificationChannel(pushNotifyChannel);
            }
        }
        builder = new NotificationCompat.Builder(this, PUSH_CHANNEL_ID); //所有都定义为push 因为8.0的者一原因所以只能这样
        //创建跳转的通知
        Intent cIntent=new Intent(this,RoomStatusNotificationClickReceiver.class);
        cIntent.putExtra("title", title);
        cIntent.putExtra("content", text);
        cIntent.putExtra("roomName",roomName);
        cIntent.putExtra("roomId",roomId);
        cIntent.putExtra("labelId",labelId );
        // Each notification's request code is its notification id, so FLAG_UPDATE_CURRENT keeps
        // every machine's extras apart and a tap opens that notification's own machine.
        PendingIntent pintent = PendingIntent.getBroadcast(this, PUSH_NOTIFICATION_ID, cIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        // The text passed from onFinish is empty, so only the title shows. DEFAULT_ALL adds the
        // default sound, vibration and lights.
        builder.setContentTitle(title).setContentIntent(pintent).setContentText(text).setWhen(System.currentTimeMillis()).setSmallIcon(R.mipmap.launcher).setDefaults(Notification.DEFAULT_ALL);
        Notification pushNotification = builder.build();
        //点击后自动取消通知
        pushNotification.flags |=Notification.FLAG_AUTO_CANCEL;
        if (null != pushNotifyManage) {
            pushNotifyManage.notify(PUSH_NOTIFICATION_ID ++,pushNotification);
        }
    }

    /**
     * 开始倒计时
     * @param duration //持续时间
     * @param roomName 房间名称
     * @param roomId  房间号
     * @param labelId  机器Id 是几号机器
     */
    private  void startDownTime(Long duration,String roomName,String roomId,String labelId){
        //判断当前timer表中是否存在以启用的倒计时服务
        if(statusTimerMap.containsKey(roomId+","+labelId)){
            //如果有，判断是否打开如果打开了关闭
            ct=statusTimerMap.get(roomId+","+labelId);
            // Both branches start a new timer and store it under the key. This branch first
            // cancels the old timer, so a recomputed end time replaces the countdown instead of
            // adding a second one.
            if(ct!=null){
                ct.cancel();
            }
            //打开倒计时
            ct=new NotificationService.MyCountDownTimer(duration, interval, roomName,roomId,labelId);
            //开启倒计时
            this.ct.start();
            //存入容器
            statusTimerMap.put(roomId+","+labelId, ct);
        }else{
            //如果没有，直接开启
            ct=new NotificationService.MyCountDownTimer(duration, interval, roomName,roomId,labelId);
            //开启倒计时
            this.ct.start();
            //存入容器
            statusTimerMap.put(roomId+","+labelId, ct);
        }
    }

    /**
     * 关闭当前计数器
     * @param key  数据结构为房间Id+","+机器Id
     */
    private  void  cancelDownTime(String key){
        //判断当前timer表中是否存在以启用的倒计时服务
        if(statusTimerMap.containsKey(key)){
            // The timer is cancelled but left in the map; a later startDownTime for the same key
            // overwrites it.
            ct=statusTimerMap.get(key);
            //如果有，判断是否存在如果存在关闭
            if(ct!=null) {
                this.ct.cancel();
            }
        }

    }
    //当前执行中的计数器服务
    class   MyCountDownTimer extends CountDownTimer {
        /**
         * Identify the machine this timer belongs to, for the notification text and the customId
         * match in onFinish.
         */
        private  String roomName;
        private String roomId;
        private  String labelId;
        /**
         * @param millisInFuture 计算总时长
         * @param countDownInterval 计算时间间隔
         * @param roomName 房间名称
         * @param roomId  房间号
         * @param labelId  machineId 是第几台机器
         * */
        public MyCountDownTimer(long millisInFuture, long countDownInterval,String roomName,String roomId,String labelId) {
            // millisInFuture is the time left until the warning point, as computed in
            // checkStartDownTime.
            super(millisInFuture, countDownInterval);
            this.roomName=roomName;
            this.roomId=roomId;
            this.labelId=labelId;
        }

        /**
         * @param millisUntilFinished 剩余时间
         */
        @Override
        public void onTick(long millisUntilFinished) {
            Log.e("tag",roomName+":"+labelId+"倒计时剩余"+millisUntilFinished);
        }


        @Override
        public void onFinish() {
            //倒计时结束
            Log.e("tag",roomName+":"+labelId+"倒计时结束");
            // The bookings are read again here, so changes saved after the timer started are seen.
            WashStatusBySave cashBean=SpUtils.getWashStatusBySave(getApplicationContext(),AppConfig.USER_ID);
            if(cashBean!=null&&cashBean.getWashStatusList().size()>0){
                List<WashStatus> washStatusList=cashBean.getWashStatusList();
                //查找对应的预约项
                for(WashStatus status:washStatusList ){
                    // Entries are matched by a customId of the form LOCATION_ID + "_" + roomId +
                    // "_" + labelId.
                    if(status.getCustomId().equals(AppConfig.LOCATION_ID+"_"+roomId+"_"+labelId)){
                        //将其置为false
                        status.setObsolete(false);
                    }
                }
            }
            //将修改好的容器存到sep
            SpUtils.putWashStatusBySave(getApplicationContext(),cashBean,AppConfig.USER_ID);
            //发送通知
            sendFinishCycleNotification(getString(R.string.rs_machine_jin) + labelId + " " + getString(R.string.rs_will_complete_soon), "", roomName, roomId,labelId);
        }

        @NonNull
        @Override
        public String toString() {
            // Adds the room name and label to the default text so log lines show the machine.
            return super.toString() + "当前machine是:" + roomName+":"+labelId;
        }
    }

    /**
     * 检查是否需要启动倒计时
     */
    private void  checkStartDownTime(){
        //从sep种读取数据
        WashStatusBySave cashBean=SpUtils.getWashStatusBySave(this,AppConfig.USER_ID);
        //判断缓存池中是否有数据
        if (cashBean!=null&&cashBean.getWashStatusList().size()>0){
            //拿到Cash中的数据
            List<WashStatus> washStatusList=cashBean.getWashStatusList();
            //遍历数据集合
            for(WashStatus status:washStatusList ){
                //判断是否约定并且在预警时间之前
                if(status.getBook()&&status.getEndTime()-System.currentTimeMillis()>Constant.NotifyTime){
                    //如果是启动倒计时服务(当前时间与预警时间比较)
                    startDownTime(status.getEndTime()-Constant.NotifyTime-System.currentTimeMillis(),status.getRoomName(),status.getRoomId(),status.getLabel_id());
                }else {
                    //(当前时间与结束时间比较)
                    cancelDownTime(status.getRoomId()+","+status.getLabel_id());
                    //如果当前时间比结束时间大，数据项置true
                    if(status.getEndTime()-System.currentTimeMillis()<=0){
                        // Only entries past their end time are marked. An entry inside the warning
                        // window keeps its flag but loses its timer. Example: if NotifyTime were
                        // 300000 ms, an entry ending 600000 ms from now gets a 300000 ms timer.
                        // One ending 200000 ms from now gets none. One that ended 1000 ms ago is
                        // marked here and removed below.
                        status.setObsolete(true);
                    }
                }
            }
            //循环过滤掉没约定或者obsolete为true的数据项
            for (Iterator<WashStatus> iterator = washStatusList.iterator();iterator.hasNext();){
                // Removal goes through the iterator because the list changes while it is walked.
                // Unbooked and obsolete entries are both dropped before the shorter list is saved.
                WashStatus item=iterator.next();
                //如果是没预约、或者过期了，
                if(!item.getBook()||item.isObsolete()){
                    //不满足条件的从list中移除
                    iterator.remove();
                }
            }
            //过滤完把数据地传递给sep
            SpUtils.putWashStatusBySave(getApplicationContext(),cashBean,AppConfig.USER_ID);

        }else {
            //否则将所有的计数器服务关闭
            cancelAllDownTime();
        }
    }

    /**
     * 让所有计时器关闭的方法
     */
    private void cancelAllDownTime() {
        // Runs when no bookings are saved. Every timer in the map is cancelled, but the entries
        // stay until startDownTime overwrites them.
        Log.e("tag","cancelAllDownTime被调用");
        //让所有计时器关闭
        for(String key:statusTimerMap.keySet()){
            ct=statusTimerMap.get(key);
            Log.e("tag","ct为："+ct.toString());
            if(ct!=null){
                ct.cancel();
            }
        }

    }

}
