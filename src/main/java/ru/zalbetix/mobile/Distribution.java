/*
 * Reads the channel once from a bundled JSON asset and caches it in a static field under the class
 * lock. Feature questions are answered from that cached value.
 */
package ru.zalbetix.mobile;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Reads the bundled distribution channel; unknown or unreadable values become "restricted". */
final class Distribution {
    private static String channel;
    static synchronized String channel(Context context) {
        if (channel == null) {
            try (InputStream input = context.getAssets().open("distribution.json")) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] chunk = new byte[256];
                for (int read; (read = input.read(chunk)) != -1; ) {
                    // The asset is capped at 1024 bytes; a larger one falls through to the
                    // restricted value.
                    if (output.size() + read > 1024) throw new IllegalArgumentException();
                    output.write(chunk, 0, read);
                }
                String value = new JSONObject(new String(output.toByteArray(),
                        StandardCharsets.UTF_8)).getString("channel");
                // Only three channel values are accepted. A missing or other value becomes
                // restricted, which enables neither self-update nor purchase links.
                if (!value.equals("site") && !value.equals("rustore") && !value.equals("play"))
                    throw new IllegalArgumentException();
                channel = value;
            } catch (Exception ignored) { channel = "restricted"; }
        }
        return channel;
    }
    static boolean selfUpdate(Context context) { return channel(context).equals("site"); }
    static boolean purchaseLinks(Context context) {
        String value = channel(context);
        return value.equals("site") || value.equals("rustore");
    }
}
