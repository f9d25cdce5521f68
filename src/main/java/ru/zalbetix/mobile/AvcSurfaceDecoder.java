/*
 * Wraps an Android MediaCodec H.264 decoder that renders straight to a Surface, accepting one
 * access unit at a time and putting each decoded frame on screen. open tries ranked decoder
 * candidates and keeps the first that configures and starts. offer queues the codec config once
 * and then one sample, and refuses more input while that frame is in flight. drain pulls output
 * until it finds the buffer whose timestamp matches that frame, optionally waits for a pacer, and
 * renders it. reset flushes and demands a new keyframe, and every call must come from the thread
 * that opened the decoder.
 */
package ru.zalbetix.mobile;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.locks.LockSupport;

final class AvcSurfaceDecoder implements AutoCloseable {
    /**
     * QUEUED means the sample was accepted; BUSY means a frame is still in flight or no input
     * buffer was free, so retry later; NEED_KEYFRAME means the unit was dropped until a keyframe
     * arrives; STALE means its timestamp is not later than the previous one at microsecond
     * precision.
     */
    enum Input { QUEUED, BUSY, NEED_KEYFRAME, STALE }

    private static final String MIME = "video/avc";
    // Longest time a queued frame may stay inside the decoder before drain() fails.
    private static final long STALL_NS = 450_000_000L;
    /**
     * Shares the -1 sentinel that lastSubmitted and inFlight use for "none".
     */
    static final long NO_FRAME = -1;
    /**
     * open calls the constructor, so the owner is the thread that called open.
     */
    private final Thread owner = Thread.currentThread();
    private final AvcWire.Format format;
    private final Surface surface;
    private final MediaCodec.BufferInfo output = new MediaCodec.BufferInfo();
    private MediaCodec codec;
    /**
     * Cleared by reset, because flush discards the config buffer and it must be queued again
     * before the next sample.
     */
    private boolean configQueued;
    private boolean needsKeyframe = true;
    /**
     * 100 ns timestamp of the last queued sample, used for the STALE check.
     */
    private long lastSubmitted = NO_FRAME;
    /**
     * 100 ns timestamp of the sample queued but not yet rendered; offer returns BUSY while it is
     * set.
     */
    private long inFlight = NO_FRAME;
    /**
     * System.nanoTime of the last submission, checked against STALL_NS in drain.
     */
    private long submittedAt;

    private AvcSurfaceDecoder(MediaCodec codec, AvcWire.Format format, Surface surface) {
        this.codec = codec;
        this.format = format;
        this.surface = surface;
    }

    static boolean available() {
        return !candidates(null).isEmpty();
    }

    static boolean hardwareAvailable() {
        // Below Android Q this always returns false, even though candidates marks non-software
        // names as hardware there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && candidates(null).stream().anyMatch(Candidate::hardware);
    }

    static AvcSurfaceDecoder open(AvcWire.Format format, Surface surface) throws IOException {
        return open(format, surface, false);
    }

