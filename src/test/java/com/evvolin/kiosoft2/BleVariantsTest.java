package com.evvolin.kiosoft2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import reader.FakeReader;
import reader.ReaderLink;

/** The start variants of J12-J15, J18, J21 and J37-J40, J44, from MainActivity to the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderLink.ShadowReaderDevice.class)
public class BleVariantsTest {
    FakeReader reader = new FakeReader();
    ReaderLink link;
    MainActivity act;

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
        TestApp.signIn("12345");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TestApp.bindBle();
        link = new ReaderLink(reader);
    }

    @After
    public void tearDown() {
        TestApp.server.stop();
    }

    MainActivity start() {
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.settle();
        return act;
    }

    /** Manual button, the number typed, OK; the reader advertises until the app talks to it. */
    void typeLabel(String n) {
        act.findViewById(R.id.start_btn).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.item_input_vendorid)).setText(n);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(() -> {
            link.advertise();
            return !reader.log.isEmpty();
        });
        TestApp.settle();
    }

    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    static String text(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    /** Title and message of the AlertDialog on screen. */
    static String alert() {
        Dialog d = dialog();
        TextView t = d.findViewById(androidx.appcompat.R.id.alertTitle);
        TextView m = d.findViewById(android.R.id.message);
        return (t == null ? "" : t.getText()) + "|" + (m == null ? "" : m.getText());
    }

    static void click(int id) {
        dialog().findViewById(id).performClick();
        TestApp.settle();
    }

    String lastRequest(String cmd) {
        String r = null;
        for (String[] e : reader.log) {
            if (e[0].startsWith(FakeReader.hex(cmd.getBytes()), 6)) {
                r = e[0];
            }
        }
        return r;
    }

    @Test
    public void pulseMachinePaysPulsesTimesPrice() {
        reader.machineType = 7;
        reader.price = 25;
        start();
        typeLabel("42");
        assertEquals("Machine # 042", text(R.id.bottomsheet_pulse_labelid));
        assertEquals("$0.25", text(R.id.bottomsheet_pulse_money));
        click(R.id.btn_minus);
        assertEquals("$0.25", text(R.id.bottomsheet_pulse_money));
        for (int i = 0; i < 31; i++) {
            click(R.id.btn_add);
        }
        assertEquals("$7.50", text(R.id.bottomsheet_pulse_money));
        for (int i = 0; i < 26; i++) {
            click(R.id.btn_minus);
        }
        assertEquals("$1.00", text(R.id.bottomsheet_pulse_money));
        click(R.id.btn_pulse_ok);
        TestApp.waitFor(() -> TestApp.server.user("12345").credit == 900);
        assertTrue(lastRequest("SE").startsWith("02002253450064"));
        assertEquals(20, reader.minutesLeft());
    }

    @Test
    public void singleTopOffSheetStepsUpToTheCeiling() {
        reader.singleTopOff = true;
        reader.price = 200;
        start();
        typeLabel("42");
        assertEquals("Machine # 042", text(R.id.bottomsheet_single_labelid));
        assertEquals("$2.00 for 30 min", text(R.id.bottomsheet_single_money));
        for (int i = 0; i < 9; i++) {
            click(R.id.btn_add);
        }
        // 30 + 10 k minutes stop at 90: one more step would pass 99.
        assertEquals("$5.00 for 90 min", text(R.id.bottomsheet_single_money));
        for (int i = 0; i < 4; i++) {
            click(R.id.btn_minus);
        }
        assertEquals("$3.00 for 50 min", text(R.id.bottomsheet_single_money));
        click(R.id.btn_single_ok);
        TestApp.waitFor(() -> TestApp.server.user("12345").credit == 700);
        assertTrue(lastRequest("SE").startsWith("0200225345012C"));
        assertEquals(50, reader.minutesLeft());
    }

    @Test
    public void pressStartMachinePollsUntilPressedOrConfirmResendsVi() {
        reader.needsStart = "poll";
        start();
        typeLabel("42");
        assertNotNull(dialog().findViewById(R.id.btn_cycle_cancel));
        int polls = reader.log.size();
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        TestApp.settle();
        assertEquals(polls + 1, reader.log.size());
        reader.pressStart();
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        TestApp.settle();
        assertEquals("$2.50", text(R.id.bottomsheet_money));
        click(R.id.btn_bottomsheet_cancel);

        reader.needsStart = "confirm";
        reader.log.clear();
        typeLabel("42");
        assertNotNull(dialog().findViewById(R.id.btn_bottomsheetcycle_ok));
        reader.pressStart();
        click(R.id.btn_bottomsheetcycle_ok);
        assertEquals("$2.50", text(R.id.bottomsheet_money));
        assertEquals(2, reader.log.stream().filter(e -> e[0].startsWith("5649", 6)).count());
    }
}
