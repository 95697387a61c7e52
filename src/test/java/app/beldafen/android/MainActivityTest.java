/*
 * Checks MainActivity's start-up wiring under Robolectric: that the bridge holds three plugins by
 * their ids, and that after a page load the bundled native-ble-bridge.js asset is evaluated in the
 * WebView only once 400 ms of main-looper time have passed.
 */
package app.beldafen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithItsPluginsInTheBridge() {
        AppHost host = new AppHost();
        for (String plugin : new String[] { "MunbynBulkPrint", "BeldaFenShareFile", "BluetoothLe" }) {
            assertNotNull(plugin, host.activity.getBridge().getPlugin(plugin));
        }
    }

    @Test
    public void injectsTheBridgeScript400MsAfterAPageLoad() throws Exception {
        AppHost host = new AppHost();
        String script;
        try (InputStream in = host.activity.getAssets().open("public/native-ble-bridge.js")) {
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        ShadowWebView webView = shadowOf(host.webView);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Capturing the last script before the load lets the first check confirm nothing new ran,
        // whatever start-up evaluated.
        String before = webView.getLastEvaluatedJavascript();

        // onPageFinished is called directly on the client the activity installed, with the
        // bridge's app URL.
        webView.getWebViewClient().onPageFinished(host.webView, host.activity.getBridge().getAppUrl());
        // Advancing 399 ms and then 1 ms pins the delay at exactly 400 ms: the script must be
        // absent at 399 and present at 400.
        main.idleFor(Duration.ofMillis(399));
        assertEquals(before, webView.getLastEvaluatedJavascript());
        main.idleFor(Duration.ofMillis(1));
        assertEquals(script, webView.getLastEvaluatedJavascript());
    }
}
