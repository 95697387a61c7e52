/*
 * Exercises the MunbynBulkPrint send method against a simulated printer. Before each test, the
 * BluetoothLe plugin is initialized and connected to a fake GATT device that exposes one writable
 * characteristic. A callback wrapped around the plugin's own records every characteristic write.
 * From that record the tests check how a hex payload is split into packets, which inputs are
 * rejected before any write, and that the writing thread ends with the activity.
 */
package app.beldafen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** The printer is Robolectric's Bluetooth shadows, connected through the BluetoothLe plugin. */
@RunWith(RobolectricTestRunner.class)
public class MunbynBulkPrintPluginTest {

    /**
     * Fixed address of the fake printer; only this device gets a GATT connection in setup.
     */
    private static final String PRINTER = "AA:BB:CC:DD:EE:01";
    /**
     * Full 128-bit forms of the short UUIDs ff00 and ff02; followsItsRules also passes the short
     * forms.
     */
    private static final String SERVICE = "0000ff00-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTIC = "0000ff02-0000-1000-8000-00805f9b34fb";

    private AppHost host;
    /** What reaches the printer, packet by packet (the shadow keeps only the last one). */
    private final List<byte[]> packets = new ArrayList<>();
    /**
     * Set inside the write callback, so after a send it holds the thread that performed the
     * writes.
     */
    private Thread writer;

    @Before
    public void connectThePrinter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions, the BLE feature and an enabled adapter are set before AppHost starts the
        // activity, ahead of any plugin call.
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);

        host = new AppHost();
        assertTrue(host.call("BluetoothLe", "initialize", new JSObject()).getBool("success"));
        // connect is only posted, not awaited, because its answer is read after the GATT
        // connection is simulated below.
        String connecting = host.post("BluetoothLe", "connect", new JSObject().put("deviceId", PRINTER));
        BluetoothDevice device = adapter.getRemoteDevice(PRINTER);
        // Polls up to 500 times at 10 ms for the plugin's GATT to appear on the device shadow;
        // get(0) then throws if it never did.
        for (int i = 0; i < 500 && shadowOf(device).getBluetoothGatts().isEmpty(); i++) Thread.sleep(10);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        ShadowBluetoothGatt printer = shadowOf(gatt);

        BluetoothGattService service =
            new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(
            UUID.fromString(CHARACTERISTIC),
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE));
        printer.addDiscoverableService(service);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertTrue(host.answer(connecting).getBool("success"));

        // The plugin's callback is kept and called from the wrapper, so the plugin still sees
        // every write completion after its bytes are recorded.
        BluetoothGattCallback plugin = printer.getGattCallback();
        printer.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // Cloned so a later write cannot alter a packet already recorded.
                packets.add(c.getValue().clone());
                writer = Thread.currentThread();
                plugin.onCharacteristicWrite(g, c, status);
            }
        });
    }

    private static JSObject print(String value) {
        return new JSObject()
            .put("deviceId", PRINTER)
            .put("service", SERVICE)
            .put("characteristic", CHARACTERISTIC)
            .put("value", value);
    }

    private static String payload(int size) {
        byte[] bytes = new byte[size];
        // i * 7 wraps when cast to byte (i = 37 gives 259, byte 3), so packets differ in content
        // and misordered packets show in the hex comparison.
        for (int i = 0; i < size; i++) bytes[i] = (byte) (i * 7);
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }

    private void assertPrints(JSObject options) throws Exception {
        JSObject answer = host.call("MunbynBulkPrint", "send", options);
        assertTrue(answer.toString(), answer.getBool("success"));
    }

    private List<Integer> packetSizes() {
        List<Integer> sizes = new ArrayList<>();
        for (byte[] packet : packets) sizes.add(packet.length);
        // Clearing after each read lets followsItsRules check each send's packets on their own.
        packets.clear();
        return sizes;
    }

    private void assertRejects(String message, JSObject options) throws Exception {
        assertEquals(message, host.rejection("MunbynBulkPrint", "send", options));
    }

    @Test
    public void writesThePayloadToThePrinterInPackets() throws Exception {
        String payload = payload(300);
        assertPrints(print(payload).put("packetSize", 128));

        ByteArrayOutputStream received = new ByteArrayOutputStream();
        for (byte[] packet : packets) received.write(packet);
        assertEquals(payload, HexFormat.of().withUpperCase().formatHex(received.toByteArray()));
        // 300 bytes at 128 per packet: 128 + 128 + 44.
        assertEquals(List.of(128, 128, 44), packetSizes());
    }

    @Test
    public void followsItsRules() throws Exception {
        // Packet size: 128 when missing, clamped to 20..512.
        assertPrints(print(payload(600)));
        // 600 bytes with no size: four 128-byte packets (512) and 88 left.
        assertEquals(List.of(128, 128, 128, 128, 88), packetSizes());
        assertPrints(print(payload(50)).put("packetSize", 10));
        // 10 is raised to 20, so 50 bytes go as 20, 20, 10.
        assertEquals(List.of(20, 20, 10), packetSizes());
        assertPrints(print(payload(600)).put("packetSize", 1000));
        // 1000 is lowered to 512, so 600 bytes go as 512 and 88.
        assertEquals(List.of(512, 88), packetSizes());
        // The 4- and 8-digit UUID forms, and the device id in another case.
        assertPrints(print("0102").put("service", "FF00").put("characteristic", "0000ff02"));
        assertPrints(print("0304").put("deviceId", PRINTER.toLowerCase()));
        // Two hex digits make one byte, so each of the two sends wrote one 2-byte packet.
        assertEquals(List.of(2, 2), packetSizes());
        // An empty value resolves with no write.
        assertPrints(print(""));
        assertEquals(List.of(), packetSizes());
    }

    @Test
    public void rejectsWhatItCannotPrint() throws Exception {
        assertRejects("deviceId, service, characteristic, and value are required.", print(null));
        assertRejects("Hex value must have even length.", print("012"));
        // 6001 bytes, which is 12002 hex digits, is rejected as too large for one call.
        assertRejects("Bulk chunk too large; send smaller slices.", print(payload(6001)));
        // A second address that setup never connected.
        assertRejects("Printer GATT device not found. Connect first.", print("00").put("deviceId", "AA:BB:CC:DD:EE:02"));
        // Three digits match neither the 4- nor 8-digit short form nor a full UUID.
        assertRejects("Invalid UUID string: fff", print("00").put("service", "fff"));
        assertRejects("Characteristic not found.", print("00").put("characteristic", "ff09"));
        // None of the rejected calls may have written anything.
        assertEquals(List.of(), packets);
    }

    @Test
    public void stopsItsWriterWhenTheActivityIsDestroyed() throws Exception {
        assertPrints(print("0102"));
        // The writer set by the last send must end within the 2-second join once the activity is
        // destroyed.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(host.activity);
        writer.join(2000);
        assertFalse(writer.isAlive());
    }
}
