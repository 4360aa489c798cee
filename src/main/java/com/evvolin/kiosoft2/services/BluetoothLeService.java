/*
 * Runs one BLE session with a reader at a time. connect() resets the shared EncryptionFilter and
 * opens GATT. The callback then discovers the service and enables notifications through the CCCD,
 * and only the callback for that descriptor write stores the characteristic that sendData needs.
 * sendData splits each framed command into a queue that is written strictly one chunk at a time,
 * each write callback releasing the next. Link events and incoming chunks leave as app-only
 * broadcasts whose actions makeGattUpdateIntentFilter lists, and mClosing tells a requested
 * disconnect from a dropped link.
 */
package com.evvolin.kiosoft2.services;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.evvolin.kiosoft2.utils.ByteUtils;
import com.evvolin.kiosoft2.utils.EncryptionFilter;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

/**
 * BLE link to a reader: scanning, one GATT connection on service ffe0 / characteristic ffe1, frames
 * written in 20-byte chunks, each notification chunk broadcast as hex (the activity joins them).
 */
@SuppressLint("MissingPermission")
public class BluetoothLeService extends Service {

    /**
     * Prefix of every broadcast action and of the extra key. broadcast and
     * makeGattUpdateIntentFilter must both use it for receivers to match.
     */
    private static final String PREFIX = "com.evvolin.kiosoft.";
    private static final String[] ACTIONS = {"ACTION_GATT_CONNECTED", "ACTION_GATT_DISCONNECTED",
            "ACTION_GATT_UNEXPECTED_DISCONNECT", "ACTION_GATT_SERVICES_DISCOVERED", "ACTION_GATT_SERVICES_ERROR",
            "ACTION_GATT_CHARACTERISTIC_ERROR", "ACTION_DATA_AVAILABLE", "ACTION_DATA_RETURNED"};
    private static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Client Characteristic Configuration descriptor. Writing the notification value
     * to it makes the reader push changes of the characteristic.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder mBinder = new LocalBinder();
    /**
     * Handler on the main looper, where the write queue advances after each write callback.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** Chunks still to write; the head is the one in flight. */
    private final LinkedList<byte[]> mQueue = new LinkedList<>();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mScanner;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic mCharacteristic;
    /** Set by disconnect(): the next disconnection is ours, not unexpected. */
    private boolean mClosing;

    public class LocalBinder extends Binder {
        /**
         * Binding in the same process hands back the service object itself.
         */
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /** False without Bluetooth. If it is off, asks to turn it on (result under request code 3). */
    public boolean initialize(Activity activity) {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        if (mBluetoothAdapter == null) {
            return false;
        }
        // When Bluetooth is off, the scanner is not fetched here. leScanInit must be called once
        // Bluetooth is on, or startScan with a ScanCallback does nothing.
        if (turnOnBluetooth(activity, 3)) {
            leScanInit();
        }
        return true;
    }

    /**
     * Returns true if Bluetooth is already on. Otherwise it starts the system enable prompt and
     * returns false, and the answer arrives in the activity's onActivityResult under requestCode.
     */
    public boolean turnOnBluetooth(Activity activity, int requestCode) {
        if (mBluetoothAdapter.isEnabled()) {
            return true;
        }
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode);
        return false;
    }

    public void leScanInit() {
        mScanner = mBluetoothAdapter.getBluetoothLeScanner();
    }

    /** Scans with the ScanCallback (no filters); the legacy callback only when there is none. */
    public void startScan(ScanCallback callback, BluetoothAdapter.LeScanCallback leCallback) {
        // With no ScanCallback the legacy API is used with whatever leCallback is given.
        if (callback == null) {
            mBluetoothAdapter.startLeScan(leCallback);
        } else if (mScanner != null) {
            mScanner.startScan(callback);
        }
    }

    public void stopScan(ScanCallback callback, BluetoothAdapter.LeScanCallback leCallback) {
        // Returns early while Bluetooth is off, so no stop is attempted then.
        if (!mBluetoothAdapter.isEnabled()) {
            return;
        }
        if (callback != null) {
            if (mScanner != null) {
                mScanner.stopScan(callback);
            }
        } else if (leCallback != null) {
            mBluetoothAdapter.stopLeScan(leCallback);
        }
    }

