/*
 * Checks the home screen's row of running cycles and the booking notifications of
 * NotificationService. home() writes a saved record (a JSON list, "/=0=/", then the save time), so
 * building MainActivity restores it as if the app had been away for a given time. cards() lays the
 * RecyclerView out and reads each card. book() stores bookings through SpUtils, and runService()
 * starts the service the home screen asked for. idle() moves the main looper's clock to reach
 * timer deadlines, and tearDown destroys every screen and the service built.
 */
package com.evvolin.kiosoft2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvolin.kiosoft2.RoomStatus.NotificationService;
import com.evvolin.kiosoft2.RoomStatus.SpUtils;
import com.evvolin.kiosoft2.RoomStatus.WashStatusBySave;
import com.evvolin.kiosoft2.config.AppConfig;
import com.evvolin.kiosoft2.config.ConfigManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** "My cycles", the cycle notification and its tap; the restore and booking rules. */
@RunWith(RobolectricTestRunner.class)
public class CyclesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every built screen so tearDown can pause, stop and destroy each one.
     */
    private final List<ActivityController<MainActivity>> screens = new ArrayList<>();
    private ServiceController<NotificationService> service;

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
        TestApp.signIn("12345");
        TestApp.bindBle();
    }

    @After
    public void tearDown() {
        for (ActivityController<MainActivity> c : screens) {
            c.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
        TestApp.server.stop();
    }

    /** A cycle "<label>" of Laundry A with ms left, as the start records it. */
    private static String cycle(int label, long left) {
        return "{\"deviceName\":\"W00000000000100123\",\"roomId\":\"R01\",\"roomName\":\"Room: Laundry A\",\"labelId\":\""
                + label + "\",\"uln\":\"100123\",\"remainingTime\":" + left + "}";
    }

    /** Saves the record a run that paused `away` ms ago would have left, and starts the home screen. */
    private MainActivity home(long away, String... cycles) {
        // The save time is now − away, so the restore subtracts away from each remainingTime.
        ConfigManager.saveCycleList("[" + String.join(",", cycles) + "]/=0=/" + (new Date().getTime() - away));
        return open();
    }

    private MainActivity open() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(c);
        TestApp.settle();
        return c.get();
    }

    /** "label|room|time|time colour" of each card of the row; none when the row is hidden. */
    private static List<String> cards(MainActivity a) {
        // Runs pending main-thread work first, so the row shows its latest state.
        ShadowLooper.idleMainLooper();
        List<String> out = new ArrayList<>();
        RecyclerView rv = a.findViewById(R.id.home_cycle_recyclerview);
        if (!a.findViewById(R.id.home_cucle_rel).isShown()) {
            return out;
        }
        // Measuring 1000 px wide and laying out makes the RecyclerView bind its cards, which
        // findViewByPosition needs.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1000, rv.getMeasuredHeight());
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View card = rv.getLayoutManager().findViewByPosition(i);
            TextView time = card.findViewById(R.id.cycle_item_time);
            out.add(((TextView) card.findViewById(R.id.cycle_item_maid)).getText() + "|"
                    + ((TextView) card.findViewById(R.id.cycle_item_roomid)).getText() + "|" + time.getText() + "|"
                    + (time.getCurrentTextColor() == a.getResources().getColor(R.color.col14) ? "gray" : "red"));
        }
        return out;
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void cycleCountsDownShowsFinishedForAnHourThenLeaves() {
        // 170000 ms shows as 2 min (whole minutes rounded down), and 60 s later 110000 ms shows 1
        // min.
        MainActivity a = home(0, cycle(7, 170000));
        long left = BaseActivity.cycleList.get(0).getRemainingTime();
        assertEquals(List.of("# 7|Laundry A|2 min|red"), cards(a));
        idle(60000);
        assertEquals(List.of("# 7|Laundry A|1 min|red"), cards(a));
        // Idling the rest of left ends the cycle, and the card turns to Finished in gray.
        idle(left - 60000);
        assertEquals(List.of("# 7|Laundry A|Finished|gray"), cards(a));
        // 3599 s after the end the card is still there. One more second makes a full hour, and the
        // card, its saved entry and its timer all go.
        idle(3599000);
        assertEquals(1, cards(a).size());
        idle(1000);
        assertEquals(List.of(), cards(a));
        assertTrue(ConfigManager.getCycleList().startsWith("[]/=0=/"));
        assertTrue(BaseActivity.machineTimerMap.isEmpty());
    }

    @Test
    public void restoreSubtractsTimeAwayKeepsTheFinishedHourAndDropsOlder() {
        // 30 min away: running, ended 20 min ago, in its hour with 50 min left, in its hour with 10 min left
        String inHour = ",\"inHour\":true}";
        MainActivity a = home(1800000, cycle(1, 2430000), cycle(2, 600000), cycle(3, 3000000).replace("}", inHour),
                cycle(4, 600000).replace("}", inHour));
        // Finished cards come first, then running ones. For a finished cycle remainingTime is what
        // is left of its hour: #2 has 60 − 20 = 40 min, #3 has 50 − 30 = 20 min. #1 has 2430000 −
        // 1800000 = 630000 ms, shown as 10 min. #4's 10 min were used up while away, so it is
        // dropped.
        assertEquals(List.of("# 2|Laundry A|Finished|gray", "# 3|Laundry A|Finished|gray", "# 1|Laundry A|10 min|red"), cards(a));
        List<Long> left = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            left.add(BaseActivity.cycleList.get(i).getRemainingTime());
            // A 30 s tolerance covers time spent building the screen.
            assertEquals(new long[] {2400000, 1200000, 630000}[i], left.get(i), 30000);
        }
        assertEquals(3, BaseActivity.machineTimerMap.size());
        String[] saved = ConfigManager.getCycleList().split("/=0=/");
        assertTrue(saved[0].contains("\"labelId\":\"3\"") && !saved[0].contains("\"labelId\":\"4\""));
        // The restore saves the record again with a fresh time.
        assertTrue(new Date().getTime() - Long.parseLong(saved[1]) < 60000);
        // each finished one stays for the rest of its hour
        idle(left.get(1) - 1000);
        assertEquals(3, cards(a).size());
        idle(1000);
        assertEquals(2, cards(a).size());
    }

    @Test
    @Config(qualifiers = "w411dp-h820dp")
    public void arrowsPageByFourAndTheGuideShowsFromFourCycles() {
        String[] many = new String[13];
        for (int i = 0; i < 13; i++) {
            // 13 cycles of 10, 20 … 130 min.
            many[i] = cycle(i + 1, 600000 * (i + 1));
        }
        MainActivity a = home(0, many);
        ImageView left = a.findViewById(R.id.cycle_click_left);
        ImageView right = a.findViewById(R.id.cycle_click_right);
        LinearLayoutManager lm = (LinearLayoutManager) ((RecyclerView) a.findViewById(R.id.home_cycle_recyclerview)).getLayoutManager();
        // the row starts at its far end (stack from end, reversed): the left arrow is gray
        assertEquals("gray blue", arrows(left, right));
        // a page of four cards fits between the arrows on the start's screen
        assertEquals(9, lm.findFirstCompletelyVisibleItemPosition());
        int first = lm.findFirstVisibleItemPosition();
        // The right arrow scrolls four cards toward position 0 over 3 s, and both arrows turn
        // blue.
        right.performClick();
        idle(3000);
        assertEquals(first - 4, lm.findFirstVisibleItemPosition());
        assertEquals("blue blue", arrows(left, right));
        left.performClick();
        idle(3000);
        // The left arrow goes back to the end, with 12 last visible and the left arrow gray again.
        assertEquals(12, lm.findLastVisibleItemPosition());
        assertEquals("gray blue", arrows(left, right));
        // a disconnect shows the cycle guide, which hides the arrows until it is closed
        a.disconnectBt();
        View got = a.getWindow().getDecorView().findViewById(R.id.guide_adddounds_got);
        assertEquals(View.GONE, left.getVisibility());
        got.performClick();
        assertEquals(View.VISIBLE, left.getVisibility());
    }

    private static String arrows(ImageView left, ImageView right) {
        // Tells the arrows apart by the drawable resource each was created from.
        return (shadowOf(left.getDrawable()).getCreatedFromResId() == R.drawable.click_left_blue ? "blue " : "gray ")
                + (shadowOf(right.getDrawable()).getCreatedFromResId() == R.drawable.click_right_blue ? "blue" : "gray");
    }

    /** Saves bookings as the room status screen would. */
    private static void book(String... washStatus) {
        // Stored under the signed-in user's id as a WashStatusBySave holding the given entries.
        SpUtils.putWashStatusBySave(RuntimeEnvironment.getApplication(),
                new Gson().fromJson("{\"washStatusList\":[" + String.join(",", washStatus) + "]}", WashStatusBySave.class), AppConfig.USER_ID);
    }

    private static String washStatus(int label, boolean book, long endsIn) {
        // customId is 1_R01_<label>; endTime is now + endsIn, which is past for a negative endsIn.
        return "{\"customId\":\"1_R01_" + label + "\",\"book\":" + book + ",\"endTime\":" + (System.currentTimeMillis() + endsIn)
                + ",\"roomName\":\"Laundry A\",\"roomId\":\"R01\",\"label_id\":\"" + label + "\"}";
    }

    /** Runs the service the home screen started. */
    private NotificationService runService() {
        Intent started = shadowOf(app).getNextStartedService();
        // The home screen also starts a service whose class name holds Bluetooth; those are
        // skipped.
        while (started.getComponent().getClassName().contains("Bluetooth")) {
            started = shadowOf(app).getNextStartedService();
        }
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        // Built from the started Intent, so the service gets what the home screen sent.
        service = Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
        return service.get();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void bookedMachineIsNotifiedFiveMinutesBeforeItsEnd() {
        open();
        // Ends in 20 min, so the notice is due 5 min before, at 15 min.
        book(washStatus(7, true, 20 * 60000));
        runService();
        // Nothing is posted 1 s before 15 min; 2 s later there is exactly one.
        idle(15 * 60000 - 1000);
        assertEquals(0, notifications().size());
        idle(2000);
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals("PUSH_NOTIFY_ID", n.getChannelId());
        assertEquals("Machine # 7 will finish soon.", shadowOf(n).getContentTitle().toString());
    }

    @Test
    public void tappingTheNotificationShowsItOnTheHomeScreen() throws Exception {
        open();
        ActivityController<MainActivity> running = screens.get(0);
        NotificationService service = runService();
        // Two notifications are posted. The older tap must still carry machine 7's details, not be
        // overwritten by the second.
        service.sendFinishCycleNotification("Machine # 7 will finish soon.", "Washer 7 in Laundry A", "Laundry A", "R01", "7");
        Notification older = notifications().get(0);
        service.sendFinishCycleNotification("Machine # 8 will finish soon.", "Washer 8 in Laundry A", "Laundry A", "R01", "8");
        older.contentIntent.send(); // the older one still opens its own machine
        ShadowLooper.idleMainLooper();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Handling the tap stores its message in MyApplication.CycleFinishedInfo.
        assertEquals("Washer 7 in Laundry A", MyApplication.CycleFinishedInfo);
        // the home screen brought back (onNewIntent), and a new one (onCreate)
        running.newIntent(tap);
        assertDialogThenCleared();
        // Set to another value. The fresh screen still shows machine 7's text, so it does not
        // reuse what is left in this field.
        MyApplication.CycleFinishedInfo = "x";
        screens.add(Robolectric.buildActivity(MainActivity.class, tap).setup());
        assertDialogThenCleared();
    }

    private static void assertDialogThenCleared() {
        ShadowLooper.idleMainLooper();
        androidx.appcompat.app.AlertDialog d = null;
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            // Keeps the last androidx AlertDialog shown; d stays null if there is none, and the
            // check below then throws.
            d = shown instanceof androidx.appcompat.app.AlertDialog ? (androidx.appcompat.app.AlertDialog) shown : d;
        }
        assertTrue(d.isShowing());
        assertEquals("Machine # 7 will finish soon.", ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Washer 7 in Laundry A", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        // OK closes the dialog and clears CycleFinishedInfo to empty.
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("", MyApplication.CycleFinishedInfo);
    }

    @Test
    public void onlyBookedCyclesEndingAfterTheLeadTimeAreNotifiedOnceEach() {
        open();
        // #1 is not booked, #2 ended 1 min ago, #3 ends in 4 min (inside the 5 min lead), and #4
        // ends in 10 min.
        book(washStatus(1, false, 20 * 60000), washStatus(2, true, -60000), washStatus(3, true, 4 * 60000),
                washStatus(4, true, 10 * 60000));
        runService();
        WashStatusBySave kept = SpUtils.getWashStatusBySave(app, AppConfig.USER_ID);
        // Two of the four are kept, with #3 first.
        assertEquals(2, kept.getWashStatusList().size());
        assertEquals("3", kept.getWashStatusList().get(0).getLabel_id());
        // machine 4 booked again, now ending 3 min later: its timer is replaced, not doubled
        idle(60000);
        book(washStatus(4, true, 13 * 60000));
        // Posting an empty WashStatusBySave on EventBus makes the service read the bookings again.
        EventBus.getDefault().post(new WashStatusBySave());
        // #4's old timer was due 5 min after the start, so nothing posted 6 min in shows it was
        // replaced. The new one is due 13 − 5 = 8 min after rebooking.
        idle(5 * 60000);
        assertEquals(0, notifications().size());
        // 8 min 10 s after rebooking there is one notice, for #4; #3, inside the lead, is never
        // notified.
        idle(3 * 60000 + 10000);
        assertEquals(1, notifications().size());
        assertEquals("Machine # 4 will finish soon.", shadowOf(notifications().get(0)).getContentTitle().toString());
        idle(10 * 60000);
        // Ten more minutes add none, so each machine is notified once.
        assertEquals(1, notifications().size());
    }
}
