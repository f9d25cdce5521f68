/*
 * Hardware-decoded H.264 is drawn onto a TextureView that sits beneath the other overlay children.
 * startSession takes a native session id, and a Worker thread starts only once both a session and
 * an available surface texture exist. The worker pulls jobs from the native bridge, configures or
 * feeds the decoder, and reports each job back with finishJob. Format changes are posted to the UI
 * thread through texture.post. They are revealed only after the texture has consumed a frame newer
 * than the upload, and only then is the view letterboxed and the Display told the size. Losing the
 * surface stops the worker but keeps the session, and a worker that ends by itself is retried
 * after 2000 ms while smooth playback is on.
 */
package ru.zalbetix.mobile;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

/** Аппаратный вывод H.264 на TextureView. */
final class AvcViewer implements TextureView.SurfaceTextureListener {
    interface Display {
        /**
         * Receives the revealed picture size, or 0 x 0 when the view falls back from a shown
         * picture.
         */
        void onDimensions(int width, int height);
    }

    /**
     * Command codes compared with job[1] from nextJob: PREPARE carries a 5-byte format, PICTURE
     * and BASELINE carry a framed access unit, and BASELINE accepts keyframes only.
     */
    private static final long PREPARE = 1;
    private static final long PICTURE = 2;
    private static final long BASELINE = 3;
    /**
     * Wall-clock budget for offering and draining one access unit; running past it makes render
     * throw, which ends the worker.
     */
    private static final long DECODE_DEADLINE_NS =
        TimeUnit.MILLISECONDS.toNanos(420);
    /**
     * Pause between offers while the decoder input reports BUSY.
     */
    private static final long INPUT_RETRY_NS =
        TimeUnit.MICROSECONDS.toNanos(400);

    private final TextureView texture;
    private final Display display;
    /** Lease связывает worker с закрытием его JNI-моста. */
    private final AvcWorkerLease codecOwner = new AvcWorkerLease();
    /**
     * Zero means no session; set by sessionId and replaced by restartBridge when a worker starts.
     */
    private long session;
    private Worker worker;
    private volatile boolean smoothPlayback;
    /**
     * System.nanoTime deadline; until it passes, render drains without the pacer even in smooth
     * mode.
     */
    private volatile long interactiveUntil;
    /**
     * Incremented for every texture update; the worker snapshots it before each job so a new
     * format waits for a later frame.
     */
    private volatile long consumedFrames;
    private AvcWire.Format pending;
    private AvcWire.Format displayed;
    /**
     * consumedFrames at the time of the pending upload; revealPicture needs a strictly larger
     * count.
     */
    private long framesBeforePicture;
    /**
     * Baseline for measuredFramesPerSecond, reset at session start and on every measurement.
     */
    private long sampledFrames;
    private long sampledAt;

