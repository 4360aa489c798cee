package reader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for tests: the BLE card reader of a laundry machine. It assembles
 * the written chunks into request frames and computes exactly one complete reply per request from
 * the request, its settings and its state. ReaderLink carries the bytes over Robolectric's GATT.
 */
public class FakeReader {

    // Settings (defaults = seed machine 100123, washer 042 of LOC0001).
    public String prefix = "TT", src = "LOC0001", serial = "100123", label = "042";
    public String vendorId = "EV01";
    public byte[] readerKey = hex("00112233445566778899AABBCCDDEEFF");
    public byte[] fw = {1, 0, 0};
    public int machineType = 1;
    public boolean washer = true, secure, nativeBalance, vending, singleTopOff, topOff;
    /** null, "poll" or "confirm": the price stays FF FF until pressStart(). */
    public String needsStart;
    public int price = 250, cycleMinutes = 30, topOffPrice = 100, topOffMinutes = 10, pulseMinutes = 5;
    public int priceStep = 50, minuteStep = 10, initMinutes = 30, escrow, coins;
    public String uln = "ULN0001", roomId = "R01", machineId = "M0042";
    /** GATT service and characteristic the reader offers. */
    public String service = "0000ffe0-0000-1000-8000-00805f9b34fb", characteristic = "0000ffe1-0000-1000-8000-00805f9b34fb";

    // State.
    public long endTime;
    public boolean cycleSelected, lastConfirmed;
    public byte[] lastToken;
    /** Every exchange as {plain request hex, plain reply hex}. */
    public final List<String[]> log = new ArrayList<>();
    private byte[] sk, nonce, ks;
    private Pending pendingGT;
    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    private final SecureRandom random = new SecureRandom();

    private record Pending(byte[] price, byte[] token, int gross, int minutes) {
    }

    /** Advertised name: prefix(2) SRC(7) serial(6) label(3). */
    public String name() {
        return prefix + src + serial + label;
    }

    public String address() {
        return "AA:BB:CC:" + serial.substring(0, 2) + ":" + serial.substring(2, 4) + ":" + serial.substring(4, 6);
    }

    /** The user presses the machine's start button. */
    public void pressStart() {
        cycleSelected = true;
    }

    public boolean running() {
        return System.currentTimeMillis() < endTime;
    }

    public int minutesLeft() {
        return (int) Math.max(0, (endTime - System.currentTimeMillis() + 59999) / 60000);
    }

    /** Link lost: the session keys and a reserved GT start are forgotten. */
    public void disconnect() {
        sk = nonce = ks = null;
        pendingGT = null;
        buf.reset();
    }

    /** One written chunk; returns the complete on-air reply once a whole request has arrived. */
    public byte[] feed(byte[] chunk) {
        buf.writeBytes(chunk);
        byte[] f = buf.toByteArray();
        if (f.length < 3 || f.length < u16(f, 1) + 5) {
            return null;
        }
        buf.reset();
        String cmd = new String(f, 3, 2, StandardCharsets.US_ASCII);
        byte[] body = Arrays.copyOfRange(f, 5, f.length - 2);
        boolean encrypted = f[0] == 3;
        byte[] key = cmd.equals("AR") ? sk : ks;
        byte[] reply;
        if (sum(f) != u16(f, f.length - 2) || (encrypted ? key == null || body.length < 8 : ks != null)) {
            reply = reply(cmd, 6);
        } else {
            if (encrypted) {
                body = aes(Cipher.ENCRYPT_MODE, "AES/CTR/NoPadding", key, Arrays.copyOf(body, 8),
                        Arrays.copyOfRange(body, 8, body.length));
            }
            reply = answer(cmd, body, encrypted);
        }
        log.add(new String[]{hex(frame(2, cmd, body)), hex(reply)});
        if (ks == null || cmd.equals("AR")) {
            return reply;
        }
        byte[] iv = new byte[8];
        random.nextBytes(iv);
        return frame(3, cmd, iv, aes(Cipher.ENCRYPT_MODE, "AES/CTR/NoPadding", ks, iv,
                Arrays.copyOfRange(reply, 5, reply.length - 2)));
    }

