/*
 * Parses one server license JSON object into immutable flags and values, then derives from them
 * which actions the user may take. Parsing is strict: booleans must be JSON true, integers must be
 * non-negative Integer or Long values, and strings must be actual strings. Any other shape falls
 * back to false, zero or null. The can methods combine these fields, and busy, pending or a
 * recovery block denies every action except canRetry, which itself needs pending.
 */
package ru.zalbetix.mobile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Unknown or incomplete fields imply no permissions; only exact server fields authorize actions. */
final class CustomerLicenseState {
    final boolean busy;
    final boolean pending;
    final String message;
    final boolean recoveryRequired;
    final String fingerprint;
    final String recoveryRequest;
    final boolean administrator;
    final boolean eligible;
    final boolean firstChoice;
    final String number;
    final String bonusNumber;
    final boolean manualNumber;
    final int changesRemaining;
    final long periodExpires;
    final JSONObject options;

    CustomerLicenseState(JSONObject license) {
        // license must not be null: yes tolerates null, but optString below does not.
        busy = yes(license, "busy");
        pending = yes(license, "pending");
        message = license.optString("message", "");
        JSONObject recovery = license.optJSONObject("recovery");
        // Any recovery object blocks actions, even when its fingerprint or request is rejected and
        // left empty.
        recoveryRequired = recovery != null;
        String offeredFingerprint = recovery == null ? "" : recovery.optString("fingerprint", "");
        String offeredRequest = recovery == null ? "" : recovery.optString("request", "");
        // The fingerprint must be 24 lowercase hex characters, and the request must be at most
        // 16384 characters that parse as a JSON object.
        boolean recoveryOffered = offeredFingerprint.matches("[0-9a-f]{24}")
                && offeredRequest.length() <= 16384;
        if (recoveryOffered) {
            try { new JSONObject(offeredRequest); } catch (Exception ignored) { recoveryOffered = false; }
        }
        fingerprint = recoveryOffered ? offeredFingerprint : "";
        recoveryRequest = recoveryOffered ? offeredRequest : "";
        JSONObject benefit = license.optJSONObject("annual_benefit");
        administrator = yes(benefit, "administrator");
        // Eligibility also needs a positive period_expires; a missing, zero or fractional value
        // leaves it false.
        eligible = yes(benefit, "eligible")
                && exactInteger(benefit, "period_expires", 0L) > 0L;
        firstChoice = yes(benefit, "first_choice_available");
        number = optionalString(benefit, "number");
        bonusNumber = optionalString(benefit, "bonus_number");
        // A number without a bonus number counts as manually assigned, which blocks both selection
        // and bonus release.
        manualNumber = number != null && bonusNumber == null;
        // Only exactly 1 is kept; 2 or more becomes 0, as does a missing value.
        changesRemaining = exactInteger(benefit, "changes_remaining", 0L) == 1L ? 1 : 0;
        periodExpires = exactInteger(benefit, "period_expires", 0L);
        options = license.optJSONObject("number_options");
    }

    boolean blocked() { return busy || pending || recoveryRequired; }
    boolean canSelect() {
        return !blocked() && (administrator
                || (eligible && !manualNumber && (firstChoice || changesRemaining > 0)));
    }
    boolean canRelease() {
        return !blocked() && (administrator && validNumber(number)
                || (eligible && !manualNumber && validNumber(bonusNumber)));
    }
    boolean canRetry() { return pending && !busy && !recoveryRequired; }
    boolean canRequestRefund() {
        return !blocked();
    }

    /** Returns the distinct valid numbers among the first 100 offered by the server. */
    String[] numbers() {
        ArrayList<String> values = new ArrayList<>();
        JSONArray source = options == null ? null : options.optJSONArray("numbers");
        if (source != null) {
            // Only the first 100 entries are scanned. Non-strings, invalid numbers and repeats are
            // skipped, and first-seen order is kept.
            for (int index = 0; index < Math.min(source.length(), 100); index++) {
                Object value = source.opt(index);
                if (value instanceof String && validNumber((String) value)
                        && !values.contains(value)) values.add((String) value);
            }
        }
        return values.toArray(new String[0]);
    }

    static boolean validNumber(String value) {
        // Four digits starting with 0, except 0000: "0123" passes, while "1234" and "0000" do not.
        return value != null && value.matches("0[0-9]{3}") && !value.equals("0000");
    }
    static boolean validOrder(String value) {
        return value != null && value.matches("[0-9a-f]{32}");
    }
    static boolean yes(JSONObject value, String name) {
        return value != null && Boolean.TRUE.equals(value.opt(name));
    }
    static long exactInteger(JSONObject value, String name, long fallback) {
        Object number = value == null ? null : value.opt(name);
        return (number instanceof Integer || number instanceof Long)
                && ((Number) number).longValue() >= 0 ? ((Number) number).longValue() : fallback;
    }
    private static String optionalString(JSONObject value, String name) {
        Object text = value == null ? null : value.opt(name);
        return text instanceof String ? (String) text : null;
    }
}
