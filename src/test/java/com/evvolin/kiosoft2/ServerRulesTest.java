/*
 * Checks the rules the server jobs depend on against an in-process WashServer. Before each test,
 * startServer clears the app's static state and loads a fresh server from the seed, user 12345's
 * configuration is saved, and the BLE service is bound. Each test then drives activities under
 * Robolectric until their Retrofit callbacks have run on the main looper, and asserts on views,
 * dialogs or the server's own state.
 */
package com.evvolin.kiosoft2;

import static com.evvolin.kiosoft2.ServerJobsTest.assertSignedOut;
import static com.evvolin.kiosoft2.ServerJobsTest.awaitDialog;
import static com.evvolin.kiosoft2.ServerJobsTest.dialogWith;
import static com.evvolin.kiosoft2.ServerJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.view.View;

import com.evvolin.kiosoft2.RoomStatus.NewRoomsActivity;
import com.evvolin.kiosoft2.config.ConfigManager;
import com.evvolin.kiosoft2.modules.WbApiModule;
import com.evvolin.kiosoft2.subaccount.ChangeAccountActivity;
import com.evvolin.kiosoft2.utils.Utils;

import java.util.concurrent.atomic.AtomicReference;

import okhttp3.ResponseBody;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import server.WashServer;

/** The rules the server jobs rest on: money, session expiry, error bodies, charging, messages. */
@RunWith(RobolectricTestRunner.class)
public class ServerRulesTest {
    WashServer server;

    /**
     * startServer must run first, because signIn reads the seed user and the server's port to
     * build the saved URL and session.
     */
    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
        TestApp.signIn("12345");
        TestApp.bindBle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void moneyFormatting() {
        // Amounts are cent counts given as strings: 250 becomes two dollars fifty, and a minus
        // sign goes before the dollar sign. Text that is not a number, or null, must give zero
        // rather than throw.
        assertEquals("$2.50", Utils.formatMoney("250"));
        assertEquals("-$0.50", Utils.formatMoney("-50"));
        assertEquals("$0.05", Utils.formatMoney("5"));
        assertEquals("$1000.00", Utils.formatMoney("100000"));
        assertEquals("$0.00", Utils.formatMoney("abc"));
        assertEquals("$0.00", Utils.formatMoney(null));
        assertEquals("$12.34", Utils.toCurrency("1234"));
    }

    @Test
    public void expiredSessionOnReceiptAndAccountListLogsOut() {
        // This is the same token list that receiptSentOnEachResumeIsChargedOnce uses, so
        // MainActivity has a call to make on start. With the session replaced by a value other
        // than the seed user's, that call is what must sign the user out.
        ConfigManager.saveTokenList("00FA000000012345000002EE01000000023130303132331EC32EA5C0A13CC6BB");
        ConfigManager.save("SESSION", "stale");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.settle();
        assertSignedOut(a, a.getString(R.string.err_session_expired_msg));

        // Signing in again restores a full configuration after the sign-out, this time as user
        // 67890, before the session is spoiled once more for the account list screen.
        TestApp.signIn("67890");
        ConfigManager.save("SESSION", "stale");
        ChangeAccountActivity c = Robolectric.buildActivity(ChangeAccountActivity.class).setup().get();
        TestApp.settle();
        assertSignedOut(c, c.getString(R.string.err_session_expired_msg));
    }

    @Test
    public void errorBodyMessageShownAndBodyStaysReadable() throws Exception {
        // An unknown location code makes the rooms screen's request fail, and the dialog must
        // carry the message from the server's error body.
        ConfigManager.save("SRC", "LOC9999");
        Robolectric.buildActivity(NewRoomsActivity.class).setup();
        assertNotNull(awaitDialog("Location not found"));

        AtomicReference<String> seen = new AtomicReference<>();
        // The callback runs on the main looper, so waitFor below has to drive it.
        // getErrorFromResponse is evaluated before errorBody().string(), so the expected text
        // proves that reading the message leaves the body readable a second time. An exception is
        // stored in seen so that the comparison reports it.
        WbApiModule.updateUserBonus(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> r) {
                try {
                    seen.set(Utils.getErrorFromResponse(r) + "|" + r.errorBody().string());
                } catch (Exception e) {
                    seen.set(e.toString());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                seen.set(t.toString());
            }
        }, "0000", "");
        TestApp.waitFor(() -> seen.get() != null);
        assertEquals("Wrong verification code|{\"error_type\":\"1\",\"message\":\"Wrong verification code\"}", seen.get());
    }

    @Test
    public void receiptSentOnEachResumeIsChargedOnce() {
        // This adds a root entry under key 2 for account 12345 at location 1. Its charged field is
        // read back at the end.
        WashServer.Root root = new WashServer.Root();
        root.account = "12345";
        root.location = "1";
        root.format = 1;
        root.B0 = 1000;
        server.state().roots.put(2, root);
        ConfigManager.saveTokenList("00FA000000012345000002EE01000000023130303132331EC32EA5C0A13CC6BB");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        TestApp.settle();
        assertEquals("$7.50", text(c.get(), R.id.balance_credit));
        // Pausing and resuming makes MainActivity send again. The credit of 750 cents, the root's
        // charged total of 250 and the shown $7.50 must all stay as they were after the first
        // send.
        c.pause().resume();
        TestApp.settle();
        assertEquals(750, server.user("12345").credit);
        assertEquals(250, root.charged);
        assertEquals("$7.50", text(c.get(), R.id.balance_credit));
    }

    @Test
    public void messagesAskedOnlyNewerThanTheNewestSeen() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The first launch shows the seed's message, and clicking OK stores the time of the newest
        // message seen.
        Dialog first = awaitDialog("Welcome");
        first.findViewById(R.id.tv_ok).performClick();
        assertEquals("2025-01-15 09:00:00", ConfigManager.getUpdateTime());

        WashServer.Message m = new WashServer.Message();
        m.location = "1";
        m.title = "Dryers";
        m.body = "New dryers";
        m.datetime = "2025-02-01 08:00:00";
        // This message is newer than the stored time. The next launch must ask only for messages
        // after that time, so only this one appears and Welcome does not come back; the test also
        // expects tv_message_number hidden.
        server.state().messages.add(m);
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog d = awaitDialog("Dryers");
        assertEquals(View.GONE, d.findViewById(R.id.tv_message_number).getVisibility());
        assertNull(dialogWith("Welcome"));
        d.findViewById(R.id.tv_ok).performClick();

        // A third launch must show nothing new, and the stored time must have moved on to the
        // added message's datetime.
        Robolectric.buildActivity(MainActivity.class).setup();
        TestApp.settle();
        assertNull(dialogWith("Dryers"));
        assertEquals("2025-02-01 08:00:00", ConfigManager.getUpdateTime());
    }
}