    static AvcSurfaceDecoder openHardware(AvcWire.Format format, Surface surface) throws IOException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            throw new IOException("Аппаратный H.264 требует Android 10 или новее");
        }
        return open(format, surface, true);
    }

    private static AvcSurfaceDecoder open(
            AvcWire.Format format, Surface surface, boolean hardwareOnly) throws IOException {
        if (!surface.isValid()) throw new IOException("Поверхность удалённого экрана недоступна");
        // Collects each candidate's failure as a suppressed exception; it is thrown as is when no
        // candidate opens, including when none match the format.
        IOException last = new IOException("Декодер H.264 для этого формата недоступен");
        for (var candidate : candidates(format)) {
            if (hardwareOnly && !candidate.hardware()) continue;
            MediaCodec codec = null;
            try {
                codec = MediaCodec.createByCodecName(candidate.name());
                var media = MediaFormat.createVideoFormat(MIME, format.width(), format.height());
                media.setInteger(MediaFormat.KEY_FRAME_RATE, format.fps());
                if (candidate.lowLatency()) {
                    media.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
                }
                codec.configure(media, surface, null, 0);
                codec.start();
                return new AvcSurfaceDecoder(codec, format, surface);
            } catch (IOException | RuntimeException e) {
                last.addSuppressed(e);
                // Releases a codec whose configure or start failed, so a failed attempt does not
                // keep a codec instance.
                if (codec != null) {
                    try {
                        codec.release();
                    } catch (RuntimeException r) {
                        last.addSuppressed(r);
                    }
                }
            }
        }
        throw last;
    }

    /**
     * A null format lists every usable decoder without checking size and frame rate.
     */
    private static ArrayList<Candidate> candidates(AvcWire.Format format) {
        var list = new ArrayList<Candidate>();
        for (var info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder()) continue;
            try {
                var caps = info.getCapabilitiesForType(MIME);
                // Skip decoders that require secure or tunneled playback.
                if (caps.isFeatureRequired(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback)
                        || caps.isFeatureRequired(MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback)) {
                    continue;
                }
                var video = caps.getVideoCapabilities();
                if (video != null && (format == null || video.areSizeAndRateSupported(
                        format.width(), format.height(), format.fps()))) {
                    boolean lowLatency = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                            && caps.isFeatureSupported(
                            MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency);
                    // Lowercased only for the prefix test; the original name is kept for
                    // createByCodecName.
                    var name = info.getName().toLowerCase(Locale.ROOT);
                    boolean hardware = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            ? info.isHardwareAccelerated()
                            : !name.startsWith("omx.google.") && !name.startsWith("c2.android.");
                    list.add(new Candidate(info.getName(), hardware, lowLatency));
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Prefer hardware decoders, then low-latency ones.
        list.sort(Comparator.comparingInt(Candidate::priority).reversed());
        return list;
    }

    Input offer(AvcWire.AccessUnit au) throws IOException {
        requireOpen();
        // AccessUnit formats must equal the opened format; a resolution or rate change needs a new
        // decoder.
        if (!format.equals(au.format())) throw new IOException("Размер потока H.264 изменился");
        if (inFlight != NO_FRAME) return Input.BUSY;
        // Keep 100 ns timeline monotonic at the microsecond precision MediaCodec accepts.
        if (lastSubmitted != NO_FRAME && au.pts100ns() / 10 <= lastSubmitted / 10) return Input.STALE;
        if (needsKeyframe && !au.isKeyframe()) return Input.NEED_KEYFRAME;
        // The config is queued with timestamp 0; if the sample dequeue below then fails, BUSY is
        // returned and the next offer skips the config.
        if (!configQueued) {
            int id = codec.dequeueInputBuffer(0);
            if (id < 0) return Input.BUSY;
            var input = input(id, au.codecConfigSize());
            au.copyCodecConfig(input);
            codec.queueInputBuffer(id, 0, input.position(), 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
            configQueued = true;
        }
        int id = codec.dequeueInputBuffer(0);
        if (id < 0) return Input.BUSY;
        var input = input(id, au.size());
        au.copySample(input);
        // The 100 ns timestamp is divided by 10 to give MediaCodec microseconds.
        codec.queueInputBuffer(id, 0, au.size(), au.pts100ns() / 10, 0);
        needsKeyframe = false;
        inFlight = lastSubmitted = au.pts100ns();
        submittedAt = System.nanoTime();
        return Input.QUEUED;
    }

    /**
     * clear sets position 0 and limit to capacity, so the copy writes from the start and the
     * position afterwards is the copied length.
     */
    private ByteBuffer input(int id, int size) throws IOException {
        var input = codec.getInputBuffer(id);
        if (input == null || input.capacity() < size) throw new IOException("Буфер декодера H.264 меньше кадра");
        input.clear();
        return input;
    }

    /** Returns the 100 ns timestamp of the frame just released to the surface, or NO_FRAME. */
    long drain() throws IOException {
        return drain(0);
    }

    long drain(long waitUs) throws IOException {
        return drain(waitUs, null);
    }

    long drain(long waitUs, VideoPresentationPacer pacer) throws IOException {
        requireOpen();
        // Look at up to four output buffers, waiting only for the first one.
        for (int i = 0; i < 4; i++) {
            // Only the first dequeue may block, so one call waits at most waitUs.
            int id = codec.dequeueOutputBuffer(output, i == 0 ? waitUs : 0);
            if (id == MediaCodec.INFO_TRY_AGAIN_LATER) break;
            if (id == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                checkDimensions(codec.getOutputFormat());
                continue;
            }
            // Other negative status codes carry no buffer and are skipped.
            if (id < 0) continue;
            // The rendered buffer is found by its microsecond timestamp; config and end-of-stream
            // buffers are never rendered.
            if (inFlight != NO_FRAME && output.presentationTimeUs == inFlight / 10
                    && (output.flags & (MediaCodec.BUFFER_FLAG_CODEC_CONFIG
                    | MediaCodec.BUFFER_FLAG_END_OF_STREAM)) == 0) {
                long now = System.nanoTime();
                if (pacer != null) {
                    // releaseAt gives an absolute nanoTime deadline; the thread parks until then,
                    // and a past deadline renders at once.
                    long waitNs = pacer.releaseAt(now, inFlight) - now;
                    if (waitNs > 0) LockSupport.parkNanos(waitNs);
                }
                // Releasing with a timestamp renders the buffer to the surface at that time.
                codec.releaseOutputBuffer(id, System.nanoTime());
                long decoded = inFlight;
                inFlight = NO_FRAME;
                return decoded;
            }
            // Outputs that do not match the in-flight frame are dropped without rendering.
            codec.releaseOutputBuffer(id, false);
        }

        // Fail when the queued frame has not come out of the decoder within STALL_NS.
        if (inFlight != NO_FRAME && System.nanoTime() - submittedAt >= STALL_NS) {
            throw new IOException("Декодер H.264 не выдал кадр вовремя");
        }
        return NO_FRAME;
    }

    private void checkDimensions(MediaFormat out) throws IOException {
        // Crop edges are inclusive, so left 0 and right 1919 give a width of 1920.
        int width = out.containsKey(MediaFormat.KEY_CROP_RIGHT)
                && out.containsKey(MediaFormat.KEY_CROP_LEFT)
                ? out.getInteger(MediaFormat.KEY_CROP_RIGHT)
                - out.getInteger(MediaFormat.KEY_CROP_LEFT) + 1
                : out.getInteger(MediaFormat.KEY_WIDTH);
        int height = out.containsKey(MediaFormat.KEY_CROP_BOTTOM)
                && out.containsKey(MediaFormat.KEY_CROP_TOP)
                ? out.getInteger(MediaFormat.KEY_CROP_BOTTOM)
                - out.getInteger(MediaFormat.KEY_CROP_TOP) + 1
                : out.getInteger(MediaFormat.KEY_HEIGHT);
        if (width != format.width() || height != format.height()) {
            throw new IOException("Размер декодированного кадра H.264 изменился");
        }
    }

    /**
     * After flush, a keyframe and the config must come again, and the timestamp order starts over,
     * so earlier timestamps are accepted.
     */
    void reset() throws IOException {
        requireOpen();
        codec.flush();
        configQueued = false;
        needsKeyframe = true;
        lastSubmitted = inFlight = NO_FRAME;
    }

    @Override
    public void close() {
        // A call from another thread throws IllegalStateException; a second close returns at once.
        requireOwner();
        var local = codec;
        if (local == null) return;
        // Cleared before stop, so later calls fail in requireOpen even if stop or release throws.
        codec = null;
        try {
            local.stop();
        } finally {
            local.release();
        }
    }

    private void requireOpen() throws IOException {
        requireOwner();
        // An invalid surface is treated the same as a closed decoder.
        if (codec == null || !surface.isValid()) throw new IOException("Декодер H.264 закрыт");
    }

    private void requireOwner() {
        if (Thread.currentThread() != owner) throw new IllegalStateException("Вызов вне потока декодера");
    }

    private record Candidate(String name, boolean hardware, boolean lowLatency) {
        /**
         * Hardware outweighs low latency: hardware low-latency 3, hardware 2, software low-latency
         * 1, software 0.
         */
        int priority() { return (hardware ? 2 : 0) + (lowLatency ? 1 : 0); }
    }
}
