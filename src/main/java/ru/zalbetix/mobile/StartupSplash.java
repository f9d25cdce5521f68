/*
 * Draws a timed intro screen: a backlight, three sweeping arcs, a logo tile whose two rails draw
 * themselves, a fading-in word and a closing darkening. play() starts a linear 0-to-1 animator
 * that drives time and redraws the view. It also posts a deadline 150 ms after the duration;
 * whichever of animator end and deadline comes first calls finish, and the callback runs at most
 * once. cancel() stops everything without running the callback.
 */
package ru.zalbetix.mobile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.LinearInterpolator;

final class StartupSplash extends View {
    private static final int MINT = 0xff9eefd0;
    private static final int LAVENDER = 0xffbeaaf5;
    private static final long DURATION = 1950L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path tile = new Path();
    private final Path segment = new Path();
    private final PathMeasure[] rails = new PathMeasure[2];
    private final float[] dot = new float[2];
    /**
     * Typeface and tileFill are fixed; the gradient uses the tile's own 48-unit coordinates.
     */
    private final Typeface typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    private final Shader tileFill = new LinearGradient(0f, 0f, 45f, 48f,
            0xff203d47, 0xff121b2c, Shader.TileMode.CLAMP);
    /**
     * A single Runnable instance is kept so removeCallbacks can match the one that was posted.
     */
    private final Runnable deadline = this::finish;
    private Shader backlight;
    private ValueAnimator animator;
    private Runnable onFinished;
    private float time;

    StartupSplash(Context context) {
        super(context);
        setContentDescription("ZalbeTix");
        tile.addRoundRect(1f, 1f, 47f, 47f, 12f, 12f, Path.Direction.CW);
        // The two rails start at y 26.5 and 33.5 and bend upward by 12 units, ending level at x
        // 39; the second sits 7 units below the first.
        for (int i = 0; i < rails.length; ++i) {
            Path rail = new Path();
            float y = 26.5f + i * 7f;
            rail.moveTo(9f, y);
            rail.lineTo(15f, y);
            rail.cubicTo(23f, y, 24f, 14.5f + i * 7f, 33f, 14.5f + i * 7f);
            rail.lineTo(39f, 14.5f + i * 7f);
            rails[i] = new PathMeasure(rail, false);
        }
    }

    void play(Runnable completed) {
        onFinished = completed;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            time = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator done) {
                finish();
            }
        });
        animator.start();
        // A fallback that still finishes if onAnimationEnd has not fired 150 ms after the expected
        // end.
        postDelayed(deadline, DURATION + 150L);
    }

    private void finish() {
        // The callback is read before cancel() clears it, so a second trigger from the other path
        // finds null and does nothing.
        final Runnable completed = onFinished;
        cancel();
        if (completed != null) completed.run();
    }

    void cancel() {
        removeCallbacks(deadline);
        onFinished = null;
        if (animator != null) {
            // Listeners are removed first because ValueAnimator.cancel() dispatches
            // onAnimationEnd, which would otherwise call finish again.
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // The radius is kept at least 1 because RadialGradient rejects a radius that is not
        // positive.
        backlight = new RadialGradient(width * 0.5f, height * 0.43f,
                Math.max(1f, Math.min(width, height) * 0.78f),
                new int[]{0xff172732, 0xff0e1822, 0xff1a2435},
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float width = getWidth();
        final float height = getHeight();
        final float size = Math.min(width, height);
        final float cx = width * 0.5f;
        final float cy = height * 0.45f;
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
        paint.setShader(backlight);
        canvas.drawRect(0f, 0f, width, height, paint);
        paint.setShader(null);

        // The arcs and logo fade in over the first 24% of the run; the scan moves from 0.09 to
        // 0.67 of the run.
        final float appear = smooth(time / 0.24f);
        final float scan = smooth((time - 0.09f) / 0.58f);
        final float radius = size * 0.27f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, size * 0.003f));
        for (int i = 0; i < 3; ++i) {
            // Each arc grows slightly over time and has alpha 84, 62 and 40 scaled by appear. Its
            // start angle turns by 180° while its sweep widens from 98° to 138°.
            float arc = radius * (0.69f + i * 0.13f + time * 0.03f);
            paint.setColor(i == 1 ? LAVENDER : MINT);
            paint.setAlpha(Math.round((84 - i * 22) * appear));
            float angle = -100f + i * 42f + 180f * scan;
            float sweep = 98f + 40f * scan;
            canvas.drawArc(cx - arc, cy - arc, cx + arc, cy + arc, angle, sweep, false, paint);
        }

        // The logo grows from 86% to 100% of the radius, and the canvas scale makes the 48-unit
        // tile fill that size, so the 0.55 and 2.7 stroke widths are in tile units.
        float logo = radius * (0.86f + 0.14f * appear);
        canvas.save();
        canvas.translate(cx - logo * 0.5f, cy - logo * 0.5f);
        float tileScale = logo / 48f;
        canvas.scale(tileScale, tileScale);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(tileFill);
        paint.setAlpha(Math.round(255f * appear));
        canvas.drawPath(tile, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.55f);
        paint.setColor(MINT);
        paint.setAlpha(Math.round(155f * appear));
        canvas.drawPath(tile, paint);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        for (int i = 0; i < rails.length; ++i) {
            PathMeasure rail = rails[i];
            // The rails draw over 0.43 of the run, starting at 0.16 and 0.23. setColor resets
            // alpha, so rails are opaque, and a dot marks the drawing tip only until the rail is
            // complete.
            float draw = smooth((time - 0.16f - i * 0.07f) / 0.43f);
            if (draw <= 0f) continue;
            float length = rail.getLength() * draw;
            segment.rewind();
            rail.getSegment(0f, length, segment, true);
            paint.setColor(i == 0 ? MINT : LAVENDER);
            paint.setStrokeWidth(2.7f);
            canvas.drawPath(segment, paint);
            if (draw < 1f && rail.getPosTan(length, dot, null)) {
                paint.setStyle(Paint.Style.FILL);
                paint.setAlpha(180);
                canvas.drawCircle(dot[0], dot[1], 2.2f, paint);
                paint.setStyle(Paint.Style.STROKE);
            }
        }
        canvas.restore();

        // The word fades in between 0.47 and 0.74 while rising by 6% of the radius.
        float word = smooth((time - 0.47f) / 0.27f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffeff8f5);
        paint.setAlpha(Math.round(255f * word));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(typeface);
        paint.setTextSize(size * 0.079f);
        canvas.drawText("ZalbeTix", cx, cy + radius * (0.92f - word * 0.06f), paint);

        // During the last 8% of the run a translucent overlay darkens the screen up to alpha 130.
        if (time > 0.92f) {
            float fade = smooth((time - 0.92f) / 0.08f);
            canvas.drawColor(Color.argb(Math.round(130f * fade), 14, 24, 34));
        }
    }

    /**
     * Clamps to [0, 1], then applies smoothstep 3v² − 2v³; for example, 0.25 becomes 0.15625 and
     * 0.5 stays 0.5.
     */
    private static float smooth(float value) {
        value = Math.max(0f, Math.min(1f, value));
        return value * value * (3f - 2f * value);
    }
}
