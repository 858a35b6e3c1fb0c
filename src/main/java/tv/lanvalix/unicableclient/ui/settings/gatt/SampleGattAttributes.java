package tv.lanvalix.unicableclient.ui.settings.gatt;

/**
 * GATT attributes of the ODU's BLE module: the serial service in its two versions and their
 * characteristics. The module's real UUIDs are not in the project: the values below are
 * placeholders of this project, to be replaced by the module's own. The client characteristic
 * configuration descriptor is the standard one.
 */
public class SampleGattAttributes {
    public static final String SERIAL_COM_SERVICE_V1 = "6c5a0001-8a3e-4d1b-9f4c-2b7e6d0a1c01";
    public static final String SERIAL_COM_INTERFACE_WRITE_NOTIFY = "6c5a0002-8a3e-4d1b-9f4c-2b7e6d0a1c01";
    public static final String SERIAL_COM_SERVICE_V2 = "6c5a0001-8a3e-4d1b-9f4c-2b7e6d0a1c02";
    public static final String SERIAL_COM_INTERFACE_NOTIFY = "6c5a0002-8a3e-4d1b-9f4c-2b7e6d0a1c02";
    public static final String SERIAL_COM_INTERFACE_WRITE = "6c5a0003-8a3e-4d1b-9f4c-2b7e6d0a1c02";
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
