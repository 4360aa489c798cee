/*
 * Runs the app end to end on the host. The server starts first because signIn needs its port.
 * Bluetooth is enabled and a FakeReader is wrapped in a ReaderLink before MainActivity is built,
 * and the reader advertises only after the first settle. The optional machine run goes through the
 * real dialogs and the price sheet over that link, and whatever the run leaves on screen is what
 * gets printed and drawn.
 */
package com.evvolin.kiosoft2;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evvolin.kiosoft2.utils.Utils;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import reader.FakeReader;
import reader.ReaderLink;

/**
 * The host's part of the README's start (not a test; run it with -Dtest=StartApp): the backend
 * stand-in on 127.0.0.1, the app signed in as the seed user ann, the seed washer 100123 in reach,
 * MainActivity launched; prints the home screen's visible texts and writes target/home.png.
 * With -Dmachine=42 it then starts that machine as a user would: the number typed in the manual
 * dialog, OK on the price sheet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderLink.ShadowReaderDevice.class, qualifiers = "w411dp-h820dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        TestApp.startServer();
        System.out.println("Backend stand-in on http://127.0.0.1:" + TestApp.server.port() + "/");
        TestApp.signIn("12345");
        // Bluetooth is enabled on the shadow adapter before the activity is created, so the
        // activity finds it on from the start.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ReaderLink washer = new ReaderLink(new FakeReader());
        TestApp.bindBle();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.settle();
        // The reader advertises only after the activity's start-up work has settled.
        washer.advertise();
        TestApp.settle();
        String machine = System.getProperty("machine");
        if (machine != null) {
            activity.findViewById(R.id.start_btn).performClick();
            // This assumes the start button opened the manual-entry dialog as an AlertDialog and
            // that it is the latest dialog. Otherwise the cast or the findViewById call fails.
            AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) input.findViewById(R.id.item_input_vendorid)).setText(machine);
            input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestApp.settle();
            // The reader advertises again once the machine number is entered, and the settle lets
            // the app reach it before the price sheet is read.
            washer.advertise();
            TestApp.settle();
            System.out.println("Price sheet: " + ((TextView) activity.priceDialog.findViewById(R.id.bottomsheet_money)).getText());
            // isFastClick is called, then 600 ms of main-looper time pass, so the OK click below
            // comes that long after the call.
            Utils.isFastClick();
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
            activity.priceDialog.findViewById(R.id.btn_bottomsheet_ok).performClick();
            TestApp.settle();
            // minutesLeft rounds up to whole minutes, so a 30-minute run that has just started
            // prints 30.
            System.out.println(ShadowToast.getTextOfLatestToast() + ", " + washer.reader.minutesLeft() + " min left");
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Home screen:");
        print(root);
        // The decor view has been laid out at the w411dp-h820dp qualifiers, so its size is
        // non-zero. NATIVE graphics mode is what makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative, so target must exist in the working directory. The quality of 100
        // has no effect for PNG, which is lossless.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/home.png");
        TestApp.server.stop();
    }

    /**
     * Walks the view tree depth first. isShown is false when the view or any ancestor is not
     * visible, so hidden subtrees are skipped whole. Only non-empty TextView texts are printed,
     * and these include buttons and edit fields.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
