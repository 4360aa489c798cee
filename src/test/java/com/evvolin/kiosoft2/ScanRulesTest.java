/*
 * Drives MainActivity against a FakeReader reached through ReaderLink and the in-process server,
 * checking how a start is picked or refused before any cycle runs. setUp signs in user 12345,
 * enables Bluetooth and opens the main screen. typeLabel and scanQr enter a machine the two ways
 * the screen offers, and both hand over to reachReader, which makes the reader advertise once the
 * app shows it is scanning. The tests then read sheets and alerts through the BleVariantsTest
 * helpers and count the frames the reader logged.
 */
package com.evvolin.kiosoft2;

import static com.evvolin.kiosoft2.BleVariantsTest.alert;
import static com.evvolin.kiosoft2.BleVariantsTest.alerts;
import static com.evvolin.kiosoft2.BleVariantsTest.click;
import static com.evvolin.kiosoft2.BleVariantsTest.dialog;
import static com.evvolin.kiosoft2.BleVariantsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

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

/** The rules under the start variants: stacked labels, QR segments, the GP flags and the amount checks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderLink.ShadowReaderDevice.class)
public class ScanRulesTest {
    /**
     * The reader that setUp links; each test sets its fields before the app reaches it.
     */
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
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.settle();
    }

    @After
    public void tearDown() {
        // setUp starts a server for every test, so each one is stopped here.
        TestApp.server.stop();
    }

    void typeLabel(String n) {
        // The typed path: start button, number dialog, positive button.
        act.findViewById(R.id.start_btn).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.item_input_vendorid)).setText(n);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        reachReader();
    }

    void scanQr(String code) {
        act.findViewById(R.id.manual_btn).performClick();
        // The manual button launches a scanner for a result, and the test answers it with the code
        // in the SCAN_RESULT extra.
        Intent scan = shadowOf(act).getNextStartedActivityForResult().intent;
        shadowOf(act).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        reachReader();
    }

    /** Once the app scans, the reader advertises. */
    void reachReader() {
        // Cleared first, so the wait below only ends on frames from this attempt.
        reader.log.clear();
        TestApp.waitFor(() -> act.progressDialog.isShowing());
        link.advertise();
        TestApp.waitFor(() -> !reader.log.isEmpty());
        TestApp.settle();
    }

    @Test
    public void stackedPairShowsBothLabelsPaddedToThreeDigits() {
        // With prefix Nn and label 008, the sheet names both machines of the pair, 008 and 009.
        reader.prefix = "Nn";
        reader.label = "008";
        scanQr("<TTILOC000101100123>");
        assertEquals("Machine # 008/#009", text(R.id.bottomsheet_labelid));
        click(R.id.btn_bottomsheet_cancel);
        // With the reader on 099, typing 100 gives a single label.
        reader.label = "099";
        typeLabel("100");
        assertEquals("Machine # 100", text(R.id.bottomsheet_labelid));
    }

    @Test
    public void qrCodeSkipsSegmentsOfOtherLengths() {
        // A second reader whose serial matches the only QR segment of the expected length; <04>
        // and <0431> have other lengths and are skipped.
        FakeReader other = new FakeReader();
        other.serial = "100124";
        other.label = "043";
        ReaderLink otherLink = new ReaderLink(other);
        act.findViewById(R.id.manual_btn).performClick();
        Intent scan = shadowOf(act).getNextStartedActivityForResult().intent;
        shadowOf(act).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "<04><TTILOC000101100124><0431>"));
        TestApp.waitFor(() -> act.progressDialog.isShowing());
        link.advertise();
        // Both readers advertise, but only the one named by the QR code may be contacted, so the
        // linked reader's log stays empty.
        otherLink.advertise();
        TestApp.waitFor(() -> !other.log.isEmpty());
        TestApp.settle();
        assertTrue(reader.log.isEmpty());
        assertEquals("Machine # 043", text(R.id.bottomsheet_labelid));
    }

    @Test
    public void cycleSheetsCancelWithoutAStart() {
        // After the cycle sheet is cancelled and four seconds pass, the link is closed and only
        // the two frames from reaching the reader are logged, so no start was sent.
        reader.needsStart = "poll";
        typeLabel("42");
        click(R.id.btn_cycle_cancel);
        ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS);
        TestApp.settle();
        assertFalse(shadowOf(link.gatt).isConnected());
        assertEquals(2, reader.log.size());
        // The confirm variant cancels from its own sheet and leaves no dialog; reachReader cleared
        // the log, so two frames again means nothing more was sent.
        reader.needsStart = "confirm";
        typeLabel("42");
        click(R.id.btn_bottomsheetcycle_cancel);
        assertNull(dialog());
        assertFalse(shadowOf(link.gatt).isConnected());
        assertEquals(2, reader.log.size());
    }

    @Test
    public void chosenAmountsAboveTheBalanceAskForFunds() {
        reader.machineType = 7;
        reader.price = 400;
        typeLabel("42");
        // Two add presses raise the chosen amount; OK then gives the funds alert, closes the link
        // and sends nothing beyond the two frames.
        click(R.id.btn_add);
        click(R.id.btn_add);
        click(R.id.btn_pulse_ok);
        assertEquals("Insufficient funds|Please add funds to your account.", alert());
        assertFalse(shadowOf(link.gatt).isConnected());
        assertEquals(2, reader.log.size());

        // A top-off whose fresh token carries no balance.
        reader.machineType = 1;
        reader.price = 250;
        reader.topOff = true;
        typeLabel("42");
        act.priceDialog.findViewById(R.id.btn_bottomsheet_ok).performClick();
        TestApp.waitFor(() -> dialog() != null && dialog().findViewById(R.id.bottomsheet_topoff_money) != null);
        // Zeroed only after the top-off sheet shows, and the log is cleared next, so any frame the
        // OK press caused would appear in the empty log.
        TestApp.server.user("12345").credit = 0;
        reader.log.clear();
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        click(R.id.btn_bottomsheet_ok);
        TestApp.waitFor(() -> alerts().contains("Insufficient funds|Please add funds to your account."));
        assertTrue(reader.log.isEmpty());
        assertFalse(shadowOf(link.gatt).isConnected());
    }
}