    private byte[] answer(String cmd, byte[] p, boolean encrypted) {
        boolean running = running();
        switch (cmd) {
            case "VI":
                if (!Arrays.equals(p, cat((vendorId + "TTI").getBytes(StandardCharsets.US_ASCII), new byte[]{(byte) 0x9B, 3}))) {
                    return reply(cmd, 2);
                }
                pendingGT = null;
                return reply(cmd, 0, fw, new byte[]{(byte) machineType,
                        (byte) ((nativeBalance ? 1 : 0) | (vending ? 2 : 0) | (singleTopOff ? 4 : 0) | (secure ? 8 : 0))});
            case "CS":
                if (!secure) {
                    return reply(cmd, 7);
                }
                if (p.length != 16) {
                    return reply(cmd, 6);
                }
                sk = aes(Cipher.DECRYPT_MODE, "AES/ECB/NoPadding", readerKey, null, p);
                nonce = new byte[16];
                random.nextBytes(nonce);
                return reply(cmd, 0, new byte[19], nonce);
            case "AR":
                if (!encrypted || p.length != 39 || nonce == null || !Arrays.equals(nonce, Arrays.copyOf(p, 16))) {
                    return reply(cmd, 6);
                }
                ks = Arrays.copyOfRange(p, 16, 32);
                return reply(cmd, 0);
            case "GA":
                return reply(cmd, 0, u16(escrow));
            case "GP": {
                if (running && !topOff && !singleTopOff) {
                    return reply(cmd, 3);
                }
                boolean waiting = needsStart != null && !cycleSelected;
                int flags = (topOff ? 0x10 : 0) | (singleTopOff ? 0x40 : 0) | (needsStart == null ? 0
                        : 4 | (cycleSelected ? 8 : 0) | (waiting && needsStart.equals("poll") ? 2 : 0));
                return reply(cmd, 0, waiting ? new byte[]{-1, -1} : u16(running ? topOffPrice : price),
                        new byte[]{(byte) flags}, u16(topOffPrice), new byte[]{(byte) topOffMinutes}, u16(priceStep),
                        new byte[]{(byte) minuteStep, (byte) initMinutes});
            }
            case "SE":
            case "GT": {
                if (running && !topOff && !singleTopOff) {
                    return reply(cmd, 3);
                }
                if (p.length < 32) {
                    return reply(cmd, 4);
                }
                byte[] token = Arrays.copyOfRange(p, p.length - 30, p.length);
                if (!Arrays.equals(mac(token), Arrays.copyOfRange(token, 22, 30)) || token[10] != (secure ? 2 : 1)) {
                    return reply(cmd, 4);
                }
                // Offers {gross price, minutes}.
                List<int[]> offers = new ArrayList<>();
                int base = running && machineType != 7 ? topOffPrice : price;
                if (singleTopOff) {
                    for (int k = 0; k < 100 && initMinutes + k * minuteStep + minutesLeft() <= 99; k++) {
                        offers.add(new int[]{base + k * priceStep, initMinutes + k * minuteStep});
                    }
                } else if (machineType == 7) {
                    for (int k = 1; k <= 30; k++) {
                        offers.add(new int[]{k * price, k * pulseMinutes});
                    }
                } else {
                    offers.add(new int[]{base, running ? topOffMinutes : cycleMinutes});
                }
                int asked = u16(p, 0);
                int[] offer = null;
                for (int[] o : offers) {
                    if (asked == o[0] || nativeBalance && asked == Math.max(0, o[0] - escrow)) {
                        offer = o;
                        break;
                    }
                }
                if (offer == null) {
                    return reply(cmd, 0x10, u16(base));
                }
                int charge = nativeBalance ? Math.max(0, offer[0] - escrow) : offer[0];
                long balance = u32(token, 6);
                if (balance < charge) {
                    return reply(cmd, 5);
                }
                byte[] t = token.clone();
                System.arraycopy(u32(balance - charge), 0, t, 6, 4);
                System.arraycopy(serial.getBytes(StandardCharsets.US_ASCII), 0, t, 15, 6);
                t[21] = (byte) offer[1];
                System.arraycopy(mac(t), 0, t, 22, 8);
                if (cmd.equals("SE")) {
                    start(offer[0], offer[1], t);
                } else {
                    pendingGT = new Pending(Arrays.copyOf(p, 2), t, offer[0], offer[1]);
                }
                return reply(cmd, 0, Arrays.copyOf(p, 2), t);
            }
            case "ST":
                if (pendingGT == null) {
                    return reply(cmd, 4);
                }
                if (!Arrays.equals(p, pendingGT.price())) {
                    return reply(cmd, 0x10, pendingGT.price());
                }
                start(pendingGT.gross(), pendingGT.minutes(), pendingGT.token());
                pendingGT = null;
                return reply(cmd, 0);
            case "FC": {
                boolean ok = lastToken != null && Arrays.equals(p, Arrays.copyOf(hmac(cat("FC".getBytes(), lastToken)), 8));
                lastConfirmed |= ok;
                return reply(cmd, ok ? 0 : 4);
            }
            case "GV":
                return reply(cmd, 0, new byte[]{4}, item(1, uln), item(2, roomId), item(3, machineId), item(4, label));
            case "GI":
                return reply(cmd, 0, new byte[]{p[0], (byte) (p[0] == 0 ? Math.min(127, minutesLeft())
                        : p[0] == 1 ? (washer ? 1 : 0) : (running ? 1 : 0))});
            case "CO": {
                byte[] sn = cat("12345678".getBytes(), new byte[1]);
                if (p.length != 17 || !Arrays.equals(Arrays.copyOf(p, 9), sn) || sk != null && !Arrays.equals(
                        Arrays.copyOfRange(p, 9, 17), Arrays.copyOf(aes(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", sk, null,
                                Arrays.copyOf(cat("CO".getBytes(), sn), 16)), 8))) {
                    return reply(cmd, 6);
                }
                byte[] c = u32(coins);
                coins = 0;
                return reply(cmd, 0, c);
            }
            default:
                return reply(cmd, 7);
        }
    }

