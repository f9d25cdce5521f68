/*
 * Draws an opaque animated background: a radial ground gradient, two radial glows orbiting on a
 * 540-step cycle, five parallel stroked curves, and a bright segment travelling along one curve.
 * onBoundsChange builds every shader and path from the current size, and must run with non-zero
 * bounds before draw shows anything. phase advances the shared step, which moves the glows and
 * picks the signal's line and position for the next draw. Banner and full layouts differ only in
 * constants.
 */
package ru.zalbetix.mobile;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** Animated bridge-line background in a banner or a full background layout. */
final class BridgeLines extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean banner;
    private final Path[] lines = {new Path(), new Path(), new Path(), new Path(), new Path()};
    private final PathMeasure[] measures;
    private final Path signal = new Path();
    private Shader ground;
    private Shader mint;
    private Shader lavender;
    private float mintX;
    private float mintY;
    private float lavenderX;
    private float lavenderY;
    private Shader linesColor;
    private int motionStep;

    BridgeLines(boolean banner) {
        this.banner = banner;
        measures = new PathMeasure[lines.length];
        for (int index = 0; index < measures.length; index++) measures[index] = new PathMeasure();
    }

    /** Sets the glow orbit and signal pass. Equal steps never force a redraw. */
    void phase(float progress) {
        // Maps progress onto 540 steps: 0.5 gives 270, and 1.0 wraps to 0, the same step as 0.0,
        // so a full cycle loops without a jump.
        int nextStep = Math.round(progress * 540f) % 540;
        if (nextStep == motionStep) return;
        motionStep = nextStep;
        moveGlows();
        invalidateSelf();
    }

    /** Moves both glows along their orbits for the current step. */
    private void moveGlows() {
        // One full orbit takes 540 steps. At step 135, sin is 1 and cos is 0, so the mint glow
        // sits at 0.92 of the width and the lavender glow at -0.04, just left of the bounds.
        double angle = motionStep * Math.PI * 2.0 / 540.0;
        float width = getBounds().width();
        float height = getBounds().height();
        float horizontal = (float) Math.sin(angle);
        float vertical = (float) Math.cos(angle);
        mintX = width * (0.77f + horizontal * 0.15f);
        mintY = height * (banner ? 0.18f : 0.07f) + height * 0.05f * vertical;
        lavenderX = width * (0.14f - horizontal * 0.18f);
        lavenderY = height * (banner ? 0.84f : 0.48f) + height * 0.09f * vertical;
    }

    @Override protected void onBoundsChange(Rect bounds) {
        float width = bounds.width();
        float height = bounds.height();
        if (width == 0 || height == 0) return;
        // Shaders are built in local coordinates; glows are translated into place when drawn.
        ground = new RadialGradient(width * 0.9f, height * (banner ? 0.42f : 0.03f),
                Math.max(width * 0.93f, height * 0.55f),
                banner ? new int[] {0xff172d32, 0xff152934, 0xff182238}
                         : new int[] {0xff172732, 0xff0e1822, 0xff1a2435}, null, Shader.TileMode.CLAMP);
        mint = new RadialGradient(0, 0, width * 0.7f,
                new int[] {0x24A9C8B6, 0x0CA9C8B6, 0x00A9C8B6}, null, Shader.TileMode.CLAMP);
        lavender = new RadialGradient(0, 0, width * 0.75f,
                new int[] {0x28CAB9E1, 0x0CCAB9E1, 0x00CAB9E1}, null, Shader.TileMode.CLAMP);
        // Glow positions scale with the size, so they are recomputed here as well as on each step.
        moveGlows();
        linesColor = new LinearGradient(width * 0.15f, 0, width, height, 0x00759C8A,
                banner ? 0x40A396B4 : 0x24A396B4, Shader.TileMode.CLAMP);
        for (int index = 0; index < lines.length; index++) {
            // Curves are spaced by 11% of the height, capped at 27 units: height 200 gives 22, and
            // height 400 gives 27.
            float offset = index * Math.min(height * 0.11f, 27f);
            Path path = lines[index];
            path.rewind();
            if (banner) {
                path.moveTo(width * 0.31f, height * 0.98f + offset);
                path.cubicTo(width * 0.66f, height * 1.10f + offset, width * 0.64f, height * 0.10f + offset, width * 1.06f, height * 0.12f + offset);
            } else {
                path.moveTo(-width * 0.08f, height * 0.54f + offset);
                path.cubicTo(width * 0.27f, height * 0.31f + offset, width * 0.54f, height * 0.71f + offset, width * 1.10f, height * 0.27f + offset);
            }
            measures[index].setPath(path, false);
        }
    }

    @Override public void draw(Canvas canvas) {
        float width = getBounds().width();
        float height = getBounds().height();
        if (width == 0 || height == 0) return;
        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(ground);
        // Alpha is reset because the signal pass leaves a partial alpha on the shared paint.
        paint.setAlpha(255);
        canvas.drawRect(0, 0, width, height, paint);
        drawGlow(canvas, mint, mintX, mintY, width, height);
        drawGlow(canvas, lavender, lavenderX, lavenderY, width, height);
        paint.setShader(linesColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        for (Path path : lines) canvas.drawPath(path, paint);
        // The shader is cleared so the plain signal color takes effect.
        paint.setShader(null);
        int pass = motionStep % 270;
        float pulse = pass / 270f;
        if (motionStep > 0 && pulse > 0.12f && pulse < 0.77f) {
            // Two lines carry the signal in turn; a short hidden pause separates the passes.
            int line = motionStep < 270 ? 1 : 3;
            float center = (pulse - 0.12f) / 0.65f;
            float length = measures[line].getLength();
            float end = length * center;
            // The visible trail is 9% of its path, clamped at the path's start.
            float start = Math.max(0f, end - length * 0.09f);
            signal.rewind();
            if (measures[line].getSegment(start, end, signal, true)) {
                paint.setColor(line == 1 ? 0xff9eefd0 : 0xffbeaaf5);
                // Opacity and width peak mid-path and fade at both ends. The alpha is set after
                // the color and replaces its opaque alpha. For a banner at center 0.385 it is 115
                // x sin(0.385 pi), about 108.
                paint.setAlpha(Math.round((banner ? 115f : 92f) * (float) Math.sin(center * Math.PI)));
                paint.setStrokeWidth(1f + 0.85f * (float) Math.sin(center * Math.PI));
                paint.setStrokeCap(Paint.Cap.ROUND);
                canvas.drawPath(signal, paint);
            }
        }
        canvas.restore();
    }

    private void drawGlow(Canvas canvas, Shader shader, float x, float y, float width, float height) {
        canvas.save();
        canvas.translate(x, y);
        paint.setShader(shader);
        // The rectangle is shifted back by the glow position, so it covers exactly the bounds
        // while the shader's center lands at (x, y).
        canvas.drawRect(-x, -y, width - x, height - y, paint);
        canvas.restore();
    }

    /**
     * Alpha and color filters are ignored, and the drawable always reports itself opaque.
     */
    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter colorFilter) {}
    @Override public int getOpacity() { return android.graphics.PixelFormat.OPAQUE; }
}
