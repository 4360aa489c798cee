package com.evvolin.kiosoft2.utils;

import com.evvolin.kiosoft2.config.AppConfig;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cipher of the BLE frames. A secure reader (VI flag 08) gets the shell key SK in CS, then the
 * app's random KS in AR (sent under SK); once the ability is on, every frame goes under KS.
 * Air frame: 03 | LEN | CMD | IV8 | AES-128/CTR(key, IV8 + 8x00)(BODY) | CHK.
 */
public class EncryptionFilter {

    private static final EncryptionFilter INSTANCE = new EncryptionFilter();
    private final SecureRandom random = new SecureRandom();
    private byte[] shellKey;
    private byte[] randomKey;
    private boolean encryptAbility;

    public static EncryptionFilter get() {
        return INSTANCE;
    }

    public boolean isSupportRSA(byte[] vi) {
        return vi.length >= 11 && (vi[10] & 0x08) != 0;
    }

    /** SK := the 32 hex chars; starts a new round (no KS, ability off). */
    public boolean initShellKeyEncrypt(String hex) {
        shellKey = toKey(hex);
        randomKey = null;
        encryptAbility = false;
        return shellKey != null;
    }

    public String getRandom(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return ByteUtils.byteArrayToHexString(b);
    }

    /** KS := the random sent in AR, used once the ability is on. */
    public boolean initRandomNumEncrypt(String hex) {
        byte[] key = toKey(hex);
        if (shellKey == null || key == null) {
            return false;
        }
        randomKey = key;
        return true;
    }

    public void setRSAEncryptAbility(boolean on) {
        encryptAbility = on;
        if (!on) {
            randomKey = null;
        }
    }

    public void reset() {
        shellKey = null;
        setRSAEncryptAbility(false);
    }

    /** Plain frame to air frame: under KS when active, an AR under SK, anything else unchanged. */
    public byte[] encrypt(byte[] frame) {
        byte[] key = encryptAbility ? randomKey : isAR(frame) ? shellKey : null;
        if (key == null) {
            return frame;
        }
        byte[] iv = new byte[8];
        random.nextBytes(iv);
        return frame(3, Arrays.copyOfRange(frame, 3, 5), iv,
                aes("AES/CTR/NoPadding", key, iv, Arrays.copyOfRange(frame, 5, frame.length - 2)));
    }

    /** Air frame to plain frame (STX 02, LEN and CHK recomputed); anything else unchanged. */
    public byte[] decrypt(byte[] frame) {
        byte[] key = isAR(frame) ? shellKey : randomKey;
        if (frame.length < 15 || frame[0] != 3 || key == null) {
            return frame;
        }
        return frame(2, Arrays.copyOfRange(frame, 3, 5), aes("AES/CTR/NoPadding", key,
                Arrays.copyOfRange(frame, 5, 13), Arrays.copyOfRange(frame, 13, frame.length - 2)));
    }

    /** CO check value: AES/ECB(SK of AppConfig.SHELL_KEY or 16x00, p zero-padded to 16)[0..8). */
    public byte[] encryptData(byte[] p) {
        String sk = AppConfig.SHELL_KEY;
        byte[] key = toKey(sk != null && sk.length() == 38 ? sk.substring(6) : null);
        return Arrays.copyOf(aes("AES/ECB/NoPadding", key == null ? new byte[16] : key, null,
                Arrays.copyOf(p, 16)), 8);
    }

    /** STX | LEN = CMD+BODY (uint16 BE) | CMD | BODY parts | CHK = sum of the bytes before & FFFF. */
    public static byte[] frame(int stx, byte[] cmd, byte[]... body) {
        int n = 7;
        for (byte[] b : body) {
            n += b == null ? 0 : b.length;
        }
        byte[] f = new byte[n];
        f[0] = (byte) stx;
        f[1] = (byte) ((n - 5) >> 8);
        f[2] = (byte) (n - 5);
        System.arraycopy(cmd, 0, f, 3, 2);
        int i = 5;
        for (byte[] b : body) {
            if (b != null) {
                System.arraycopy(b, 0, f, i, b.length);
                i += b.length;
            }
        }
        int sum = 0;
        for (int k = 0; k < n - 2; k++) {
            sum += f[k] & 0xFF;
        }
        f[n - 2] = (byte) (sum >> 8);
        f[n - 1] = (byte) sum;
        return f;
    }

    private static boolean isAR(byte[] frame) {
        return frame.length > 4 && frame[3] == 'A' && frame[4] == 'R';
    }

    private static byte[] toKey(String hex) {
        return hex != null && hex.matches("[0-9A-Fa-f]{32}") ? ByteUtils.hexStringToByteArray(hex) : null;
    }

    private static byte[] aes(String mode, byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(mode);
            SecretKeySpec spec = new SecretKeySpec(key, "AES");
            if (iv == null) {
                cipher.init(Cipher.ENCRYPT_MODE, spec);
            } else {
                cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(Arrays.copyOf(iv, 16)));
            }
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