    /** The machine runs for minutes more (at most 99 left) under the token just written. */
    private void start(int gross, int minutes, byte[] token) {
        long now = System.currentTimeMillis();
        endTime = Math.min(Math.max(now, endTime) + minutes * 60000L, now + 99 * 60000L);
        lastToken = token;
        lastConfirmed = false;
        cycleSelected = false;
        if (nativeBalance) {
            escrow = Math.max(0, escrow - gross);
        }
    }

    /** HmacSHA256(readerKey, token[0..22))[0..8). */
    public byte[] mac(byte[] token) {
        return Arrays.copyOf(hmac(Arrays.copyOf(token, 22)), 8);
    }

    private byte[] hmac(byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(readerKey, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] aes(int mode, String transformation, byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            SecretKeySpec spec = new SecretKeySpec(key, "AES");
            if (iv == null) {
                cipher.init(mode, spec);
            } else {
                cipher.init(mode, spec, new IvParameterSpec(Arrays.copyOf(iv, 16)));
            }
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] reply(String cmd, int status, byte[]... data) {
        return frame(2, cmd, cat(new byte[]{(byte) status}, cat(data)));
    }

    /** STX | LEN (CMD+BODY, uint16 BE) | CMD | BODY | CHK (sum & FFFF). */
    static byte[] frame(int stx, String cmd, byte[]... body) {
        byte[] b = cat(body);
        byte[] f = cat(new byte[]{(byte) stx}, u16(b.length + 2), cmd.getBytes(StandardCharsets.US_ASCII), b, new byte[2]);
        System.arraycopy(u16(sum(f)), 0, f, f.length - 2, 2);
        return f;
    }

    private static byte[] item(int type, String value) {
        return cat(new byte[]{(byte) type, (byte) value.length()}, value.getBytes(StandardCharsets.US_ASCII));
    }

    private static int sum(byte[] f) {
        int s = 0;
        for (int i = 0; i < f.length - 2; i++) {
            s += f[i] & 0xFF;
        }
        return s & 0xFFFF;
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.writeBytes(p);
        }
        return out.toByteArray();
    }

    private static byte[] u16(int v) {
        return new byte[]{(byte) (v >> 8), (byte) v};
    }

    private static int u16(byte[] b, int off) {
        return (b[off] & 0xFF) << 8 | b[off + 1] & 0xFF;
    }

    private static byte[] u32(long v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    private static long u32(byte[] b, int off) {
        return (long) u16(b, off) << 16 | u16(b, off + 2);
    }

    public static byte[] hex(String s) {
        return HexFormat.of().parseHex(s.replace(" ", ""));
    }

    public static String hex(byte[] b) {
        return HexFormat.of().withUpperCase().formatHex(b);
    }
}
