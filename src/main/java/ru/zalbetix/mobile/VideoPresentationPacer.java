/*
 * Computes frame release times from capture timestamps so that playback keeps the capture spacing
 * without holding a frame too long.
 */
package ru.zalbetix.mobile;

/**
 * Paces frame release times so that they follow the capture cadence, without holding a frame
 * longer than MAX_HOLD_NS.
 */
final class VideoPresentationPacer {
    private static final long MIN_CAPTURE_STEP_NS = 12_000_000L;
    private static final long MAX_CAPTURE_STEP_NS = 38_000_000L;
    private static final long MAX_HOLD_NS = 16_000_000L;

    private long previousCapture;
    private long previousReleaseNs;
    private boolean hasFrame;

    /**
     * Returns the release time for a frame. When the capture step is within range, the release
     * follows the previous release by that step (scaled by 100), capped at now plus MAX_HOLD_NS,
     * and is never earlier than now.
     */
    long releaseAt(long nowNs, long captureTimestamp) {
        // Capture timestamps use units that give nanoseconds when multiplied by 100, so the
        // accepted step is 120,000 to 380,000 units (12–38 ms). A first frame, a backward step or
        // an out-of-range step returns now unchanged and restarts the cadence from it.
        final long captureStep = captureTimestamp - previousCapture;
        if (hasFrame
                && captureStep >= MIN_CAPTURE_STEP_NS / 100L
                && captureStep <= MAX_CAPTURE_STEP_NS / 100L) {
            // For example, with the previous release at 1,000,000,000 ns, a step of 166,667 units
            // and now at 1,010,000,000, the cadence gives 1,016,666,700. That is below the cap of
            // 1,026,000,000 and above now, so it is returned.
            final long cadenceRelease = Math.min(previousReleaseNs + captureStep * 100L,
                    nowNs + MAX_HOLD_NS);
            nowNs = Math.max(nowNs, cadenceRelease);
        }
        previousCapture = captureTimestamp;
        // The returned time, not the raw now, becomes the base for the next frame.
        previousReleaseNs = nowNs;
        hasFrame = true;
        return nowNs;
    }
}
