/*
 * Renders an animated backdrop of eight curved traces in two colour sheets over a gradient surface
 * and two drifting glows. onBoundsChange builds the shaders and the trace geometry for the current
 * size. phase() receives a cycle position, ignores steps finer than 1/540 of a cycle, and requests
 * a redraw. draw sways each sheet along a sin/cos circle and runs pulses along two traces per
 * sheet; until bounds with a positive size arrive, it draws nothing.
 */
package ru.zalbetix.mobile;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** Animated signal-trace background with drifting glows and travelling pulses. */
final class SignalField extends Drawable {
    /**
     * One paint is shared by every step, and style, shader and alpha carry over between calls.
     * Each step therefore sets what it needs, for example clearing the shader before the strokes.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Indices 0–3 form the first (mint) sheet and 4–7 the second; within a sheet, base + 1 is the
     * highlighted focus trace.
     */
    private final Path[] traces = new Path[8];
    /**
     * Each entry measures the trace with the same index and is only filled once onBoundsChange has
     * built the paths.
     */
    private final PathMeasure[] measures = new PathMeasure[traces.length];
    private final int[] colours = {0xff82d8b4, 0xffa9a3f0};
    /**
     * Reusable scratch storage: pulse receives the visible tail segment and head the x/y of the
     * pulse tip.
     */
    private final Path pulse = new Path();
    private final float[] head = new float[2];
    private LinearGradient surface;
    private RadialGradient mintGlow;
    private RadialGradient violetGlow;
    private float phase;
    /**
     * Starts at -1, which (int) (value * 540) never yields for values in [0, 1], so the first such
     * phase() call always invalidates.
     */
    private int frame = -1;

