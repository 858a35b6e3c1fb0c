package tv.lanvalix.unicableclient.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import tv.lanvalix.unicableclient.ui.settings.gatt.SampleGattAttributes;

/**
 * Stand-in for the ODU's BLE module: a plain peripheral under Robolectric's Bluetooth shadows. It
 * advertises the serial service (V1 or V2, SampleGattAttributes) so that the app's own scanner
 * finds it, accepts the GATT connection that the app opens, offers the service with its
 * characteristics and confirms the write of the notification descriptor, upon which
 * BluetoothConnectionManager.onSetup enables the link (OduCom.BtLinkEnabled(true)) and the odu-lib
 * stand-in plays the connected ODU. loseLink drops the link as a device going out of range does.
 */
public class OduPeripheral {
    public static final String NAME = "ODU BLE";
    private final String mAddress;
    private final BluetoothGattService mService;
    private BluetoothGatt mGatt;

    public OduPeripheral(Context context, String address, boolean v2) {
        mAddress = address;
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        mService = v2 ? service(SampleGattAttributes.SERIAL_COM_SERVICE_V2, SampleGattAttributes.SERIAL_COM_INTERFACE_NOTIFY,
                SampleGattAttributes.SERIAL_COM_INTERFACE_WRITE)
                : service(SampleGattAttributes.SERIAL_COM_SERVICE_V1, SampleGattAttributes.SERIAL_COM_INTERFACE_WRITE_NOTIFY, null);
        ScanRecord record = ScanRecord.parseFromBytes(advertisement(mService.getUuid()));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, record, -50, SystemClock.elapsedRealtimeNanos()));
    }

    /**
     * The serial service: its notifying characteristic (which V1 also writes to) with the client
     * characteristic configuration descriptor, and V2's separate write characteristic.
     */
    private static BluetoothGattService service(String serviceUuid, String notifyUuid, String writeUuid) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(serviceUuid),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString(notifyUuid),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | (writeUuid == null ? BluetoothGattCharacteristic.PROPERTY_WRITE : 0),
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        if (writeUuid != null) {
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(writeUuid),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        return service;
    }

    /**
     * Advertising data: flags, the complete list of 128-bit service UUIDs and the complete name.
     */
    private static byte[] advertisement(UUID serviceUuid) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.writeBytes(new byte[]{2, 0x01, 0x06, 17, 0x07});
        data.writeBytes(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(serviceUuid.getLeastSignificantBits()).putLong(serviceUuid.getMostSignificantBits()).array());
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        data.write(name.length + 1);
        data.write(0x09);
        data.writeBytes(name);
        return data.toByteArray();
    }

    /**
     * A new GATT client of the app: the service becomes discoverable and, as on a real link, the
     * connection is reported after connectGatt has returned.
     */
    private void accept(BluetoothGatt gatt) {
        mGatt = gatt;
        shadowOf(gatt).addDiscoverableService(mService);
        shadowOf(gatt).allowCharacteristicNotification(mService.getCharacteristics().get(0));
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(mAddress));
    }

    public void loseLink() {
        shadowOf(mGatt).notifyDisconnection(mAddress);
    }
}
