package com.evvolin.kiosoft2;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import reader.FakeReader;
import reader.ReaderLink;

/**
 * The host's part of the README's start (not a test; run it with -Dtest=StartApp): the backend
 * stand-in on 127.0.0.1, the app signed in as the seed user ann, the seed washer 100123 in reach,
 * MainActivity launched; prints the home screen's visible texts and writes target/home.png.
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
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ReaderLink washer = new ReaderLink(new FakeReader());
        TestApp.bindBle();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.settle();
        washer.advertise();
        TestApp.settle();
        View root = activity.getWindow().getDecorView();
        System.out.println("Home screen:");
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/home.png");
        TestApp.server.stop();
    }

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
