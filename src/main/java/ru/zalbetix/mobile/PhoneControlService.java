/*
 * Accessibility service that performs a remote viewer's pointer inputs on the phone as gestures.
 * The connected instance is kept in a static field; screen sharing takes a Grant bound to that
 * instance and feeds it batches of down/move/up inputs given as fractions of the screen. Each
 * input becomes one stroke segment chained with continueStroke, so a drag stays one touch.
 */
package ru.zalbetix.mobile;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Intent;
import android.graphics.Path;
import android.hardware.display.DisplayManager;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.accessibility.AccessibilityEvent;

import org.json.JSONArray;
import org.json.JSONObject;

/** Performs remote input as accessibility gestures while a Grant is held. */
public final class PhoneControlService extends AccessibilityService {
    /** The connected service instance, or null when none is connected. */
    private static volatile PhoneControlService connected;

    static boolean available() { return connected != null; }

    static Grant grant() {
        PhoneControlService service = connected;
        return service == null ? null : new Grant(service);
    }

    @Override protected void onServiceConnected() { connected = this; }

    @Override public boolean onUnbind(Intent intent) {
        disconnect();
        return super.onUnbind(intent);
    }

    @Override public void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    /** Clears the static reference only if it still names this instance. */
    private void disconnect() {
        synchronized (PhoneControlService.class) { if (connected == this) connected = null; }
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {}

    @Override public void onInterrupt() {}

    /** Permission to inject input, valid until revoked or until its service goes away. */
    static final class Grant {
        private final PhoneControlService service;
        private boolean revoked;
        /** Last dispatched segment of the touch in progress, or null when no finger is down. */
        private GestureDescription.StrokeDescription stroke;
        private float lastX, lastY;
        private long lastTime;

        private Grant(PhoneControlService service) { this.service = service; }

        synchronized boolean available() { return !revoked && connected == service; }

        /** Lifts a touch in progress so nothing carries over, but keeps the grant. */
        synchronized void reset() { release(); }

        synchronized void revoke() {
            release();
            revoked = true;
        }

        synchronized void receive(JSONArray inputs) {
            if (inputs == null || inputs.length() == 0 || !available()) return;
            Display display = service.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
            if (display == null) return;
            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
            for (int index = 0; index < inputs.length(); index++) {
                JSONObject input = inputs.optJSONObject(index);
                if (input == null) continue;
                // optDouble gives NaN for a missing or non-numeric value; such elements are skipped.
                double fx = input.optDouble("x"), fy = input.optDouble("y");
                if (Double.isNaN(fx) || Double.isNaN(fy)) continue;
                // Fractions map onto pixel centres 0..size-1, so a path never leaves the screen.
                float x = (float) (clamp(fx) * Math.max(0, metrics.widthPixels - 1));
                float y = (float) (clamp(fy) * Math.max(0, metrics.heightPixels - 1));
                switch (input.optString("action")) {
                    case "down" -> {
                        // A new touch is dispatched as a fresh gesture, which makes the system
                        // cancel any previous touch still held down.
                        stroke = null;
                        segment(x, y, true);
                    }
                    case "move" -> { if (stroke != null) segment(x, y, true); }
                    case "up" -> { if (stroke != null) segment(x, y, false); }
                    default -> {}
                }
            }
        }

        /** Ends a held touch with an up at its last point if the service can still dispatch it. */
        private void release() {
            if (stroke != null && !revoked && connected == service) segment(lastX, lastY, false);
            stroke = null;
        }

        /**
         * Dispatches one segment from the last point to (x, y), or a new stroke at (x, y) when no
         * touch is in progress. A line to the same point keeps a tap's path non-empty.
         */
        private void segment(float x, float y, boolean willContinue) {
            long now = SystemClock.uptimeMillis();
            Path path = new Path();
            GestureDescription.StrokeDescription next;
            try {
                if (stroke == null) {
                    path.moveTo(x, y);
                    path.lineTo(x, y);
                    next = new GestureDescription.StrokeDescription(path, 0, 1, willContinue);
                } else {
                    // A continuation must start where the previous segment ended. Its duration
                    // follows the real gap between inputs, kept within 1..20 ms.
                    path.moveTo(lastX, lastY);
                    path.lineTo(x, y);
                    long duration = Math.max(1, Math.min(20, now - lastTime));
                    next = stroke.continueStroke(path, 0, duration, willContinue);
                }
            } catch (IllegalArgumentException | IllegalStateException invalid) {
                stroke = null;
                return;
            }
            GestureDescription gesture = new GestureDescription.Builder().addStroke(next).build();
            stroke = willContinue ? next : null;
            lastX = x;
            lastY = y;
            lastTime = now;
            // A cancelled segment (for example by a real touch) ends the stroke, so later moves
            // are ignored until the next down instead of continuing a dead touch.
            GestureResultCallback callback = new GestureResultCallback() {
                @Override public void onCancelled(GestureDescription description) {
                    synchronized (Grant.this) { if (stroke == next) stroke = null; }
                }
            };
            if (!service.dispatchGesture(gesture, callback, null) && stroke == next) stroke = null;
        }

        private static double clamp(double value) { return Math.max(0, Math.min(1, value)); }
    }
}
