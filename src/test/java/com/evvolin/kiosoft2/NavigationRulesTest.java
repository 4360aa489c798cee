/*
 * Robolectric tests of the rules behind the room, history, rating and home screens, each run
 * against a test server with account 12345 signed in and a BLE binding in place. The adapter tests
 * feed Gson-parsed fixtures straight into the list adapters and flatten every row into one string,
 * so order, text, icon and colour are checked in a single comparison. The screen tests reuse the
 * static helpers of NavigationTest to open activities, find the newest showing dialog and press
 * its buttons.
 */
package com.evvolin.kiosoft2;

import static com.evvolin.kiosoft2.NavigationTest.alertText;
import static com.evvolin.kiosoft2.NavigationTest.home;
import static com.evvolin.kiosoft2.NavigationTest.open;
import static com.evvolin.kiosoft2.NavigationTest.press;
import static com.evvolin.kiosoft2.NavigationTest.privacyDialog;
import static com.evvolin.kiosoft2.NavigationTest.shown;
import static com.evvolin.kiosoft2.NavigationTest.slide;
import static com.evvolin.kiosoft2.NavigationTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import com.evvolin.kiosoft2.RoomStatus.NewRoomStatusActivity;
import com.evvolin.kiosoft2.RoomStatus.NewRoomsActivity;
import com.evvolin.kiosoft2.adapters.DryerListAdapter;
import com.evvolin.kiosoft2.adapters.RefundHistoryListAdapter;
import com.evvolin.kiosoft2.adapters.WasherListAdapter;
import com.evvolin.kiosoft2.config.ConfigManager;
import com.evvolin.kiosoft2.models.Dryer;
import com.evvolin.kiosoft2.models.RefundHistory;
import com.evvolin.kiosoft2.models.Washer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Rules the navigation, room, history and dialog jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class NavigationRulesTest {
    /**
     * Application context used to inflate adapter rows and to look up resources and strings.
     */
    final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Every test starts from a running server, a signed-in account and a bound BLE service;
        // tearDown stops the server so the next test begins fresh.
        TestApp.startServer();
        TestApp.signIn("12345");
        TestApp.bindBle();
    }

    @After
    public void tearDown() {
        // Stopping here also covers tests that already stopped the server themselves.
        TestApp.server.stop();
    }

    /**
     * The anonymous TypeToken subclass keeps the element type that erasure would drop, so Gson
     * builds real Washer, Dryer or RefundHistory objects; Gson's default lenient reading accepts
     * the single-quoted fixtures.
     */
    static <T> List<T> list(String json, TypeToken<List<T>> type) {
        return new Gson().fromJson(json, type.getType());
    }

    /** Each row of the adapter as "title/status/icon/colour" (ids: icon, title, status). */
    String rows(Adapter a, int icon, int title, int status) {
        // Each row is built with no view to recycle and a fresh FrameLayout parent, as a list
        // would build it the first time.
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < a.getCount(); i++) {
            View v = a.getView(i, null, new FrameLayout(app));
            TextView st = v.findViewById(status);
            // An icon id of 0 skips the icon part; otherwise the drawable's source resource id
            // becomes its entry name, and the text colour is masked to 24 bits, so opaque red
            // 0xFFD32F2F prints as D32F2F.
            s.append(icon == 0 ? "" : app.getResources().getResourceEntryName(shadowOf(((ImageView) v.findViewById(icon)).getDrawable()).getCreatedFromResId()) + "/")
                    .append(text(v, title)).append("/").append(st.getText()).append(String.format("/%06X|", st.getCurrentTextColor() & 0xFFFFFF));
        }
        return s.toString();
    }

    @Test
    public void washersAndDryersSortByNumberAndColourByStatus() {
        // N and S are placeholders for the field names; no value holds a capital N or S, so the
        // replacements rewrite only the keys.
        String m = "[{N:'10',S:'Finished'},{N:'2',S:'In Use'},{N:'9',S:'Available'},{N:'11',S:'Broken'}]";
        String w = rows(new WasherListAdapter(app, list(m.replace("N", "washerName").replace("S", "washerStatus"), new TypeToken<List<Washer>>() {})),
                R.id.rs_ws_icon, R.id.rs_ws_name, R.id.rs_ws_status);
        // Rows come out in numeric order 2, 9, 10, 11, not the string order that would put 10 and
        // 11 first. In Use is red, Available green, and Finished and Broken share grey.
        assertEquals("ic_washer_inuse/Washer 2/In Use/D32F2F|ic_washer_avail/Washer 9/Available/2E7D32|"
                + "ic_washer_finished/Washer 10/Finished/9E9E9E|ic_washer_out/Washer 11/Broken/9E9E9E|", w);
        String d = rows(new DryerListAdapter(app, list(m.replace("N", "dryerName").replace("S", "dryerStatus"), new TypeToken<List<Dryer>>() {})),
                R.id.rs_dr_icon, R.id.rs_dr_name, R.id.rs_dr_status);
        // The dryer adapter must give the same order, colours and icon pattern, with only the
        // words changed.
        assertEquals(w.replace("washer", "dryer").replace("Washer", "Dryer"), d);
    }

    @Test
    public void refundRowsMapTheStatusAndShowTheCardsLastFour() {
        // Cards cover a long number, a short one, an empty one and a missing one.
        String json = "[{bankCard:'1234567890',status:'0'},{bankCard:'12',status:'1'},{bankCard:'',status:'2'},"
                + "{status:'3'},{status:'4'}]";
        // Status 0 maps to Submitted, 1 to Processed, 2 and 3 to Declined and 4 to Deleted by
        // admin. The long card is cut to its last four after "**** ", "12" is shown whole, and an
        // empty or missing card gives empty text.
        assertEquals("**** 7890/Submitted/EF6C00|**** 12/Processed/2E7D32|/Declined/D32F2F|/Declined/D32F2F|/Deleted by admin/757575|",
                rows(new RefundHistoryListAdapter(app, list(json, new TypeToken<List<RefundHistory>>() {})), 0, R.id.history_bank_card, R.id.history_refund_status));
        // A status outside 0 to 4 leaves the status text empty.
        View other = new RefundHistoryListAdapter(app, list("[{status:'5'}]", new TypeToken<List<RefundHistory>>() {})).getView(0, null, new FrameLayout(app));
        assertEquals("", text(other, R.id.history_refund_status));
        // Every log line so far is checked, including any written while the rows were built.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg.contains("1234567890")); // the full card never reaches the log
        }
    }

    @Test
    public void roomListShowsNotFoundOrTheErrorAndAnUnknownRoomOpensEmpty() {
        // Renaming the first room means the status screen finds none of its machines and opens
        // with an empty washer list.
        TestApp.server.state().locations.get(0).rooms.get(0).id = "R02";
        NewRoomsActivity rooms = open(NewRoomsActivity.class, null);
        ListView list = rooms.findViewById(R.id.room_list);
        // The tap starts the status screen and finishes the room list; waiting on isFinishing lets
        // the asynchronous step complete.
        list.getAdapter().getView(0, null, list).performClick();
        TestApp.waitFor(rooms::isFinishing);
        NewRoomStatusActivity status = open(NewRoomStatusActivity.class, shadowOf(rooms).getNextStartedActivity());
        assertEquals(0, ((ListView) status.findViewById(R.id.room_status_washers)).getAdapter().getCount());

        // With no rooms at the location, the not-found view is shown in place of the list.
        TestApp.server.state().locations.get(0).rooms.clear();
        rooms = open(NewRoomsActivity.class, null);
        assertEquals(View.VISIBLE, rooms.findViewById(R.id.room_not_found).getVisibility());

        // With this SRC value, the list request ends in an alert whose title and message both read
        // Location not found.
        ConfigManager.save("SRC", "LOC0404");
        open(NewRoomsActivity.class, null);
        assertEquals("Location not found|Location not found", text(shown(), androidx.appcompat.R.id.alertTitle) + "|" + text(shown(), android.R.id.message));

        // With the server down the request fails later, so the test polls until the retry message
        // appears.
        TestApp.server.stop();
        open(NewRoomsActivity.class, null);
        TestApp.waitFor(() -> app.getString(R.string.err_msg_try_again_new).equals(alertText()));
    }

    @Test
    public void backClosesTheRoomsDrawerBeforeLeaving() {
        NewRoomsActivity rooms = open(NewRoomsActivity.class, null);
        // The drawer opens without animation. The first back only starts the close, slide runs it
        // to the end, and only the second back finishes the screen.
        rooms.drawer.openDrawer(GravityCompat.START, false);
        rooms.onBackPressed();
        slide(rooms);
        assertFalse(rooms.drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(rooms.isFinishing());
        rooms.onBackPressed();
        assertTrue(rooms.isFinishing());
    }

    void networkUp(MainActivity a) {
        // A connectivity broadcast carrying a connected Wi-Fi NetworkInfo; settle lets the
        // activity's receiver act on it before the test checks dialogs.
        Intent i = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        a.sendBroadcast(i);
        TestApp.settle();
    }

    @Test
    public void ratingComesAtMultiplesOf32InTheDialogOfThePortalVersion() {
        // Portal version 2379 with a count of 64 gives the custom rating dialog; Remind me later
        // resets the count to 0 and keeps the need-show flag set.
        ConfigManager.save("LAUNDRY_PORTAL_VERSION", "2379");
        ConfigManager.saveSuccTimes(64);
        MainActivity a = home();
        networkUp(a);
        Dialog old = shown();
        assertEquals(a.getString(R.string.rating_dialog_title, a.getString(R.string.app_name)), text(old, R.id.tv_dialog_title));
        old.findViewById(R.id.btn_remind_me_later).performClick();
        assertEquals(0, ConfigManager.getSuccTimes());
        assertTrue(ConfigManager.getNeedShowDialog());
        ConfigManager.saveSuccTimes(32);
        // Any dialog still showing is remembered, so an unchanged shown() after a network event
        // means no new dialog appeared at a count of 32.
        Dialog before = shown();
        networkUp(a);
        assertEquals(before, shown());

        ConfigManager.saveNeedShowDialog(false);
        // A count of 33 is not a multiple of 32, so nothing appears even with the flag cleared; 96
        // is a multiple, so the dialog appears.
        ConfigManager.saveSuccTimes(33);
        networkUp(a);
        assertEquals(before, shown());
        ConfigManager.saveSuccTimes(96);
        networkUp(a);
        // With checkActivities on, startActivity fails unless some activity resolves the intent,
        // so a browser entry is registered for the store link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo web = new ResolveInfo();
        web.activityInfo = new ActivityInfo();
        web.activityInfo.packageName = "web";
        web.activityInfo.name = "web.Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://market.android.com/details?id=" + app.getPackageName())), web);
        shown().findViewById(R.id.btn_rate_now).performClick();
        // Rate now sets the count to -1 and opens the store page for this package.
        assertEquals(-1, ConfigManager.getSuccTimes());
        assertEquals("https://market.android.com/details?id=com.evvolin.kiosoft2",
                shadowOf(a).getNextStartedActivity().getDataString());

        // From version 2380 the prompt is a standard alert. Its positive button leads to a second
        // alert with a neutral button, and that neutral choice also sets the count to -1.
        ConfigManager.save("LAUNDRY_PORTAL_VERSION", "2380");
        ConfigManager.saveNeedShowDialog(false);
        ConfigManager.saveSuccTimes(64);
        networkUp(a);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.dig_title_home_3), alertText());
        assertNotNull(NavigationTest.alert().getButton(DialogInterface.BUTTON_NEUTRAL));
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(-1, ConfigManager.getSuccTimes());
    }

    @Test
    public void homeGatesFollowMethodVersionAndAccountFlags() {
        // Machine method 1 with portal version 2099 shows only Start, hides Manual and Credit, and
        // leaves the user id not clickable; privacy value "1" still brings the privacy dialog.
        ConfigManager.save("MACHINE_METHOD", "1");
        ConfigManager.save("LAUNDRY_PORTAL_VERSION", "2099");
        ConfigManager.savePrivacy("1");
        MainActivity a = home();
        assertEquals(View.VISIBLE, a.findViewById(R.id.start_btn).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.manual_btn).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.edit_credit_btn).getVisibility());
        assertFalse(a.userIdView.hasOnClickListeners());
        assertNotNull(privacyDialog());

        // At version 2419 the Credit button shows, and the account's hide_refund flag of "1" hides
        // the refund drawer item.
        ConfigManager.save("LAUNDRY_PORTAL_VERSION", "2419");
        TestApp.server.user("12345").hide_refund = "1";
        a = home();
        assertEquals(View.VISIBLE, a.findViewById(R.id.edit_credit_btn).getVisibility());
        assertFalse(a.userIdView.hasOnClickListeners());
        assertFalse(a.mNavigationView.getMenu().findItem(R.id.nav_refund).isVisible());
    }
}
