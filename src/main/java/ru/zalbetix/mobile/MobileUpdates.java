/*
 * Self-update from the site channel: asks the update server for the newest version (a plain
 * text file "version" under the update address), compares it with the installed one and
 * downloads ZalbeTix-Android-<version>-preview.apk into the private folder that ZalbeTixFiles
 * serves to the package installer.
 */
package ru.zalbetix.mobile;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

final class MobileUpdates {
    static final String ENDPOINT = "https://zalbetix.example/android/";
    private static final int TIMEOUT_MS = 15_000;

    private MobileUpdates() {
    }

    static File folder(Context context) {
        return new File(context.getFilesDir(), "updates");
    }

    static String packageName(String version) {
        return "ZalbeTix-Android-" + version + "-preview.apk";
    }

    /** The newest version that the server offers; anything but dotted digits is refused. */
    static String latest(String base) throws IOException {
        HttpURLConnection connection = open(base + "version");
        try (InputStream input = connection.getInputStream()) {
            byte[] buffer = new byte[64];
            int length = 0;
            for (int read; length < buffer.length && (read = input.read(buffer, length, buffer.length - length)) != -1; ) length += read;
            String version = new String(buffer, 0, length, StandardCharsets.UTF_8).trim();
            if (!version.matches("[0-9]+(\\.[0-9]+)*"))
                throw new IOException("Некорректная версия обновления");
            return version;
        } finally {
            connection.disconnect();
        }
    }

    /** Compares dotted versions number by number: 1.10 is newer than 1.9, and 1.0.1 than 1.0. */
    static boolean newer(String candidate, String installed) {
        String[] left = candidate.split("\\."), right = installed.split("\\.");
        for (int index = 0; index < Math.max(left.length, right.length); index++) {
            long a = index < left.length ? Long.parseLong(left[index]) : 0;
            long b = index < right.length ? Long.parseLong(right[index]) : 0;
            if (a != b) return a > b;
        }
        return false;
    }

    /** Downloads the package of the version and returns its file name in folder(). */
    static String download(Context context, String base, String version) throws IOException {
        String name = packageName(version);
        File folder = folder(context), part = new File(folder, name + ".part");
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Нет места для обновления");
        HttpURLConnection connection = open(base + name);
        try (InputStream input = connection.getInputStream();
             OutputStream output = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
        } catch (IOException error) {
            part.delete();
            throw error;
        } finally {
            connection.disconnect();
        }
        if (!part.renameTo(new File(folder, name))) throw new IOException("Не удалось сохранить обновление");
        return name;
    }

    private static HttpURLConnection open(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Сервер обновлений недоступен");
        }
        return connection;
    }
}
