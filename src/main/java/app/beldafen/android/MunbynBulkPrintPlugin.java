/*
 * Exposes a send method to web code that writes a hex string to a BLE characteristic in packets,
 * using a device already connected through the BluetoothLe plugin. send checks its arguments on
 * the calling thread, then hands the work to a single-thread executor, so each call's packets are
 * written before the next call starts. On that thread the code finds the device and its write
 * method by reflection, writes each packet and waits on a latch for its callback. It then settles
 * the call on the UI thread through resolveOnUi or rejectOnUi. The executor is shut down when the
 * plugin is destroyed.
 */
package app.beldafen.android;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.capacitorjs.community.plugins.bluetoothle.CallbackResponse;
import com.capacitorjs.community.plugins.bluetoothle.Device;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

@CapacitorPlugin(name = "MunbynBulkPrint")
public class MunbynBulkPrintPlugin extends Plugin {

    private static final String TAG = "MunbynBulkPrint";
    private static final long WRITE_TIMEOUT_MS = 8000;
    private static final int DEFAULT_PACKET = 128;
    private static final int DEFAULT_PACE_MS = 0;
    /**
     * The limit counts hex characters, so one call carries at most 6000 bytes.
     */
    private static final int MAX_HEX_CHARS = 12000;

    /**
     * A single worker thread keeps sends in order and keeps the blocking waits off the caller's
     * thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    protected void handleOnDestroy() {
        executor.shutdown();
    }

    @PluginMethod
    public void send(PluginCall call) {
        String deviceId = call.getString("deviceId");
        String service = call.getString("service");
        String characteristic = call.getString("characteristic");
        String hex = call.getString("value");
        Integer packetSizeArg = call.getInt("packetSize");
        Integer paceMsArg = call.getInt("paceMs");

        // A missing or non-positive packet size falls back to 128, and a missing or negative pace
        // falls back to 0.
        final int packetSize =
            packetSizeArg != null && packetSizeArg > 0 ? packetSizeArg : DEFAULT_PACKET;
        final int paceMs =
            paceMsArg != null && paceMsArg >= 0 ? paceMsArg : DEFAULT_PACE_MS;

        if (deviceId == null || service == null || characteristic == null || hex == null) {
            call.reject("deviceId, service, characteristic, and value are required.");
            return;
        }
        if (hex.isEmpty()) {
            call.resolve();
            return;
        }
        // Each byte takes two hex characters, so an odd length such as 5 can't form whole bytes.
        if ((hex.length() & 1) != 0) {
            call.reject("Hex value must have even length.");
            return;
        }
        if (hex.length() > MAX_HEX_CHARS) {
            call.reject("Bulk chunk too large; send smaller slices.");
            return;
        }

        executor.execute(() -> {
            try {
                Device device = findConnectedDevice(deviceId);
                if (device == null) {
                    rejectOnUi(call, "Printer GATT device not found. Connect first.");
                    return;
                }

                UUID serviceUuid = parseUuid(service);
                UUID charUuid = parseUuid(characteristic);
                Method writeMethod = findWriteMethod();
                if (writeMethod == null) {
                    rejectOnUi(call, "Native BLE write method unavailable.");
                    return;
                }

                String normalizedHex = hex.toLowerCase(Locale.US);
                int len = normalizedHex.length();
                int offset = 0;
                // The packet size is clamped to between 20 and 512 bytes, so 1000 becomes 512 and
                // 8 becomes 20. The pace is capped at 100 ms.
                int effectivePacket = Math.max(20, Math.min(packetSize, 512));
                int effectivePace = Math.min(paceMs, 100);

                boolean firstWrite = true;
                while (offset < len) {
                    // The pause falls only between packets, never before the first one.
                    if (!firstWrite && effectivePace > 0) {
                        Thread.sleep(effectivePace);
                    }
                    firstWrite = false;

                    // The last packet takes whatever is left. For example, 300 bytes (600 hex
                    // chars) with 128-byte packets are written as 128, 128, then (600-512)/2 = 44
                    // bytes.
                    int packetBytes = Math.min(effectivePacket, (len - offset) / 2);
                    String chunkHex = normalizedHex.substring(offset, offset + packetBytes * 2);
                    offset += packetBytes * 2;

                    // A fresh latch and error holder for each packet let this thread block until
                    // that packet's callback fires, so writes never overlap.
                    CountDownLatch latch = new CountDownLatch(1);
                    AtomicReference<String> error = new AtomicReference<>(null);
                    Function1<CallbackResponse, Unit> callback = response -> {
                        // A null response counts as a failure with a fixed message. Otherwise the
                        // response's value becomes the error text.
                        if (response == null || !response.getSuccess()) {
                            error.set(
                                response != null
                                    ? response.getValue()
                                    : "Write failed"
                            );
                        }
                        latch.countDown();
                        return Unit.INSTANCE;
                    };

                    // The arguments follow the six-parameter signature matched by findWriteMethod:
                    // service, characteristic, hex chunk, write-without-response type, timeout,
                    // then callback.
                    writeMethod.invoke(
                        device,
                        serviceUuid,
                        charUuid,
                        chunkHex,
                        BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE,
                        WRITE_TIMEOUT_MS,
                        callback
                    );

                    // The wait is 9000 ms, one second longer than the timeout passed to the write.
                    // On a timeout or a reported error, the remaining packets are not sent.
                    if (!latch.await(WRITE_TIMEOUT_MS + 1000, TimeUnit.MILLISECONDS)) {
                        rejectOnUi(call, "Native bulk write timed out.");
                        return;
                    }
                    if (error.get() != null) {
                        rejectOnUi(call, error.get());
                        return;
                    }
                }

                Log.i(TAG, "Bulk slice ok: " + (len / 2) + " bytes, pace=" + effectivePace + "ms");
                resolveOnUi(call);
            } catch (Exception err) {
                Log.e(TAG, "Bulk send failed", err);
                rejectOnUi(
                    call,
                    err.getMessage() != null ? err.getMessage() : "Bulk send failed"
                );
            }
        });
    }

    // Looks up Device.write(UUID, UUID, String, int, long, callback) by reflection.
    private Method findWriteMethod() {
        // Matching uses the method name and the first five parameter types; the sixth, the
        // callback, is not checked. The first match in declaration order wins.
        for (Method method : Device.class.getDeclaredMethods()) {
            if (!"write".equals(method.getName())) continue;
            Class<?>[] params = method.getParameterTypes();
            if (
                params.length == 6 &&
                params[0] == UUID.class &&
                params[1] == UUID.class &&
                params[2] == String.class &&
                params[3] == int.class &&
                params[4] == long.class
            ) {
                // setAccessible lets the method be invoked even if it is not public.
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    private void resolveOnUi(PluginCall call) {
        // PluginCall is settled on the UI thread. getActivityOrThrow throws if the activity is
        // gone.
        getActivityOrThrow().runOnUiThread(() -> call.resolve());
    }

    private void rejectOnUi(PluginCall call, String message) {
        getActivityOrThrow().runOnUiThread(() -> call.reject(message));
    }

    private Activity getActivityOrThrow() {
        Activity activity = getBridge().getActivity();
        if (activity == null) {
            throw new IllegalStateException("Activity unavailable");
        }
        return activity;
    }

    // Reads the connected devices from the BluetoothLe plugin's private "deviceMap" field.
    @SuppressWarnings("unchecked")
    private Device findConnectedDevice(String deviceId) throws Exception {
        // This returns null when the BluetoothLe plugin isn't loaded or its map is null, and send
        // then reports the device as not found.
        PluginHandle handle = getBridge().getPlugin("BluetoothLe");
        if (handle == null || handle.getInstance() == null) return null;
        Object blePlugin = handle.getInstance();
        Field mapField = blePlugin.getClass().getDeclaredField("deviceMap");
        mapField.setAccessible(true);
        HashMap<String, Device> map = (HashMap<String, Device>) mapField.get(blePlugin);
        if (map == null) return null;
        Device direct = map.get(deviceId);
        if (direct != null) return direct;
        // If there is no exact key match, a case-insensitive scan still finds an id given in a
        // different letter case.
        for (String key : map.keySet()) {
            if (key != null && key.equalsIgnoreCase(deviceId)) {
                return map.get(key);
            }
        }
        return null;
    }

    /**
     * Accepts the 16-bit (4 hex digits) and 32-bit (8 digits) short forms and expands them with
     * the Bluetooth base UUID, so 18f0 becomes 000018f0-0000-1000-8000-00805f9b34fb. Any other
     * text must already be a full UUID, or UUID.fromString throws and send's catch rejects the
     * call.
     */
    private static UUID parseUuid(String raw) {
        String value = raw.trim().toLowerCase(Locale.US);
        if (value.matches("^[0-9a-f]{4}$")) {
            value = "0000" + value + "-0000-1000-8000-00805f9b34fb";
        } else if (value.matches("^[0-9a-f]{8}$")) {
            value = value.substring(0, 8) + "-0000-1000-8000-00805f9b34fb";
        }
        return UUID.fromString(value);
    }
}