    /**
     * Index 0 puts the texture behind other overlay children; it starts invisible, and being
     * non-clickable and non-focusable keeps input going to the views above.
     */
    AvcViewer(FrameLayout overlay, Display display) {
        this.display = display;
        texture = new TextureView(overlay.getContext());
        texture.setOpaque(false);
        texture.setVisibility(View.INVISIBLE);
        texture.setClickable(false);
        texture.setFocusable(false);
        texture.setImportantForAccessibility(
            View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        texture.setSurfaceTextureListener(this);
        overlay.addView(texture, 0, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
    }

    void startSession(boolean available, boolean smooth) {
        // The assignment runs only when the first two checks pass, so an existing session is never
        // overwritten; a zero id leaves everything unchanged.
        if (!available || session != 0 || (session = sessionId()) == 0) return;
        smoothPlayback = smooth;
        // Restarts the frame-rate sample so the first measurement covers only this session.
        sampledFrames = consumedFrames;
        sampledAt = System.nanoTime();
        texture.setVisibility(View.VISIBLE);
        // If the surface is not ready yet, onSurfaceTextureAvailable starts the worker later.
        if (texture.isAvailable())
            startWorker(texture.getSurfaceTexture());
    }

    void stopSession() {
        // Clearing the session first turns any scheduled restart and later startWorker calls into
        // no-ops.
        session = 0;
        smoothPlayback = false;
        if (worker != null) {
            worker.stop();
            worker = null;
        }
        showFallback();
        texture.setVisibility(View.INVISIBLE);
    }

    void stopSmoothing() {
        smoothPlayback = false;
    }

    void enableTurbo() {
        smoothPlayback = true;
    }

    void noteInteractiveInput() {
        // Marks a 150 ms window in which render presents without pacing.
        interactiveUntil = System.nanoTime() + 150_000_000L;
    }

    private void startWorker(SurfaceTexture surfaceTexture) {
        // Guards against a second concurrent worker and against starting without a session.
        if (session == 0 || worker != null || surfaceTexture == null) return;
        // A zero result leaves session at 0, so no worker starts again until startSession runs.
        session = restartBridge(sessionId());
        if (session == 0) return;
        worker = new Worker(session, surfaceTexture, smoothPlayback);
        // Captured copy, so the close callback targets the session this worker was started for,
        // even after the field changes.
        final long activeSession = session;
        codecOwner.bind(worker, () -> closeBridge(activeSession));
        new Thread(worker, "ZalbeTix AVC Surface").start();
    }

    private void showFallback() {
        pending = null;
        // Reports 0 x 0 only on a change from shown to not shown, so repeated calls stay silent.
        if (displayed == null) return;
        displayed = null;
        display.onDimensions(0, 0);
    }

    /** Формат показывается, когда поверхность получит следующий кадр. */
    private void queuePicture(
        Worker source, AvcWire.Format activeFormat, long framesAtUpload
    ) {
        // Drops posts from a worker that has since been stopped or replaced, and posts that arrive
        // while no surface exists.
        if (worker != source || !texture.isAvailable()) return;
        pending = activeFormat;
        framesBeforePicture = framesAtUpload;
        revealPicture();
    }

    private void revealPicture() {
        // With a snapshot of 10, the reveal happens once consumedFrames reaches 11, i.e. after a
        // frame drawn after the upload.
        if (pending == null || consumedFrames <= framesBeforePicture) return;
        displayed = pending;
        pending = null;
        fitTexture();
        display.onDimensions(displayed.width(), displayed.height());
    }

    private void fitTexture() {
        if (displayed == null || texture.getWidth() == 0
                || texture.getHeight() == 0) return;
        final float viewWidth = texture.getWidth();
        final float viewHeight = texture.getHeight();
        // Letterbox fit, for example a 1080x1920 view with 1920x1080 video: scale is min(0.5625,
        // 1.78) = 0.5625, giving x factor 1.0 and y factor about 0.316, so the picture fills the
        // width at about 607 px tall, centred.
        final float scale = Math.min(
            viewWidth / displayed.width(), viewHeight / displayed.height());
        Matrix transform = new Matrix();
        transform.setScale(displayed.width() * scale / viewWidth,
            displayed.height() * scale / viewHeight,
            viewWidth / 2, viewHeight / 2);
        texture.setTransform(transform);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int w, int h) {
        startWorker(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int w, int h) {
        // Recomputes the letterbox for the new view size.
        fitTexture();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Поверхность пропала: worker останавливается, сессия сохраняется.
        // Следующий onSurfaceTextureAvailable запускает новый worker.
        if (worker != null) {
            worker.stop();
            worker = null;
        }
        showFallback();
        Log.i("ZalbeTix", "AVC surface replaced; session retained");
        // Returning true leaves release of the SurfaceTexture to the view; the worker's own
        // Surface is released in its finally block.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        consumedFrames++;
        revealPicture();
    }

    /**
     * Frames counted since the previous call, divided by the elapsed time. For example, 30 frames
     * over 0.5 s gives 60. Each call moves the baseline, so successive calls measure separate
     * intervals. Returns the fallback while nothing is displayed, and 0 if the clock did not
     * advance.
     */
    double measuredFramesPerSecond(double fallback) {
        if (displayed == null) return fallback;
        final long now = System.nanoTime();
        final long elapsed = now - sampledAt;
        if (elapsed <= 0) return 0;
        final double value =
            (consumedFrames - sampledFrames) * 1_000_000_000.0 / elapsed;
        sampledFrames = consumedFrames;
        sampledAt = now;
        return value;
    }

    /**
     * One worker per surface: it owns the Surface that wraps the SurfaceTexture and the decoder,
     * and only stop and the stopped flag are used from other threads.
     */
    private final class Worker implements Runnable {
        private final long bridge;
        private final SurfaceTexture window;
        private final Surface surface;
        private final boolean smooth;
        private AvcSurfaceDecoder decoder;
        private VideoPresentationPacer pacer;
        private AvcWire.Format format;
        /**
         * Last format already posted to the UI, so each format change is published only once.
         */
        private AvcWire.Format shown;
        private volatile boolean stopped;

        Worker(long bridge, SurfaceTexture window, boolean smooth) {
            this.bridge = bridge;
            this.window = window;
            this.smooth = smooth;
            surface = new Surface(window);
        }

        /**
         * Stopping only sets the flag and releases the lease; the thread notices the flag at its
         * next check and does its own cleanup.
         */
        void stop() {
            stopped = true;
            codecOwner.release(this);
        }

        @Override
        public void run() {
            try {
                final boolean available =
                    !stopped && AvcSurfaceDecoder.hardwareAvailable();
                // The bridge is opened through the lease; a false result, no hardware, or an
                // earlier stop ends the worker without decoding.
                if (!available || !codecOwner.activate(this, () ->
                    !stopped && openBridge(bridge))) {
                    if (!stopped)
                        Log.i("ZalbeTix", "AVC bridge unavailable; hardware="
                            + available);
                    return;
                }
                Log.i("ZalbeTix", "AVC hardware bridge active");
                consume();
            } catch (IOException | RuntimeException e) {
                // Ошибка декодера возвращает просмотр к обычному видеоформату,
                // сессия при этом не прерывается.
                Log.i("ZalbeTix",
                    "AVC viewer returned to the default video format", e);
            } finally {
                // The decoder is closed before its output Surface is released, and close errors
                // are only logged so the Surface is still released.
                codecOwner.release(this);
                try {
                    closeDecoder();
                } catch (RuntimeException e) {
                    Log.i("ZalbeTix", "AVC decoder closed", e);
                }
                surface.release();
                // On the UI thread, cleanup applies only if this worker is still current; stop and
                // surface destruction already null the field, so they skip the fallback and the
                // retry.
                texture.post(() -> {
                if (worker == this) {
                    worker = null;
                    showFallback();
                    if (session != 0 && smoothPlayback) {
                        final long restartedFor = session;
                        // A single retry, taken only if the same session is open, smooth playback
                        // is still on, no worker exists and the surface is available.
                        texture.postDelayed(() -> {
                            if (session == restartedFor && smoothPlayback
                                && worker == null && texture.isAvailable())
                                startWorker(texture.getSurfaceTexture());
                        }, 2000);
                    }
                }
            });
            }
        }

        private void consume() throws IOException {
            // job[0] is the token returned to finishJob; job[1] is the command code.
            final long[] job = new long[2];
            while (!stopped) {
                // Waits up to 150 ms; a null payload with a negative command ends consume
                // normally, and any other null is a timeout that rechecks stopped.
                final byte[] payload = nextJob(bridge, job, 150);
                if (payload == null) {
                    if (job[1] < 0) return;
                    continue;
                }
                // Число показанных кадров до выгрузки этого задания.
                final long framesAtUpload = consumedFrames;
                final boolean rendered;
                try {
                    if (job[1] == PREPARE)
                        prepare(payload);
                    else if (job[1] == PICTURE || job[1] == BASELINE)
                        render(payload, job[1] == BASELINE);
                    else throw new IOException("Неизвестная команда видеодекодера");
                    // A job that completes after stop is still reported as not rendered.
                    rendered = !stopped;
                } catch (Throwable caught) {
                    // The failure is reported before rethrowing so the bridge does not wait on
                    // this token; the exception then leaves consume and ends the worker.
                    finishJob(bridge, job[0], false);
                    throw caught;
                }
                final boolean delivered = finishJob(bridge, job[0], rendered);
                // Новый формат публикуется после первого доставленного кадра.
                if (!stopped && delivered
                    && job[1] != PREPARE && !format.equals(shown)) {
                    shown = format;
                    final AvcWire.Format newFormat = format;
                    texture.post(() -> queuePicture(
                        Worker.this, newFormat, framesAtUpload));
                }
            }
        }

        private void prepare(byte[] payload) throws IOException {
            // Payload layout: big-endian unsigned 16-bit width, 16-bit height, then 8-bit fps;
            // out-of-range values throw from the Format constructor and reach run as a
            // RuntimeException.
            if (payload.length != 5) throw new IOException(
                "Неверный формат видеопотока");
            final ByteBuffer params = ByteBuffer.wrap(payload);
            final AvcWire.Format quality = new AvcWire.Format(Short.toUnsignedInt(
                params.getShort()), Short.toUnsignedInt(params.getShort()),
                Byte.toUnsignedInt(params.get()));
            // The old decoder is closed before the buffer is resized and a new decoder is opened
            // on the same Surface.
            closeDecoder();
            window.setDefaultBufferSize(quality.width(), quality.height());
            decoder = AvcSurfaceDecoder.openHardware(quality, surface);
            Log.i("ZalbeTix", "AVC decoder configured " + quality.width()
                + "x" + quality.height() + " @" + quality.fps());
            // Each format gets a fresh pacer.
            pacer = new VideoPresentationPacer();
            format = quality;
        }

        private void render(byte[] payload, boolean baselineOnly)
            throws IOException {
            if (decoder == null) throw new IOException(
                "Видеодекодер ещё не открыт");
            final ByteBuffer wire = ByteBuffer.wrap(payload);
            final AvcWire.AccessUnit unit = baselineOnly
                ? AvcWire.parseBaseline(wire) : AvcWire.parse(wire);
            final long wallDeadline = System.nanoTime() + DECODE_DEADLINE_NS;
            // Offers are retried every 400 µs while BUSY; any result other than BUSY or QUEUED
            // falls through to the exception.
            while (!stopped && System.nanoTime() < wallDeadline) {
                final AvcSurfaceDecoder.Input input = decoder.offer(unit);
                if (input == AvcSurfaceDecoder.Input.BUSY) {
                    LockSupport.parkNanos(INPUT_RETRY_NS);
                    continue;
                }
                if (input != AvcSurfaceDecoder.Input.QUEUED) break;
                // Drains until the decoder reports this unit's timestamp as presented; a stop or
                // the deadline also ends in the IOException below.
                while (!stopped && System.nanoTime() < wallDeadline) {
                    long presentedPts = decoder.drain(2_000,
                        smoothPlayback && System.nanoTime() >= interactiveUntil
                            ? pacer : null);
                    if (presentedPts == unit.pts100ns()) return;
                }
                break;
            }
            throw new IOException("H.264 кадр не попал на экран до истечения срока");
        }

        private void closeDecoder() {
            if (decoder == null) return;
            final AvcSurfaceDecoder active = decoder;
            // The field is cleared before close, so a close that throws is not attempted again.
            decoder = null;
            active.close();
        }
    }

    private static native long sessionId();

    private static native long restartBridge(long expectedSession);

    private static native byte[] nextJob(
        long session, long[] meta, int timeoutMillis);

    private static native boolean finishJob(
        long session, long token, boolean success);

    private static native boolean openBridge(long session);

    private static native void closeBridge(long session);
}
