/*
 * Starts the Capacitor bridge with two custom native plugins registered, then reads a JavaScript
 * asset once and evaluates it in the web view after every page load. onCreate stores the script in
 * a field that injectBridge later runs. If the asset can't be read, no listener is attached and
 * nothing is ever injected.
 */
package app.beldafen.android;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class MainActivity extends BridgeActivity {

    private static final String TAG = "BeldaFenNative";
    private String bridgeScript;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate so they are known when the bridge is built
        // inside it.
        registerPlugin(MunbynBulkPrintPlugin.class);
        registerPlugin(BeldaFenShareFilePlugin.class);
        super.onCreate(savedInstanceState);
        bridgeScript = readAsset("public/native-ble-bridge.js");
        if (bridgeScript == null || bridgeScript.isEmpty()) {
            Log.w(TAG, "native-ble-bridge.js missing from assets");
            return;
        }
        // The bridge only exists after super.onCreate, so the listener can only be added here,
        // after the script has been read.
        bridge.addWebViewListener(
            new WebViewListener() {
                @Override
                public void onPageLoaded(WebView webView) {
                    injectBridge(webView);
                }
            }
        );
    }

    private void injectBridge(WebView webView) {
        if (webView == null || bridgeScript == null) return;
        // The script runs 400 ms after the page loads, on the view's own thread. The null callback
        // means its result is ignored.
        webView.postDelayed(
            () -> webView.evaluateJavascript(bridgeScript, null),
            400
        );
    }

    private String readAsset(String path) {
        try (
            InputStream input = getAssets().open(path);
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(input, StandardCharsets.UTF_8)
            )
        ) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line endings, so each line gets a newline back. A file whose
                // last line has no newline still ends with one.
                sb.append(line).append('\n');
            }
            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "Failed to read asset " + path, e);
            // Returning null tells onCreate to skip injection.
            return null;
        }
    }
}