    SignalField() {
        for (int index = 0; index < traces.length; ++index) {
            traces[index] = new Path();
            measures[index] = new PathMeasure();
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        final int width = bounds.width();
        final int height = bounds.height();
        // Zero-size bounds keep the previous shaders and paths; if no positive size ever arrives,
        // surface stays null and draw skips.
        if (width <= 0 || height <= 0) return;

        surface = new LinearGradient(0f, height * 0.15f, width, height * 0.92f,
                new int[]{0xff327c67, 0xff213d40, 0xff182832},
                null, Shader.TileMode.CLAMP);
        // Both glows are centred at the origin so they are built once per size; glow() moves them
        // with a canvas translation instead.
        mintGlow = new RadialGradient(0f, 0f, width * 0.86f,
                new int[]{0x28a9c8b6, 0x10a9c8b6, 0x00a9c8b6},
                new float[]{0f, 0.42f, 1f}, Shader.TileMode.CLAMP);
        violetGlow = new RadialGradient(0f, 0f, width * 1.05f,
                new int[]{0x28a9a3f0, 0x10a9a3f0, 0x00a9a3f0},
                new float[]{0f, 0.46f, 1f}, Shader.TileMode.CLAMP);

        for (int index = 0; index < traces.length; ++index) {
            final boolean mint = index < 4;
            final int lane = index % 4;
            // Spreads the four lanes of a sheet by -1.5, -0.5, 0.5 and 1.5 times 2.5% of the
            // width; at width 400 that is -15, -5, 5 and 15 px.
            final float laneOffset = (lane - 1.5f) * width * 0.025f;
            final Path path = traces[index];
            path.reset();
            // Each trace starts below the bottom edge and outside one side, then ends above the
            // top beyond the other side, so its ends stay off screen; the violet sheet mirrors the
            // mint one horizontally.
            path.moveTo(width * (mint ? -0.16f : 1.14f) + laneOffset, height * 1.04f);
            path.cubicTo(width * (mint ? 0.29f : 0.89f) + laneOffset, height * 0.84f,
                    width * (mint ? 0.08f : 0.81f) + laneOffset, height * 0.66f,
                    width * (mint ? 0.54f : 0.46f) + laneOffset, height * 0.52f);
            path.cubicTo(width * (mint ? 0.99f : 0.11f) + laneOffset, height * 0.39f,
                    width * (mint ? 0.72f : 0.20f) + laneOffset, height * 0.19f,
                    width * (mint ? 1.19f : -0.21f) + laneOffset, height * 0.04f);
            // The traces are measured as open curves, so pulse progress runs from the start point
            // to the end point.
            measures[index].setPath(path, false);
        }
    }

    void phase(float value) {
        // Quantises the phase into 540 frames per cycle, so 0.5 gives 270. A smaller change
        // returns early without storing the value, and draw keeps the last accepted phase.
        final int nextFrame = (int) (value * 540f);
        if (nextFrame == frame) return;
        frame = nextFrame;
        phase = value;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (surface == null) return;
        final Rect bounds = getBounds();
        final float width = bounds.width();
        final float height = bounds.height();
        // One phase unit is one full turn, so sin and cos together move the glows and sheets
        // around a closed loop.
        final double angle = phase * 2f * Math.PI;
        final float oscillation = (float) Math.sin(angle);
        final float counterOscillation = (float) Math.cos(angle);

        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(surface);
        // Alpha is reset because the stroke and pulse steps leave a low alpha on the shared paint.
        paint.setAlpha(255);
        canvas.drawRect(0f, 0f, width, height, paint);
        // The mint glow swings around (0.88w, 0.20h), and the violet glow moves with opposite
        // signs around (0.08w, 0.76h).
        glow(canvas, mintGlow,
                width * (0.88f + oscillation * 0.27f),
                height * (0.20f + counterOscillation * 0.09f), width, height);
        glow(canvas, violetGlow,
                width * (0.08f - oscillation * 0.24f),
                height * (0.76f - counterOscillation * 0.10f), width, height);
        paint.setShader(null);

        // Stroke widths are sized for a 440 px wide surface and never shrink below that; at width
        // 1080 the scale is about 2.45.
        final float scale = Math.max(1f, width / 440f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (int sheet = 0; sheet < colours.length; ++sheet) {
            // The two sheets drift horizontally in opposite directions but share the same vertical
            // bob.
            final float offset = oscillation * width * 0.065f * (sheet == 0 ? 1f : -1f);
            final float vertical = counterOscillation * height * 0.016f;
            canvas.save();
            canvas.translate(offset, vertical);
            final int base = sheet * 4;
            final int focus = base + 1;
            paint.setColor(colours[sheet]);
            // Two wide, faint strokes under the focus trace form a halo before the thin lines are
            // drawn over it.
            paint.setStrokeWidth(27f * scale);
            paint.setAlpha(16);
            canvas.drawPath(traces[focus], paint);
            paint.setStrokeWidth(12f * scale);
            paint.setAlpha(22);
            canvas.drawPath(traces[focus], paint);
            for (int line = base; line < base + 4; ++line) {
                paint.setStrokeWidth((line == focus ? 1.6f : 0.85f) * scale);
                paint.setAlpha(line == focus ? 117 : 72);
                canvas.drawPath(traces[line], paint);
            }
            // The % 1 wraps progress, so the focus pulse passes three times per cycle and the
            // lane-3 pulse twice. The sheet offsets keep them out of step; for example, phase 0.5
            // on sheet 1 gives 1.5 + 0.46 + 0.16 = 2.12, which wraps to 0.12.
            drawPulse(canvas, measures[focus],
                    (phase * 3f + sheet * 0.46f + 0.16f) % 1f, scale);
            drawPulse(canvas, measures[base + 3],
                    (phase * 2f + sheet * 0.34f + 0.56f) % 1f, scale * 0.7f);
            canvas.restore();
        }
        canvas.restore();
    }

    /**
     * Translating to (x, y) puts the origin-centred gradient there, and offsetting the rectangle
     * by -x, -y keeps it covering 0..width by 0..height.
     */
    private void glow(Canvas canvas, Shader shader, float x, float y,
                      float width, float height) {
        canvas.save();
        canvas.translate(x, y);
        paint.setShader(shader);
        canvas.drawRect(-x, -y, width - x, height - y, paint);
        canvas.restore();
    }

    /**
     * Draws a tail covering 6.2% of the path length that ends at the progress point, with an alpha
     * of sin(progress * π). The pulse fades in and out at the path ends; at 0.5 the alpha is 52
     * for the halo and 248 for the core. The colour is whatever the caller last set.
     */
    private void drawPulse(Canvas canvas, PathMeasure measure, float progress,
                           float lineScale) {
        final float length = measure.getLength();
        final float center = length * progress;
        final float span = length * 0.062f;
        final float alpha = (float) Math.sin(progress * Math.PI);
        pulse.rewind();
        // At progress 0 the start and end of the segment coincide; when getSegment reports no
        // segment, nothing is drawn.
        if (!measure.getSegment(Math.max(0f, center - span), center, pulse, true)) {
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10f * lineScale);
        paint.setAlpha((int) (alpha * 52f));
        canvas.drawPath(pulse, paint);
        paint.setStrokeWidth(2.4f * lineScale);
        paint.setAlpha((int) (alpha * 248f));
        canvas.drawPath(pulse, paint);
        if (measure.getPosTan(center, head, null)) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(head[0], head[1], 3.2f * lineScale, paint);
            // Style goes back to STROKE because the caller keeps drawing lines with the same
            // paint.
            paint.setStyle(Paint.Style.STROKE);
        }
    }

    @Override public void setAlpha(int alpha) { }
    @Override public void setColorFilter(ColorFilter colorFilter) { }
    /**
     * Reported as opaque because the surface gradient uses fully opaque colours across the whole
     * bounds; alpha and colour filters are ignored.
     */
    @Override public int getOpacity() { return PixelFormat.OPAQUE; }
}
