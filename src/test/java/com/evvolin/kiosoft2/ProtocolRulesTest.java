/*
 * Checks the byte-level helpers in Utils and the EncryptionFilter directly on hand-built frames,
 * with no reader or server involved. Each frame is written as hex and turned into bytes by hex().
 * Each test feeds its frames to one group of helpers: frame length, status check, price and
 * balance extraction, balance-versus-price comparison, and the cipher. The cipher test changes the
 * static AppConfig.SHELL_KEY and the filter's key state, and sets both back to empty at the end.
 */
package com.evvolin.kiosoft2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evvolin.kiosoft2.config.AppConfig;
import com.evvolin.kiosoft2.utils.ByteUtils;
import com.evvolin.kiosoft2.utils.EncryptionFilter;
import com.evvolin.kiosoft2.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The frame, status, money and cipher rules the BLE start rests on. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {
    /**
     * Token payload reused inside the SE frames below; packVerify and getMyTFromTs must give it
     * back unchanged.
     */
    static final String T_OLD2 = "000000012345000002EE01000000023130303132331EC32EA5C0A13CC6BB";

    static byte[] hex(String s) {
        // Spaces inside the literals are skipped, as the byte counts asserted on the spaced frames
        // below show.
        return ByteUtils.hexStringToByteArray(s);
    }

    @Test
    public void frameIsWholeWhenItsLengthMatchesLen() {
        byte[] vi = hex("02 00 08 56 49 00 01 00 00 01 00 00 AB");
        // LEN sits in bytes 1–2 and counts all but five bytes: vi is 13 bytes and LEN is 0x0008,
        // so 13 - 5 = 8 marks the frame as whole.
        assertEquals(vi.length - 5, Utils.getLengthFromToken(vi));
        // Only the first 20 bytes of a 40-byte SE frame, a frame cut short.
        byte[] firstChunk = ByteUtils.subByteArray(hex("02 00 23 53 45 00 00 FA" + T_OLD2 + "09 0C"), 0, 20);
        assertEquals(0x23, Utils.getLengthFromToken(firstChunk));
        // 20 - 5 = 15 differs from the 0x23 = 35 in LEN, which is how an incomplete frame shows.
        assertTrue(firstChunk.length - 5 != Utils.getLengthFromToken(firstChunk));
        // Fewer than three bytes, or null, yields Integer.MIN_VALUE, which no length - 5 can
        // equal.
        assertEquals(Integer.MIN_VALUE, Utils.getLengthFromToken(hex("0200")));
        assertEquals(Integer.MIN_VALUE, Utils.getLengthFromToken(null));
    }

    @Test
    public void eachStatusPassesOrShowsItsCode() {
        Context ctx = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        for (String ok : new String[]{"00", "10", "11"}) {
            // The status byte at index 5 passes for 00, 10 and 11.
            assertTrue(ok, Utils.checkErrorcode(ctx, hex("02 00 03 56 49" + ok + "00 00"), false, true, false));
        }
        // With the last flag set, status 01 on this frame still passes and no dialog appears.
        assertTrue(Utils.checkErrorcode(ctx, hex("02 00 03 47 41 01 00 00"), false, true, true));
        assertNull(ShadowDialog.getLatestDialog());
        for (String bad : new String[]{"01", "02", "03", "04", "05", "06", "07"}) {
            // Codes 01 to 07 fail, and each opens a dialog whose message ends in the code as 0xNN.
            assertFalse(bad, Utils.checkErrorcode(ctx, hex("02 00 03 56 49" + bad + "00 00"), false, true, false));
            TextView msg = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals("Could not start the machine. Please try again. (0x" + bad + ")", msg.getText().toString());
        }
        // A four-byte frame has no byte at index 5 and fails.
        assertFalse(Utils.checkErrorcode(ctx, hex("02 00 01 56"), false, false, true));
    }

    @Test
    public void priceBalanceAndReceiptBytes() {
        byte[] gp = hex("02 00 0D 47 50 00 00 FA 00 00 64 0A 00 32 0A 1E 02 68");
        // By default the price is two bytes at index 6 (00 FA = 250); with offset 9 it reads 00 64
        // = 100.
        assertEquals("250", Utils.getPriceFromValue(gp));
        assertEquals("100", Utils.getPriceFromValue(gp, 9));
        // A frame too short to hold both bytes gives "0" rather than an exception.
        assertEquals("0", Utils.getPriceFromValue(hex("02 00 02 47 50 03 9C")));
        // The two bytes are read unsigned: FF FF gives 65535, not -1.
        assertEquals("65535", Utils.getPriceFromValue(hex("02 00 0D 47 50 00 FF FF 06"), 6));
        byte[] se = hex("02 00 23 53 45 00 00 FA" + T_OLD2 + "09 0C");
        // packVerify drops the six-byte header and the two trailing bytes, keeping the 32 bytes
        // from index 6.
        byte[] ts = Utils.packVerify(se);
        assertEquals("00FA" + T_OLD2, ByteUtils.byteArrayToHexString(ts));
        // getMyTFromTs then drops the two leading bytes of that result.
        assertEquals(T_OLD2, Utils.getMyTFromTs(ts));
        assertEquals("750", Utils.getBalanceFromValue(hex(T_OLD2), false));
        assertEquals("$7.50", Utils.getBalanceFromValue(hex(T_OLD2), true));
        // The balance is the four bytes after the first six, read unsigned: FFFFFFFF gives
        // 4294967295. With true it is formatted as dollars from cents, as in "$7.50" above.
        assertEquals("4294967295", Utils.getBalanceFromValue(hex("000000012345FFFFFFFF"), false));
        // Inputs too short for their field give "0", an empty array or "" instead of throwing.
        assertEquals("0", Utils.getBalanceFromValue(hex("0000"), false));
        assertEquals(0, Utils.packVerify(hex("02 00 02 53 45 00")).length);
        assertEquals("", Utils.getMyTFromTs(hex("00FA00")));
        // The frame's bytes 6–7 read 300 through twoBytesToInt, and priceMismached reports it.
        assertTrue(Utils.priceMismached(hex("02 00 05 53 45 10 01 2C 00 DC")));
        assertEquals(300, Utils.twoBytesToInt(ByteUtils.subByteArray(hex("02 00 05 53 45 10 01 2C 00 DC"), 6, 8)));
    }

    @Test
    public void balanceAndEscrowCoverThePrice() {
        // Passes when the balance plus the third argument reaches the price: 100 + 150 = 250
        // passes, 100 + 149 = 249 does not.
        assertTrue(Utils.enoughBalance("250", "250", 0));
        assertFalse(Utils.enoughBalance("249", "250", 0));
        assertTrue(Utils.enoughBalance("100", 250, 150));
        assertFalse(Utils.enoughBalance("100", "250", 149));
        // An empty balance or a non-numeric price fails whatever the third argument.
        assertFalse(Utils.enoughBalance("", "250", 500));
        assertFalse(Utils.enoughBalance("1000", "x", 0));
    }

    @Test
    public void cipherRoundTripsUnderShellAndSessionKeys() {
        EncryptionFilter f = EncryptionFilter.get();
        // Reset first, so the keyless case holds whatever key state earlier calls left.
        f.reset();
        byte[] arPlain = hex("02 00 29 41 52 A0 A1 A2 A3 A4 A5 A6 A7 A8 A9 AA AB AC AD AE AF 11 22 33 44 55 66 77 88 99 AA"
                + "BB CC DD EE FF 00 20 25 01 15 10 30 00 13 C9");
        assertArrayEquals(arPlain, f.encrypt(arPlain)); // no key yet: sent as is
        assertTrue(f.initShellKeyEncrypt("0F1E2D3C4B5A69788796A5B4C3D2E1F0"));
        byte[] arAir = hex("03 00 31 41 52 01 02 03 04 05 06 07 08 90 02 60 46 9F A2 65 6D E6 A7 E5 D7 0A ED E6"
                + "1E 35 7C BD 12 FB D3 4D 86 F4 21 50 DA BD 08 85 48 E4 24 52 AD 38 A5 96 14 E6");
        // Encrypted frames start with 03 and carry eight more bytes (LEN 0x31 against 0x29); this
        // fixed one must decrypt to arPlain.
        assertArrayEquals(arPlain, f.decrypt(arAir));
        byte[] sent = f.encrypt(arPlain);
        assertEquals(3, sent[0]);
        assertEquals(arPlain.length + 8, sent.length);
        assertArrayEquals(arPlain, f.decrypt(sent));
        byte[] ga = hex("02 00 08 47 41 00 00 00 01 23 45 00 FB");
        assertArrayEquals(ga, f.encrypt(ga)); // only AR goes under SK
        // A second key set on top of the shell key; with the RSA flag on, ga frames are encrypted
        // as well and must round-trip.
        assertTrue(f.initRandomNumEncrypt("112233445566778899AABBCCDDEEFF00"));
        f.setRSAEncryptAbility(true);
        assertArrayEquals(ga, f.decrypt(f.encrypt(ga)));
        // A fixed encrypted ga frame under that key decodes to a shorter ga frame.
        assertArrayEquals(hex("02 00 05 47 41 00 00 00 00 8F"),
                f.decrypt(hex("03 00 0D 47 41 21 22 23 24 25 26 27 28 FB CB 86 04 08")));
        // encryptData runs after AppConfig.SHELL_KEY is set to the shell key behind a three-byte
        // prefix, and the 11-byte input gives one fixed 8-byte block.
        AppConfig.SHELL_KEY = "0000010F1E2D3C4B5A69788796A5B4C3D2E1F0";
        assertEquals("92D32E211DD02184", ByteUtils.byteArrayToHexString(f.encryptData(hex("434F313233343536373800"))));
        // The static is emptied again; after reset, ga goes out plain and the second key cannot be
        // set without a shell key.
        AppConfig.SHELL_KEY = "";
        f.reset();
        assertArrayEquals(ga, f.encrypt(ga));
        assertFalse(f.initRandomNumEncrypt("112233445566778899AABBCCDDEEFF00"));
    }
}
