package com.evvolin.kiosoft2.RoomStatus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evvolin.kiosoft2.MainActivity;
import com.evvolin.kiosoft2.MyApplication;

/**
 * Tap on a cycle notification: keeps its text as the pending cycle message and opens the home
 * screen, which shows the title and content in a dialog.
 */
public class RoomStatusNotificationClickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MyApplication.CycleFinishedInfo = intent.getStringExtra("content");
        Intent main = new Intent(context, MainActivity.class);
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        main.putExtra("fromWhat", "cycleNotification");
        main.putExtra("title", intent.getStringExtra("title"));
        main.putExtra("content", intent.getStringExtra("content"));
        context.startActivity(main);
    }
}
