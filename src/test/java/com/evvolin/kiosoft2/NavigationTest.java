/*
 * Robolectric tests of navigation from the home drawer and bottom tabs, back handling, the room
 * and history screens, the refill and credit buttons, privacy consent and the rating prompt after
 * a reader start. Its static helpers are shared with NavigationRulesTest: open builds and settles
 * an activity, home also drains the screens it started on its own, and shown, alert, alertText and
 * press act on the newest dialog still showing. started consumes one started intent per call, so
 * tests drain or read intents in the order the clicks produced them. ReaderLink's shadow is
 * installed so a FakeReader can advertise to the app over BLE.
 */
package com.evvolin.kiosoft2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;

import com.evvolin.kiosoft2.RoomStatus.NewRoomStatusActivity;
import com.evvolin.kiosoft2.RoomStatus.NewRoomsActivity;
import com.evvolin.kiosoft2.config.AppConfig;
import com.evvolin.kiosoft2.config.ConfigManager;
import com.evvolin.kiosoft2.utils.CenterDialog;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import reader.FakeReader;
import reader.ReaderLink;

/** Navigation, rooms, histories and the remaining home-screen dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderLink.ShadowReaderDevice.class)
public class NavigationTest {
    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
        TestApp.signIn("12345");
        TestApp.bindBle();
    }

    @After
    public void tearDown() {
        TestApp.server.stop();
    }

    /**
     * setup runs create, start and resume; settle then lets posted work and server replies finish
     * before the caller looks at views.
     */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T a = Robolectric.buildActivity(screen, intent).setup().get();
        TestApp.settle();
        return a;
    }

    /** The home screen, with the requests it started on its own (Bluetooth enable) taken away. */
    static MainActivity home() {
        // getNextStartedActivity removes each intent it returns, so the empty loop drains every
        // start the home screen made on its own, and later started calls see only what the test
        // causes.
        MainActivity a = open(MainActivity.class, null);
        while (shadowOf(a).getNextStartedActivity() != null) {
        }
        return a;
    }

    /** Lets the drawer's slide run to its end (nothing draws under Robolectric). */
    static void slide(BaseActivity a) {
        // One hundred 16 ms frames give about 1.6 seconds, enough for the drawer's scroller to
        // reach its end, since computeScroll is what advances it.
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            a.drawer.computeScroll();
        }
    }

    /** Class name of the next screen the activity started, or null. */
    static String started(Activity a) {
        // Consumes the intent it reads, so two calls return two different starts.
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    static String text(Dialog d, int id) {
        // Searches the whole window, so title and content views of custom dialogs are found too.
        return text(d.getWindow().getDecorView(), id);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static AlertDialog alert() {
        return (AlertDialog) shown();
    }

    /** The dialog shown last that is still on screen. */
    static Dialog shown() {
        // Dismissed dialogs stay in the shown list, so the search runs from newest to oldest and
        // skips any that are no longer showing; it gives null when none is open.
        List<Dialog> all = ShadowDialog.getShownDialogs();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).isShowing()) {
                return all.get(i);
            }
        }
        return null;
    }

    /** Its message, or its title when it has none. */
    static String alertText() {
        // Falls back to the title when the message view is missing or its text is empty.
        TextView m = alert().findViewById(android.R.id.message);
        return m != null && m.getText().length() > 0 ? m.getText().toString()
                : ((TextView) alert().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    static void press(int button) {
        // Settles after the click so any follow-up dialog or screen exists before the next check.
        alert().getButton(button).performClick();
        TestApp.settle();
    }

    @Test
    public void drawerAndTabsOpenTheirScreens() {
        MainActivity a = home();
        Menu menu = a.mNavigationView.getMenu();
        // Each of the three items starts its screen. After Refer and Home, the Request Service tab
        // leaves the queue empty, so none of those three started anything.
        menu.performIdentifierAction(R.id.nav_roomstatus, 0);
        assertEquals(NewRoomsActivity.class.getName(), started(a));
        menu.performIdentifierAction(R.id.nav_history, 0);
        assertEquals(UsageHistoryActivity.class.getName(), started(a));
        menu.performIdentifierAction(R.id.nav_refund, 0);
        assertEquals(RefundHistoryActivity.class.getName(), started(a));
        menu.performIdentifierAction(R.id.nav_refer, 0);
        menu.performIdentifierAction(R.id.nav_home, 0);
        a.findViewById(R.id.bottom_request_service).performClick();
        assertNull(started(a));
        a.findViewById(R.id.bottom_room_status).performClick();
        assertEquals(NewRoomsActivity.class.getName(), started(a));
        // The rooms screen has its own drawer, and its Home item returns to MainActivity.
        NewRoomsActivity rooms = open(NewRoomsActivity.class, null);
        rooms.mNavigationView.getMenu().performIdentifierAction(R.id.nav_home, 0);
        assertEquals(MainActivity.class.getName(), started(rooms));
    }

    @Test
    public void backClosesDrawerThenProgressThenLeavesAndPauseEndsTheSession() {
        // The controller is kept so the test can pause and resume this same activity later.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        TestApp.settle();
        Intent service;
        // Started services are discarded in order until NotificationService is reached.
        do {
            service = shadowOf(a).getNextStartedService();
        } while (!service.getComponent().getClassName().endsWith("NotificationService"));
        a.drawer.openDrawer(GravityCompat.START, false);
        // With both the drawer and the progress bar up, the first back only closes the drawer, the
        // second hides the progress bar, and neither finishes the screen.
        a.progressBarOn();
        a.onBackPressed();
        slide(a);
        assertFalse(a.drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(View.VISIBLE, a.progressBar.getVisibility());
        a.onBackPressed();
        assertEquals(View.GONE, a.progressBar.getVisibility());
        assertFalse(a.isFinishing());
        // A GATT-connected broadcast marks a machine exchange as running.
        a.sendBroadcast(new Intent("com.evvolin.kiosoft.ACTION_GATT_CONNECTED"));
        TestApp.settle();
        assertTrue(a.mProgressed);
        ConfigManager.saveCycleList("");
        // Pausing ends it and writes a cycle list starting with the checked prefix into the
        // emptied setting.
        c.pause();
        assertFalse(a.mProgressed);
        assertTrue(ConfigManager.getCycleList().startsWith("[]/=0=/"));
        c.resume();
        TestApp.settle();
        // After resume, with nothing open, back finishes the screen.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void roomTapShowsTheRoomsWashersAndDryers() {
        // An end time ten minutes (600000 ms) ahead puts machine 100123 in use, shown in red as
        // the first washer.
        TestApp.server.state().machine_end.put("100123", System.currentTimeMillis() + 600000);
        NewRoomsActivity rooms = open(NewRoomsActivity.class, null);
        ListView list = rooms.findViewById(R.id.room_list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Laundry A", text(row, R.id.room_item_name));
        row.performClick();
        // The room screen finishes after starting the status screen, which is then opened with
        // that intent.
        TestApp.waitFor(rooms::isFinishing);
        Intent next = shadowOf(rooms).getNextStartedActivity();
        NewRoomStatusActivity status = open(NewRoomStatusActivity.class, next);
        assertEquals("Laundry A", status.mTitle.getText().toString());
        ListView washers = status.findViewById(R.id.room_status_washers);
        ListView dryers = status.findViewById(R.id.room_status_dryers);
        View w = washers.getAdapter().getView(0, null, washers);
        View d = dryers.getAdapter().getView(0, null, dryers);
        assertEquals("In Use", text(w, R.id.rs_ws_status));
        assertEquals("Available", text(d, R.id.rs_dr_status));
        assertEquals(status.getColor(R.color.color_red), ((TextView) w.findViewById(R.id.rs_ws_status)).getCurrentTextColor());
    }

    @Test
    public void refundItemOpensTheAccountsRefunds() {
        MainActivity a = home();
        assertTrue(a.mNavigationView.getMenu().findItem(R.id.nav_refund).isVisible());
        a.mNavigationView.getMenu().performIdentifierAction(R.id.nav_refund, 0);
        // The refund screen is opened with the exact intent the drawer item started, so it lists
        // this account's single refund.
        RefundHistoryActivity r = open(RefundHistoryActivity.class, shadowOf(a).getNextStartedActivity());
        ListView list = r.findViewById(R.id.refund_history_list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The row shows the date, the amount as dollars, the card's last four after a mask, and
        // the mapped status.
        assertEquals("2025-01-10|$5.00|**** 1234|Processed", text(row, R.id.history_refund_date) + "|"
                + text(row, R.id.history_refund_money) + "|" + text(row, R.id.history_bank_card) + "|"
                + text(row, R.id.history_refund_status));
    }

    @Test
    public void usageHistoryBindsItsViewsAndTheMenuIconOpensTheDrawer() {
        UsageHistoryActivity u = open(UsageHistoryActivity.class, null);
        // With no usage history the not-found view shows, and the action bar menu icon opens the
        // drawer.
        assertEquals(View.VISIBLE, u.historyNotFound.getVisibility());
        u.findViewById(R.id.actionbar_menu_icon).performClick();
        slide(u);
        assertTrue(u.drawer.isDrawerOpen(GravityCompat.START));
        // A fresh bind and unbind nulls the bound fields, showing that list and historyNotFound
        // are ButterKnife views.
        Unbinder b = ButterKnife.bind(u);
        b.unbind();
        assertNull(u.list);
        assertNull(u.historyNotFound);
    }

    @Test
    public void refillAndCreditOpenTheirScreensUnlessAMachineExchangeRuns() {
        MainActivity a = home();
        // The reload button, the add-funds view and the refill row all open RefillActivity, and
        // the credit button opens CreditActivity.
        a.findViewById(R.id.main_reload_btn).performClick();
        assertEquals(RefillActivity.class.getName(), started(a));
        a.findViewById(R.id.home_add_founds).performClick();
        assertEquals(RefillActivity.class.getName(), started(a));
        a.findViewById(R.id.refill_rel).performClick();
        assertEquals(RefillActivity.class.getName(), started(a));
        a.findViewById(R.id.edit_credit_btn).performClick();
        assertEquals(CreditActivity.class.getName(), started(a));
        // Once a GATT connection marks an exchange as running, both buttons start nothing.
        a.sendBroadcast(new Intent("com.evvolin.kiosoft.ACTION_GATT_CONNECTED"));
        TestApp.settle();
        a.findViewById(R.id.main_reload_btn).performClick();
        a.findViewById(R.id.edit_credit_btn).performClick();
        assertNull(started(a));
    }

    static CenterDialog privacyDialog() {
        // Searches oldest first, unlike shown, and returns the first CenterDialog still showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof CenterDialog && d.isShowing()) {
                return (CenterDialog) d;
            }
        }
        return null;
    }

    @Test
    public void privacyConsentIsAskedOnceAndCancelLogsOut() {
        // An empty PrivacyList brings the consent dialog. OK closes it, and the next home screen
        // does not ask again.
        ConfigManager.save("PrivacyList", "");
        home();
        privacyDialog().findViewById(R.id.dialog_privacy_ok).performClick();
        assertNull(privacyDialog());
        home();
        assertNull(privacyDialog());
        // A list holding only another id brings the dialog back, and Cancel sends the user to
        // sign-in with USER_ID cleared.
        ConfigManager.save("PrivacyList", "67890");
        MainActivity a = home();
        privacyDialog().findViewById(R.id.dialog_privacy_cancel).performClick();
        assertEquals(SigninActivity.class.getName(), started(a));
        assertEquals("", AppConfig.USER_ID);
    }

    @Test
    public void everyThirtySecondStartAsksForARating() {
        // The adapter is enabled so the start can scan. The count starts at 31, so this start's
        // exchange brings it to the rating threshold of 32.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        FakeReader reader = new FakeReader();
        ReaderLink link = new ReaderLink(reader);
        ConfigManager.saveSuccTimes(31);
        MainActivity a = home();
        // Advertising before the tap lets the location scan find the reader; the second
        // advertisement serves the connection after vendor id 42 is entered.
        link.advertise(); // the start's location scan sees the reader first
        TestApp.settle();
        a.findViewById(R.id.start_btn).performClick();
        ((EditText) alert().findViewById(R.id.item_input_vendorid)).setText("42");
        press(DialogInterface.BUTTON_POSITIVE);
        link.advertise();
        TestApp.settle();
        a.priceDialog.findViewById(R.id.btn_bottomsheet_ok).performClick();
        TestApp.settle();
        assertEquals(32, ConfigManager.getSuccTimes()); // the exchange ends in a disconnect
        assertEquals(a.getString(R.string.dig_msg_home_1, a.getString(R.string.app_name)), alertText());
        // Negative on the rating prompt leads to a second alert, whose positive button opens
        // FeedbackActivity.
        press(DialogInterface.BUTTON_NEGATIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(FeedbackActivity.class.getName(), started(a));
    }

    @Test
    public void homeButtonsFollowTheMachineMethodAndPortalVersion() {
        // With the default settings, all three home buttons show, and tapping the user id opens
        // the account switch screen.
        MainActivity a = home();
        assertEquals(View.VISIBLE, a.findViewById(R.id.start_btn).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.manual_btn).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.edit_credit_btn).getVisibility());
        a.userIdView.performClick();
        assertEquals("com.evvolin.kiosoft2.subaccount.ChangeAccountActivity", started(a));
    }
}
