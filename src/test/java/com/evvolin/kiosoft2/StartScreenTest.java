/*
 * Checks the signed-in home screen. The credit is raised on the server after signIn has saved the
 * seed balance, so a shown $9.00 can only come from the server's reply, which waitFor waits for.
 * The user and location texts come from the saved configuration.
 */
package com.evvolin.kiosoft2;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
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

    @Test
    public void signedInStartShowsNameLocationAndServerBalance() {
        TestApp.server.user("12345").credit = 900;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.waitFor(() -> "$9.00".equals(((TextView) activity.findViewById(R.id.balance_credit)).getText().toString()));
        assertEquals("ann@example.com", activity.userIdView.getText().toString());
        assertEquals("LOC0001", ((TextView) activity.findViewById(R.id.text_washbard_src)).getText().toString());
    }
}
