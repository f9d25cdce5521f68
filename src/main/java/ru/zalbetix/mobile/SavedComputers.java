/*
 * Keeps the PCs that the user connected to (number, name, password) and the last one used, and
 * the phone's own password for screen sharing, in the app's private preferences. The PC list is
 * one JSON array; numbers are unique, and saving a known number replaces its entry.
 */
package ru.zalbetix.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SavedComputers {
    private final SharedPreferences preferences;

    SavedComputers(Context context) {
        preferences = context.getSharedPreferences("saved_computers", Context.MODE_PRIVATE);
    }

    /** Throws when the password could not be written, so the caller can report it. */
    void rememberOwnPassword(String password) {
        if (!preferences.edit().putString("own_password", password).commit())
            throw new IllegalStateException("Не удалось сохранить пароль доступа");
    }

    String ownPassword() {
        return preferences.getString("own_password", "");
    }

    /** Adds or replaces the PC and makes it the last one used. */
    void save(String number, String name, String password) throws JSONException {
        JSONArray kept = without(number);
        kept.put(new JSONObject().put("number", number).put("name", name).put("password", password));
        preferences.edit().putString("computers", kept.toString()).putString("last", number).apply();
    }

    /** Forgets the PC; when it was the last one used, no PC is the last one any more. */
    void remove(String number) {
        SharedPreferences.Editor editor = preferences.edit().putString("computers", without(number).toString());
        if (last().equals(number)) editor.remove("last");
        editor.apply();
    }

    /** The saved password of the PC, or "" when none is kept. */
    String password(String number) {
        JSONObject computer = find(number);
        return computer == null ? "" : computer.optString("password");
    }

    String name(String number) {
        JSONObject computer = find(number);
        return computer == null ? "" : computer.optString("name");
    }

    /** The number of the last PC used, or "" at first. */
    String last() {
        return preferences.getString("last", "");
    }

    /** The saved PCs as a JSON array of {"number","name"}, as ComposeHome.update reads it. */
    String devices() {
        JSONArray devices = new JSONArray();
        JSONArray all = all();
        try {
            for (int index = 0; index < all.length(); index++) {
                JSONObject computer = all.getJSONObject(index);
                devices.put(new JSONObject().put("number", computer.optString("number"))
                        .put("name", computer.optString("name")));
            }
        } catch (JSONException ignored) {
        }
        return devices.toString();
    }

    private JSONArray all() {
        try {
            return new JSONArray(preferences.getString("computers", "[]"));
        } catch (JSONException broken) {
            return new JSONArray();
        }
    }

    private JSONObject find(String number) {
        JSONArray all = all();
        for (int index = 0; index < all.length(); index++) {
            JSONObject computer = all.optJSONObject(index);
            if (computer != null && computer.optString("number").equals(number)) return computer;
        }
        return null;
    }

    private JSONArray without(String number) {
        JSONArray all = all(), kept = new JSONArray();
        for (int index = 0; index < all.length(); index++) {
            JSONObject computer = all.optJSONObject(index);
            if (computer != null && !computer.optString("number").equals(number)) kept.put(computer);
        }
        return kept;
    }
}
