package reader;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * STAND-IN for tests: carries a FakeReader over Robolectric's Bluetooth shadows. Register
 * {@link ShadowReaderDevice} with {@code @Config(shadows = ReaderLink.ShadowReaderDevice.class)};
 * connectGatt to the reader's address then reaches {@link #connect}. All callbacks to the app are
 * posted to the main looper (idle it to deliver them).
 */
public class ReaderLink {

    private static final Map<String, ReaderLink> LINKS = new HashMap<>();
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final FakeReader reader;
    public BluetoothGatt gatt;
    private final Handler main = new Handler(Looper.getMainLooper());

    public ReaderLink(FakeReader reader) {
        this.reader = reader;
        LINKS.put(reader.address(), this);
    }

    /** Makes the reader visible: every active scan callback gets one result with its name. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(reader.address());
        shadowOf(device).setName(reader.name());
        // The result has a null ScanRecord and a fixed RSSI of -60, unlike Android, which attaches
        // the advertised record, so the app finds no advertised service UUIDs or data here.
        ScanResult result = new ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // Every registered callback gets the result whatever ScanFilter it was started with,
        // unlike Android, which passes on only results that match the scan's filters.
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
            main.post(() -> {
                if (shadowOf(scanner).getScanCallbacks().contains(callback)) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            });
        }
    }

    /** The reader goes out of range: the app sees an unexpected disconnection. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(reader.address());
    }

    BluetoothGatt connect(BluetoothDevice device, BluetoothGattCallback app) {
        reader.disconnect();
        gatt = ShadowBluetoothGatt.newInstance(device);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(reader.service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(reader.characteristic),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    reader.disconnect();
                }
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] reply = reader.feed(c.getValue().clone());
                main.post(() -> {
                    app.onCharacteristicWrite(g, c, status);
                    for (int i = 0; reply != null && i < reply.length; i += 20) {
                        byte[] chunk = Arrays.copyOfRange(reply, i, Math.min(reply.length, i + 20));
                        c.setValue(chunk.clone());
                        app.onCharacteristicChanged(g, c, chunk);
                    }
                });
            }
        });
        main.post(() -> shadow.notifyConnection(reader.address()));
        return gatt;
    }

    /** BluetoothDevice shadow that hands connectGatt to the ReaderLink of the device's address. */
    @Implements(BluetoothDevice.class)
    public static class ShadowReaderDevice extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice device;

        @Implementation
        @Override
        protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
            ReaderLink link = LINKS.get(device.getAddress());
            // For a registered address, context and autoConnect are ignored and the connection
            // comes without waiting for the device to be in range, unlike Android, where
            // autoConnect set to true waits in the background.
            return link == null ? super.connectGatt(context, autoConnect, callback) : link.connect(device, callback);
        }
    }
}
