package app.beldafen.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric in place of the phone: starts MainActivity as the launcher does and calls its
 * plugins as the page's Capacitor runtime does, through the "androidBridge" message handler.
 */
final class AppHost {

    private static final String ANSWER = "window.Capacitor.fromNative(";

    final MainActivity activity;
    final WebView webView;
    private int callbackCount;

    AppHost() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    /** Posts a plugin call as the page does and returns its callback id. */
    String post(String pluginId, String methodName, JSObject options) {
        String callbackId = "test" + ++callbackCount;
        JSObject message = new JSObject()
            .put("callbackId", callbackId)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", options);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge"))
            .postMessage(message.toString());
        return callbackId;
    }

    /** Waits for the answer that comes back to the page for the call of that callback id. */
    JSObject answer(String callbackId) throws Exception {
        // The plugins answer from their own threads; the answer reaches the page on the main one.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.startsWith(ANSWER)) {
                JSObject answer = new JSObject(script.substring(ANSWER.length(), script.length() - 1));
                if (callbackId.equals(answer.getString("callbackId"))) return answer;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No answer to call " + callbackId);
    }

    JSObject call(String pluginId, String methodName, JSObject options) throws Exception {
        return answer(post(pluginId, methodName, options));
    }

    /** The message of a rejected call; fails when the call resolved. */
    String rejection(String pluginId, String methodName, JSObject options) throws Exception {
        JSObject answer = call(pluginId, methodName, options);
        if (answer.getBool("success")) throw new AssertionError(methodName + " resolved: " + options);
        return answer.getJSObject("error").getString("message");
    }

    /** ServiceWorkerController.getInstance throws under Robolectric; the Bridge sets a client on it. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** A WebView whose page has fully loaded, as the Bridge's WebViewClient checks. */
    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {
        @Implementation
        protected int getProgress() {
            return 100;
        }
    }
}
