/*
 * Runs the app's backend jobs from its screens against the in-process WashServer and checks both
 * the server's stored state and what the screens show. setUp starts the server, signs in user
 * 12345 and binds the BLE service; some tests sign in 67890 instead, or change server users,
 * locations, invites and messages before calling start(). Dialogs are found by their visible text
 * through dialogWith and texts, and launched screens through started and startedNames. Both of
 * these drain the activity's list of started intents, so only one of them sees a given launch.
 * Several tests also set statics (AppConfig, BaseActivity.mainId, RegistrationActivity fields)
 * that later assertions read.
 */
package com.evvolin.kiosoft2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evvolin.kiosoft2.RoomStatus.SpUtils;
import com.evvolin.kiosoft2.config.AppConfig;
import com.evvolin.kiosoft2.config.ConfigManager;
import com.evvolin.kiosoft2.subaccount.ChangeAccountActivity;
import com.evvolin.kiosoft2.utils.Utils;
import com.evvolin.kiosoft2.utils.customview.VerificationCodeView;
import com.evvolin.kiosoft2.widget.WebViewWithProgress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import reader.FakeReader;
import reader.ReaderLink;
import server.WashServer;

/** The jobs that reach the backend, run from the app's screens against the in-process stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderLink.ShadowReaderDevice.class)
public class ServerJobsTest {
    WashServer server;

    @Before
    public void setUp() throws Exception {
        // Kept so tests can edit users, locations, invites and messages before the screens ask for
        // them.
        server = TestApp.startServer();
        TestApp.signIn("12345");
        TestApp.bindBle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Settled so the server replies land before the caller asserts.
        TestApp.settle();
        return a;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The showing dialog that has the text, or null. */
    static Dialog dialogWith(String s) {
        // Only dialogs still showing count; the first match in shown order wins.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(s)) return d;
        }
        return null;
    }

    static String texts(View v) {
        // Depth-first: each TextView's text ends in a newline, so a check for "Second\n" matches a
        // whole view's text and not a prefix of a longer one; other leaf views add nothing.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++)
            b.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    static Dialog awaitDialog(String s) {
        // Looks once more after the wait and returns that dialog.
        TestApp.waitFor(() -> dialogWith(s) != null);
        return dialogWith(s);
    }

    static void click(Dialog d, int button) {
        ((androidx.appcompat.app.AlertDialog) d).getButton(button).performClick();
        TestApp.settle();
    }

    /** The last activity of that class the activity started, or null; drains the started list. */
    static Intent started(Activity a, Class<?> c) {
        Intent found = null;
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            // Intents with no component are skipped, and a later match replaces an earlier one.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) found = i;
        }
        return found;
    }

    static String startedNames(Activity a) {
        StringBuilder b = new StringBuilder();
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
            b.append(i.getComponent() == null ? i.getAction() : i.getComponent().getShortClassName()).append(' ');
        return b.toString();
    }

    /** Signed out to the sign-in screen, which shows the message. */
    static void assertSignedOut(Activity a, String msg) {
        // Takes the sign-in intent from the drained list, so no earlier started call may have
        // consumed it.
        Intent i = started(a, SigninActivity.class);
        assertEquals(msg, i.getStringExtra("msg"));
        assertEquals("", AppConfig.USER_ID);
        // The sign-in screen is built from that intent to prove it shows the message it was given.
        Robolectric.buildActivity(SigninActivity.class, i).setup();
        assertNotNull(dialogWith(msg));
    }

    @Test
    public void noSrcOpensSrcScreen_noUserOpensSignin() {
        // With no SRC, the main screen opens the SRC screen and finishes, and does not open
        // sign-in.
        ConfigManager.save("SRC", "");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String s = startedNames(a);
        assertTrue(s, s.contains(".SrcActivity") && !s.contains(".SigninActivity"));
        assertTrue(a.isFinishing());
        ConfigManager.save("SRC", "LOC0001");
        // With SRC set but no user, it opens sign-in instead.
        ConfigManager.save("USER_ID", "");
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        s = startedNames(a);
        assertTrue(s, s.contains(".SigninActivity") && !s.contains(".SrcActivity"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void balancesFromServer_cardAndOfflineFromCache() {
        TestApp.signIn("67890");
        MainActivity a = start();
        assertEquals("$3.00", text(a, R.id.balance_credit));
        assertEquals("+ $2.00 Bonus", text(a, R.id.balance_bonus));
        assertEquals(View.VISIBLE, a.bonusBalContainer.getVisibility());
        // The stored account balance is credit plus bonus in cents: 300 + 200 = 500.
        assertEquals("500", AppConfig.ACNT_BALANCE);
        assertEquals(View.VISIBLE, a.home_add_founds.getVisibility());
        assertEquals(View.GONE, a.cardBalContainer.getVisibility());

        // offline, a card user: the card from the settings, the rest from the cached token
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        ConfigManager.save("CARD_NO", "4321");
        ConfigManager.save("CARD_BALANCE", "1234");
        ConfigManager.saveCreditBalance("275");
        ConfigManager.saveBonusBalance("0");
        // With no network, the card number and balance come from settings and the other balances
        // from the saved values; "1234" cents shows as $12.34, and a zero bonus hides the bonus
        // row.
        MainActivity b = start();
        assertEquals("Card # 4321", text(b, R.id.card_id));
        assertEquals("$12.34", text(b, R.id.balance_card));
        assertEquals("$2.75", text(b, R.id.balance_credit));
        assertEquals(View.GONE, b.bonusBalContainer.getVisibility());
        assertEquals(View.VISIBLE, b.home_add_founds.getVisibility());
    }

    @Test
    public void accountInfoHidesMenuItemsAndStartsChecks() {
        TestApp.signIn("67890");
        WashServer.User bob = server.user("67890");
        // hide_refund "1" hides the refund item, and referral_ability "0" on the first location
        // hides the refer item.
        bob.hide_refund = "1";
        bob.reward = 300;
        bob.auto_refill.enabled = true;
        bob.auto_refill.threshold = 600;
        server.state().locations.get(0).referral_ability = "0";
        MainActivity a = start();
        assertFalse(a.mNavigationView.getMenu().findItem(R.id.nav_refund).isVisible());
        assertFalse(a.mNavigationView.getMenu().findItem(R.id.nav_refer).isVisible());
        assertNotNull(dialogWith("Referral reward"));
        assertNotNull(dialogWith("Invitation from ann@example.com"));
        // Bob's 300 is under the 600 threshold, so the automatic refill adds 2000, giving 2300.
        assertEquals(2300, bob.credit);
    }

    @Test
    public void autoRefillDialogAndRedraw() {
        WashServer.User ann = server.user("12345");
        ann.auto_refill.enabled = true;
        ann.credit = 300;
        MainActivity a = start();
        assertNotNull(dialogWith("Your account was refilled automatically with $20.00. New balance: $23.00."));
        assertEquals("$23.00", text(a, R.id.balance_credit));
        assertEquals(2300, ann.credit);
        // the tokens are fetched again after the refill: two roots at start, two after
        assertEquals(4, server.state().roots.size());
    }

    @Test
    public void oneInvitationDialogEach_acceptAndDecline() {
        TestApp.signIn("67890");
        WashServer.Invite second = new WashServer.Invite();
        second.apply_id = "18";
        second.main = "12345";
        second.sub = "67890";
        second.status = "pending";
        server.state().invites.add(second);
        start();
        Dialog d = awaitDialog("Invitation from ann@example.com to share their account. Do you accept?");
        // Dialogs follow invite order: tv_can on the first leaves invite 0 accepted, and tv_Del on
        // the next leaves the added invite declined.
        d.findViewById(R.id.tv_can).performClick();
        assertFalse(d.isShowing());
        awaitDialog("Invitation from ann@example.com").findViewById(R.id.tv_Del).performClick();
        TestApp.settle();
        assertEquals("accepted", server.state().invites.get(0).status);
        assertEquals("declined", second.status);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void switchToMainAccountAndBack() {
        TestApp.signIn("67890");
        // An accepted invite links bob to ann, so the account list has two rows: bob's own first
        // and ann's second.
        server.state().invites.get(0).status = "accepted";
        MainActivity a = start();
        a.userIdView.performClick();
        Intent pick = started(a, ChangeAccountActivity.class);
        ChangeAccountActivity c = Robolectric.buildActivity(ChangeAccountActivity.class, pick).setup().get();
        ListView list = c.findViewById(R.id.change_account_list);
        TestApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        shadowOf(list).performItemClick(1);
        // Result code 102 with mainName and mainId returns the choice; fed back to the main
        // screen, it shows ann's name and $10.00 and sets the static BaseActivity.mainId.
        assertEquals(102, shadowOf(c).getResultCode());
        Intent result = shadowOf(c).getResultIntent();
        assertEquals("ann@example.com", result.getStringExtra("mainName"));
        assertEquals("12345", result.getStringExtra("mainId"));

        shadowOf(a).receiveResult(pick, 102, result);
        TestApp.settle();
        assertEquals("ann@example.com", a.userIdView.getText().toString());
        assertEquals("$10.00", text(a, R.id.balance_credit));
        assertEquals("12345", BaseActivity.mainId);

        // back to the own row while the main account is still linked
        ChangeAccountActivity c2 = Robolectric.buildActivity(ChangeAccountActivity.class, pick).setup().get();
        ListView list2 = c2.findViewById(R.id.change_account_list);
        TestApp.waitFor(() -> list2.getAdapter() != null && list2.getAdapter().getCount() == 2);
        shadowOf(list2).performItemClick(0);
        shadowOf(a).receiveResult(pick, 102, shadowOf(c2).getResultIntent());
        TestApp.settle();
        assertEquals("bob@example.com", a.userIdView.getText().toString());
        assertEquals("$3.00", text(a, R.id.balance_credit));

        shadowOf(a).receiveResult(pick, 102, result);
        TestApp.settle();
        // Once the invite is declined, the same switch to ann keeps bob and clears mainId.
        server.state().invites.get(0).status = "declined";
        shadowOf(a).receiveResult(pick, 102, result);
        TestApp.settle();
        assertEquals("bob@example.com", a.userIdView.getText().toString());
        assertEquals("$3.00", text(a, R.id.balance_credit));
        assertEquals("", BaseActivity.mainId);
    }

    @Test
    public void nearbyReaderOfServiceOnlyLocationLogsOut() {
        WashServer.Location other = new WashServer.Location();
        other.id = "2";
        other.src = "LOC0002";
        other.service_only = "1";
        // A second location marked service_only; the nearby reader belongs to it.
        server.state().locations.add(other);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        FakeReader r = new FakeReader();
        r.src = "LOC0002";
        ReaderLink link = new ReaderLink(r);
        MainActivity a = start();
        link.advertise();
        // The app adopts the reader's SRC and then signs out with the location-changed message.
        TestApp.waitFor(() -> "".equals(AppConfig.USER_ID));
        assertEquals("LOC0002", AppConfig.SRC);
        assertSignedOut(a, a.getString(R.string.location_info_changed));
    }

    @Test
    public void changedPolicyVersions_agreeStores_disagreeSignsOut() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Stored versions are compared with the server's; both dialogs open, the privacy one at
        // version 3 as the agree step shows.
        SpUtils.putPPVersion(ctx, "2");
        SpUtils.putTCVersion(ctx, "1");
        MainActivity a = start();
        Dialog pp = null, tc = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only the app's own AlertDialog type carries the page WebView; each is told apart by
            // the end of its loaded URL, and both must be found or the clicks below fail.
            if (!(d instanceof com.evvolin.kiosoft2.dialog.AlertDialog) || !d.isShowing()) continue;
            WebView web = (WebView) ((WebViewWithProgress) d.findViewById(R.id.mv)).getChildAt(0);
            String url = shadowOf(web).getLastLoadedUrl();
            if (url.endsWith("pages/pp/english")) pp = d;
            if (url.endsWith("pages/tc/english")) tc = d;
            assertTrue(url.startsWith(AppConfig.WASHBOARD_URL));
        }
        assertFalse(shadowOf(pp).isCancelable());
        pp.findViewById(R.id.tv_agree).performClick();
        // Agreeing stores the new version.
        assertEquals("3", SpUtils.getPPVersion(ctx));
        tc.findViewById(R.id.tv_disagree).performClick();
        // Disagreeing keeps the old version, opens sign-in and finishes the main screen.
        assertEquals("1", SpUtils.getTCVersion(ctx));
        assertNotNull(started(a, SigninActivity.class));
        assertTrue(a.isFinishing());
    }

    @Test
    public void messagesNewestFirstWithCounter_newestTimeSaved() {
        addMessage("Second", "2025-02-01 10:00:00");
        addMessage("Third", "2025-03-01 10:00:00");
        start();
        Dialog d = awaitDialog("Third");
        // Three messages in all, newest first, with a counter; the newest time is saved once the
        // first one shows.
        assertTrue(texts(d.getWindow().getDecorView()).contains("1 / 3"));
        assertEquals("2025-03-01 10:00:00", ConfigManager.getUpdateTime());
        d.findViewById(R.id.tv_ok).performClick();
        assertTrue(texts(d.getWindow().getDecorView()).contains("Second\n"));
        assertTrue(texts(d.getWindow().getDecorView()).contains("2 / 3"));
        d.findViewById(R.id.tv_ok).performClick();
        // Each tv_ok press moves to the next older message, and the last press closes the dialog.
        assertTrue(texts(d.getWindow().getDecorView()).contains("Welcome\n"));
        d.findViewById(R.id.tv_ok).performClick();
        assertFalse(d.isShowing());
    }

    void addMessage(String title, String time) {
        WashServer.Message m = new WashServer.Message();
        // Tied to location "1", as the existing messages are.
        m.location = "1";
        m.title = title;
        m.body = title + " body";
        m.datetime = time;
        server.state().messages.add(m);
    }

    @Test
    public void languageReportedAndKept() {
        ConfigManager.save("CURRENT_LANGUAGE", "fr");
        start();
        // The language code reaches the server on each start: fr as "2", en as "1".
        assertEquals("2", server.user("12345").language);
        ConfigManager.save("CURRENT_LANGUAGE", "en");
        start();
        assertEquals("1", server.user("12345").language);
    }

    @Test
    public void referrerClaimsRewardOnce() {
        server.user("12345").reward = 300;
        MainActivity a = start();
        Dialog d = awaitDialog("You earned a referral reward of $3.00 .");
        // The positive button claims the 300 reward as bonus and zeroes the reward.
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(300, server.user("12345").bonus);
        assertEquals(0, server.user("12345").reward);
        assertEquals("+ $3.00 Bonus", text(a, R.id.balance_bonus));
    }

    @Test
    public void referredUserMarkedOnceAfterFirstCycle() {
        TestApp.signIn("67890");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ReaderLink link = new ReaderLink(new FakeReader());
        MainActivity a = start();
        // The reader is linked and advertising before the number is typed, and advertises again
        // after it.
        link.advertise();
        TestApp.settle();
        a.findViewById(R.id.start_btn).performClick();
        androidx.appcompat.app.AlertDialog number = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) number.findViewById(R.id.item_input_vendorid)).setText("42");
        click(number, DialogInterface.BUTTON_POSITIVE);
        link.advertise();
        TestApp.settle();
        Utils.isFastClick();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        a.priceDialog.findViewById(R.id.btn_bottomsheet_ok).performClick();
        TestApp.settle();
        // the cycle took 250 (the 200 bonus first), then the mark added 500
        assertEquals(250, server.user("67890").credit);
        assertEquals(500, server.user("67890").bonus);
        // The referrer, user 12345, gets 300, and the referred flag is set to "1".
        assertEquals(300, server.user("12345").reward);
        assertEquals("1", AppConfig.AMOUNT_REFERRED);
        // marked: a network connect neither marks again nor loses the bonus
        connectivityBack(a);
        assertEquals(500, server.user("67890").bonus);
        assertEquals("+ $5.00 Bonus", text(a, R.id.balance_bonus));
    }

    static void connectivityBack(Activity a) {
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sends the connectivity broadcast with the current network info, then settles so the
        // refreshes it sets off finish.
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, cm.getActiveNetworkInfo()));
        TestApp.settle();
    }

    @Test
    public void signupCode_wrongThenRightGrantsBonusOnce() {
        TestApp.signIn("67890");
        // Static sign-up state that makes the main screen ask for the code.
        RegistrationActivity.RECEIVE_CODE = true;
        RegistrationActivity.REG_PHONE = "5550100";
        MainActivity a = start();
        enterCode("9999");
        click(awaitDialog("Wrong verification code"), DialogInterface.BUTTON_POSITIVE);
        enterCode("1234");
        click(awaitDialog("A bonus of $5.00 was added to your account"), DialogInterface.BUTTON_POSITIVE);
        // A wrong code shows an error; the right one adds 500 to bob's 200 bonus, giving 700, and
        // clears RECEIVE_CODE.
        assertEquals(700, server.user("67890").bonus);
        assertEquals("+ $7.00 Bonus", text(a, R.id.balance_bonus));
        assertFalse(RegistrationActivity.RECEIVE_CODE);
        // Reset because the static would carry over into later tests.
        RegistrationActivity.REG_PHONE = "";
    }

    static void enterCode(String code) {
        Dialog d = awaitDialog("Enter the verification code you received");
        VerificationCodeView v = (VerificationCodeView) find(d.getWindow().getDecorView());
        assertEquals(4, v.getChildCount());
        // The code must have four characters, one per box, or substring throws.
        for (int i = 0; i < 4; i++) ((EditText) v.getChildAt(i)).setText(code.substring(i, i + 1));
        click(d, DialogInterface.BUTTON_POSITIVE);
    }

    static View find(View v) {
        // Depth-first: returns the first VerificationCodeView found, or null.
        if (v instanceof VerificationCodeView) return v;
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            View f = find(((android.view.ViewGroup) v).getChildAt(i));
            if (f != null) return f;
        }
        return null;
    }

    @Test
    public void networkBackRefreshesAccountInfoAndBalances() {
        MainActivity a = start();
        assertEquals("$10.00", text(a, R.id.balance_credit));
        assertTrue(a.mNavigationView.getMenu().findItem(R.id.nav_refund).isVisible());
        // Changed on the server only after start, so the new values can come only from the refresh
        // after the broadcast.
        server.user("12345").credit = 640;
        server.user("12345").hide_refund = "1";
        connectivityBack(a);
        assertEquals("$6.40", text(a, R.id.balance_credit));
        assertFalse(a.mNavigationView.getMenu().findItem(R.id.nav_refund).isVisible());
    }

    @Test
    public void expiredSessionLogsOutToSigninWithMessage() {
        // With SESSION set to "stale", start ends signed out with the expired-session message.
        ConfigManager.save("SESSION", "stale");
        MainActivity a = start();
        assertSignedOut(a, a.getString(R.string.err_session_expired_msg));
    }
}