    public boolean connect(String address) {
        // The shared EncryptionFilter is reset before any frame of the new link.
        EncryptionFilter.get().reset();
        if (mBluetoothGatt != null) {
            // Only one GATT is kept, so an earlier one is closed before its field is replaced.
            mBluetoothGatt.close();
        }
        // A drop of the new link counts as unexpected until disconnect() sets this flag.
        mClosing = false;
        // Cleared so that sendData refuses to write until notifications are enabled again for this
        // link.
        mCharacteristic = null;
        mQueue.clear();
        // autoConnect false asks for a direct connection now. The method returns false when
        // connectGatt gives null.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            // Set before disconnecting, so the state callback reports ACTION_GATT_DISCONNECTED
            // rather than the unexpected action.
            mClosing = true;
            mBluetoothGatt.disconnect();
        }
    }

    /** Closes the link without a broadcast (also called by reflection from MainActivity). */
    private void unexpectedClose() {
        // Releases the GATT and drops unsent chunks, so a later connect starts from an empty
        // queue.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        mCharacteristic = null;
        mQueue.clear();
        EncryptionFilter.get().reset();
    }

    /** Frames the payload (may be null) under cmd, encrypts it if due and queues its chunks. */
    public boolean sendData(byte[] payload, String cmd) {
        // The link is not ready until onDescriptorWrite has stored the characteristic. A false
        // result means nothing was queued.
        if (mBluetoothGatt == null || mCharacteristic == null) {
            return false;
        }
        byte[] frame = EncryptionFilter.get().encrypt(EncryptionFilter.frame(2, cmd.getBytes(), payload));
        // A non-empty queue means a write is already in flight and its callback will continue the
        // chain, so writing starts here only from an idle queue.
        boolean idle = mQueue.isEmpty();
        // Example: a 45-byte frame becomes chunks of 20, 20 and 5 bytes, taken at offsets 0, 20
        // and 40.
        for (int i = 0; i < frame.length; i += 20) {
            mQueue.add(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
        }
        if (idle) {
            writeHead();
        }
        return true;
    }

    public boolean sendDatabyString(String hex, String cmd) {
        return sendData(ByteUtils.hexStringToByteArray(hex), cmd);
    }

    public static IntentFilter makeGattUpdateIntentFilter() {
        // Registers all eight actions with the prefix, so one receiver gets every event that
        // broadcast sends.
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(PREFIX + action);
        }
        return filter;
    }

    private void writeHead() {
        byte[] chunk = mQueue.peek();
        // Issues one write at a time. The head stays queued until onCharacteristicWrite removes
        // it, and an empty queue makes peek return null, which ends the chain.
        if (chunk != null && mBluetoothGatt != null) {
            mCharacteristic.setValue(chunk);
            mBluetoothGatt.writeCharacteristic(mCharacteristic);
        }
    }

    private void broadcast(String action, byte[] data) {
        // setPackage limits delivery to receivers in this app.
        Intent intent = new Intent(PREFIX + action).setPackage(getPackageName());
        if (data != null) {
            intent.putExtra(PREFIX + "EXTRA_DATA", ByteUtils.byteArrayToHexString(data, "%02X "));
        }
        sendBroadcast(intent);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast("ACTION_GATT_CONNECTED", null);
                // Service discovery starts as soon as the link is up, and its result continues in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcast(mClosing ? "ACTION_GATT_DISCONNECTED" : "ACTION_GATT_UNEXPECTED_DISCONNECT", null);
                // Every disconnection, requested or not, closes the GATT and clears the queue and
                // characteristic.
                unexpectedClose();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            if (service == null) {
                broadcast("ACTION_GATT_SERVICES_ERROR", null);
                return;
            }
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(CHARACTERISTIC_UUID);
            if (characteristic == null) {
                broadcast("ACTION_GATT_CHARACTERISTIC_ERROR", null);
                return;
            }
            // Notifications must be enabled both locally and by writing the CCCD. Only the
            // callback for the descriptor write marks the link ready.
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor cccd = characteristic.getDescriptor(CCCD_UUID);
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(cccd);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Stores the characteristic whatever status reports, which makes sendData usable, and
            // then tells listeners the link is ready.
            mCharacteristic = descriptor.getCharacteristic();
            broadcast("ACTION_GATT_SERVICES_DISCOVERED", null);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The GATT callback arrives off the main thread. Posting moves the queue step onto the
            // main looper, where the finished chunk is removed and the next one is written.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mQueue.poll();
                    writeHead();
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The older callback form, which reads the value from the characteristic itself.
            broadcast("ACTION_DATA_RETURNED", characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // The form used from Android 13, which passes the value directly. Both forms broadcast
            // the same action.
            broadcast("ACTION_DATA_RETURNED", value);
        }
    };
}
