/*
 * Drives the share plugin through AppHost as the page would, then inspects the chooser Intent the
 * activity started and the file behind its URI. One test follows a CSV payload back through the
 * content resolver. The other checks each rejection message in the order the plugin validates, and
 * that no activity was started.
 */
package app.beldafen.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeldaFenShareFilePluginTest {

    /**
     * JUnit builds a new instance per test method, so each test gets its own activity and
     * started-activity queue.
     */
    private final AppHost host = new AppHost();

    private static JSObject share(String fileName, String data, String mimeType) {
        return new JSObject().put("fileName", fileName).put("data", data).put("mimeType", mimeType);
    }

    @Test
    public void startsTheShareChooserOnTheWrittenFile() throws Exception {
        byte[] bytes = "order;qty\nA-17;3\n".getBytes(StandardCharsets.UTF_8);
        JSObject answer = host.call(
            "BeldaFenShareFile", "share",
            share("orders.csv", Base64.getEncoder().encodeToString(bytes), "text/csv"));
        assertTrue(answer.toString(), answer.getBool("success"));

        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // createChooser puts the send intent in EXTRA_INTENT, so its type, flags and stream are
        // read from there.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/csv", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content", uri.getScheme());
        assertEquals("app.beldafen.android.fileprovider", uri.getAuthority());
        // Read to the end and left open: closing it under Robolectric needs java.io opened to it.
        InputStream in = host.activity.getContentResolver().openInputStream(uri);
        // Comparing the bytes read through the resolver shows the FileProvider URI points at the
        // file the plugin wrote.
        assertArrayEquals(bytes, in.readAllBytes());
    }

    @Test
    public void rejectsBadInput() throws Exception {
        String data = Base64.getEncoder().encodeToString(new byte[] { 1, 2, 3 });
        assertEquals(
            "fileName, data, and mimeType are required.",
            host.rejection("BeldaFenShareFile", "share", share("a.bin", data, null)));
        assertEquals(
            "data is not valid base64.",
            host.rejection("BeldaFenShareFile", "share", share("a.bin", "not base64!", "application/octet-stream")));
        assertTrue(
            host.rejection("BeldaFenShareFile", "share", share("no/such/folder/a.bin", data, "application/octet-stream"))
                .startsWith("Could not write no/such/folder/a.bin"));
        // None of the three failed calls may have started the chooser.
        assertNull(shadowOf(host.activity).getNextStartedActivity());
    }
}
