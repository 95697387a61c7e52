/*
 * Exposes one Capacitor method, share, that decodes a base64 payload from the page, writes it
 * under the given name in the app cache and opens the system share chooser on a content URI for
 * that file. Each failure rejects the call and returns before anything is started. The call
 * resolves as soon as the chooser is launched, not when a target is picked.
 */
package app.beldafen.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@CapacitorPlugin(name = "BeldaFenShareFile")
public class BeldaFenShareFilePlugin extends Plugin {

    @PluginMethod
    public void share(PluginCall call) {
        String fileName = call.getString("fileName");
        String data = call.getString("data");
        String mimeType = call.getString("mimeType");

        // All three options are checked before decoding, so a missing one gives this message even
        // when data is also bad.
        if (fileName == null || data == null || mimeType == null) {
            call.reject("fileName, data, and mimeType are required.");
            return;
        }
        byte[] bytes;
        try {
            bytes = Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException err) {
            call.reject("data is not valid base64.");
            return;
        }

        // The file goes to the cache folder, which res/xml/file_paths.xml shares through the
        // app's FileProvider.
        Context context = getContext();
        File file = new File(context.getCacheDir(), fileName);
        // FileOutputStream truncates an existing file of the same name, so a repeated share
        // replaces the earlier content; a name whose folder does not exist under the cache fails
        // here.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException err) {
            call.reject("Could not write " + fileName + ": " + err.getMessage());
            return;
        }

        // The authority is the package name plus ".fileprovider", which the test expects as
        // app.beldafen.android.fileprovider.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        // The read grant lets the chosen app open the content URI.
        Intent send = new Intent(Intent.ACTION_SEND)
            .setType(mimeType)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getActivity().startActivity(Intent.createChooser(send, null));
        call.resolve();
    }
}
