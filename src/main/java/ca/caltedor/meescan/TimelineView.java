/*
 * Draws a vertical timeline of evenly spaced bullets joined by a line, with a fractional progress
 * value that colours the line and the bullet outlines up to a given bullet. Geometry and paints
 * are built in rebuildPaths, which runs at construction, on every size change and from each setter
 * whose value actually changes; it ends by reapplying progress without animation. updateProgress
 * clamps the value to the range 0 through bulletCount minus one and either trims the active paths
 * at once or animates them linearly. With errorEnding set the last bullet is a triangle, and
 * reaching it switches the drawing to the error colour.
 */
package ca.caltedor.meescan;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

public class TimelineView extends androidx.appcompat.widget.AppCompatImageView {

    /**
     * Position along the timeline in bullet units: 0 is the first bullet, bulletCount minus one
     * the last, and 1.5 means halfway between the second and third.
     */
    private float progress;
    private int bulletCount;
    private float bulletRadius;
    private float lineWidth;
    private int inactiveLineColor;
    private int activeLineColor;
    private int fillColor;
    private int errorLineColor;
    private boolean errorEnding;

    private Path linePath;
    private Path activePath;
    /**
     * One outline per bullet, and beside it the part of that outline drawn in the active or error
     * colour; both arrays are replaced whenever the paths are rebuilt.
     */
    private Path[] bulletPaths;
    private Path[] progressPaths;
    private Paint strokePaint;
    private Paint fillPaint;
    private Paint activePaint;
    private Paint errorPaint;

    /**
     * Holds the running progress animation, if any, so a new update can cancel it.
     */
    private ValueAnimator animator = null;

    public TimelineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimelineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.TimelineView, 0, 0);

        try {
            progress = typedArray.getFloat(R.styleable.TimelineView_progress, 0.f);
            // When the attributes are absent these defaults apply as raw pixel values: 10 for the
            // radius, 5 for the line width, and 4 bullets.
            bulletRadius = typedArray.getDimensionPixelSize(R.styleable.TimelineView_bulletRadius, 10);
            bulletCount = typedArray.getInt(R.styleable.TimelineView_bulletCount, 4);
            lineWidth = typedArray.getDimensionPixelSize(R.styleable.TimelineView_lineWidth, 5);
            inactiveLineColor = typedArray.getColor(R.styleable.TimelineView_inactiveLineColor, Color.LTGRAY);
            fillColor = typedArray.getColor(R.styleable.TimelineView_fillColor, Color.WHITE);
            activeLineColor = typedArray.getColor(R.styleable.TimelineView_activeLineColor, Color.GREEN);
            errorLineColor = typedArray.getColor(R.styleable.TimelineView_errorLineColor, Color.RED);
            errorEnding = typedArray.getBoolean(R.styleable.TimelineView_errorEnding, false);
        } finally {
            typedArray.recycle();
        }

        linePath = new Path();
        activePath = new Path();
        strokePaint = new Paint();
        fillPaint = new Paint();
        activePaint = new Paint();
        errorPaint = new Paint();

        // At construction the view has no size yet, so these paths collapse to zero width and
        // height; onSizeChanged builds the real ones.
        rebuildPaths();
    }

    public int getActiveLineColor() {
        return activeLineColor;
    }

    public int getBulletCount() {
        return bulletCount;
    }

    public float getBulletRadius() {
        return bulletRadius;
    }

    public boolean getErrorEnding() {
        return errorEnding;
    }

    public int getErrorLineColor() {
        return errorLineColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getInactiveLineColor() {
        return inactiveLineColor;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Exact comparison works because updateProgress clamps to bulletCount minus one; since
        // progress holds the animation target, an animation toward the last bullet shows the error
        // state from its first frame.
        boolean didFail = errorEnding && progress == bulletCount - 1;

        // The inactive line is drawn first so the bullet fills below hide it inside each bullet.
        canvas.drawPath(linePath, strokePaint);
        if (!didFail) {
            canvas.drawPath(activePath, activePaint);
        }

        // Fill, then grey outline, then the active outline for bullets already reached; in the
        // failed state only the last bullet gets a coloured outline, in the error colour.
        for (int i = 0; i < bulletCount; i++) {
            canvas.drawPath(bulletPaths[i], fillPaint);
            canvas.drawPath(bulletPaths[i], strokePaint);
            if (!didFail) {
                canvas.drawPath(progressPaths[i], activePaint);
            }
            else if (i == bulletCount - 1) {
                canvas.drawPath(progressPaths[i], errorPaint);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        rebuildPaths();
    }

    protected void rebuildPaths() {
        float x = getWidth() / 2.f;
        // Each bullet owns a slot of height getHeight() / bulletCount and sits at its centre: with
        // height 400 and 4 bullets, halfSlotHeight is 50 and bullets sit at y = 50, 150, 250 and
        // 350.
        float halfSlotHeight = getHeight() / (float) (2 * bulletCount);

        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeWidth(lineWidth);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(inactiveLineColor);
        fillPaint.setStrokeCap(Paint.Cap.ROUND);
        fillPaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setStrokeWidth(lineWidth);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fillColor);
        activePaint.setStrokeCap(Paint.Cap.ROUND);
        activePaint.setStrokeJoin(Paint.Join.ROUND);
        activePaint.setStrokeWidth(lineWidth);
        activePaint.setStyle(Paint.Style.STROKE);
        activePaint.setColor(activeLineColor);
        errorPaint.setStrokeCap(Paint.Cap.ROUND);
        errorPaint.setStrokeJoin(Paint.Join.ROUND);
        errorPaint.setStrokeWidth(lineWidth);
        errorPaint.setStyle(Paint.Style.STROKE);
        errorPaint.setColor(errorLineColor);

        linePath.reset();
        linePath.moveTo(x, halfSlotHeight);
        // The line runs from the first bullet centre to the last, 50 to 350 in the example above,
        // so its length is 300.
        linePath.lineTo(x, halfSlotHeight * ((2 * bulletCount) - 1));

        bulletPaths = new Path[bulletCount];
        progressPaths = new Path[bulletCount];
        for (int i = 0; i < bulletCount; i++) {
            bulletPaths[i] = new Path();
            progressPaths[i] = new Path();

            float y = (halfSlotHeight * ((2 * i) + 1));
            if (!errorEnding || i != bulletCount - 1) {
                bulletPaths[i].addCircle(x, y, bulletRadius, Path.Direction.CW);
            }
            else {
                // The last bullet is drawn as a triangle when the timeline ends in an error
                bulletPaths[i].moveTo(x, y - bulletRadius);
                // The triangle's corners lie on the bullet circle, one at the top and two at 30
                // degrees below horizontal, making it equilateral; with radius 10 the lower
                // corners sit 8.66 to each side and 5 below the centre.
                float xOffset = bulletRadius * (float) Math.cos(Math.PI/6);
                float yOffset = bulletRadius * (float) Math.sin(Math.PI/6);
                bulletPaths[i].lineTo(x + xOffset, y + yOffset);
                bulletPaths[i].lineTo(x - xOffset, y + yOffset);
                bulletPaths[i].lineTo(x, y - bulletRadius);
            }
        }

        // Reapplies the stored progress without animation so the active paths match the new
        // geometry.
        updateProgress(progress, false);
    }

    public void setActiveLineColor(int activeLineColor) {
        if (activeLineColor != this.activeLineColor) {
            this.activeLineColor = activeLineColor;
            rebuildPaths();
        }
    }

    public void setBulletCount(int bulletCount) {
        if (bulletCount != this.bulletCount) {
            this.bulletCount = bulletCount;
            rebuildPaths();
        }
    }

    public void setBulletRadius(float bulletRadius) {
        if (bulletRadius != this.bulletRadius) {
            this.bulletRadius = bulletRadius;
            rebuildPaths();
        }
    }

    public void setErrorEnding(boolean errorEnding) {
        if (errorEnding != this.errorEnding) {
            this.errorEnding = errorEnding;
            rebuildPaths();
        }
    }

    public void setErrorLineColor(int errorLineColor) {
        if (errorLineColor != this.errorLineColor) {
            this.errorLineColor = errorLineColor;
            rebuildPaths();
        }
    }

    public void setFillColor(int fillColor) {
        if (fillColor != this.fillColor) {
            this.fillColor = fillColor;
            rebuildPaths();
        }
    }

    public void setInactiveLineColor(int inactiveLineColor) {
        if (inactiveLineColor != this.inactiveLineColor) {
            this.inactiveLineColor = inactiveLineColor;
            rebuildPaths();
        }
    }

    public void setLineWidth(float lineWidth) {
        if (lineWidth != this.lineWidth) {
            this.lineWidth = lineWidth;
            rebuildPaths();
        }
    }

    /**
     * Always animates; use updateProgress with false for an immediate change.
     */
    public void setProgress(float progress) {
        updateProgress(progress, true);
    }

    public void updateProgress(final float progress, boolean animated) {
        // Any running animation is stopped before a new update so two never write to the same
        // paths.
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }
        // With no bullets there is nothing to measure and the call does nothing.
        if (bulletCount > 0) {
            // Clamps into the bullet range: with 4 bullets, 7 becomes 3 and -1 becomes 0.
            float sanitized = Math.max(0, Math.min(progress, bulletCount - 1));
            final PathMeasure lineMeasure = new PathMeasure(linePath, false);
            float lineLength = lineMeasure.getLength();
            final PathMeasure[] bulletMeasures = new PathMeasure[bulletCount];
            final float[] bulletLengths = new float[bulletCount];
            for (int i = 0; i < bulletCount; i++) {
                bulletMeasures[i] = new PathMeasure(bulletPaths[i], false);
                bulletLengths[i] = bulletMeasures[i].getLength();
            }

            if (!animated) {
                activePath.reset();
                // The active line covers progress / (bulletCount - 1) of the full line: progress
                // 1.5 of 3 with a 300-pixel line gives 150 pixels, ending at y = 200.
                lineMeasure.getSegment(0, sanitized / (float) (bulletCount - 1) * lineLength,
                        activePath, true);
                invalidate();

                this.progress = sanitized;
                for (int i = 0; i < bulletCount; i++) {
                    // A bullet is lit once progress reaches its index, and then its whole outline
                    // is copied; with progress 1.5, bullets 0 and 1 are lit and bullet 2 is not.
                    float bulletLength = this.progress < i ? 0.f : bulletLengths[i];
                    progressPaths[i].reset();
                    bulletMeasures[i].getSegment(0, bulletLength, progressPaths[i], true);
                }
                invalidate();
            }
            else if (sanitized != this.progress) {
                animator = ValueAnimator.ofFloat(this.progress, sanitized);
                // A full sweep from first to last bullet takes 500 ms at any bullet count; with 4
                // bullets, moving from 1 to 2 takes about 166 ms.
                int duration = (int) (500.f * Math.abs(this.progress - sanitized)
                        / (bulletCount - 1));
                animator.setDuration(duration);
                animator.setInterpolator(new LinearInterpolator());
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float animatedProgress = (float) animation.getAnimatedValue();
                        activePath.reset();
                        // Measures the same line as the immediate branch, so each frame draws what
                        // an immediate update to that value would.
                        lineMeasure.getSegment(0,
                                animatedProgress / (float) (bulletCount - 1) * lineMeasure.getLength(),
                                activePath, true);

                        for (int i = 0; i < bulletCount; i++) {
                            float bulletLength = animatedProgress < i ? 0.f : bulletLengths[i];
                            progressPaths[i].reset();
                            bulletMeasures[i].getSegment(0, bulletLength, progressPaths[i], true);
                        }

                        invalidate();
                    }
                });

                // The target is stored before the animation starts, so getProgress and onDraw see
                // the final value while frames are still catching up.
                this.progress = sanitized;
                animator.start();
            }
        }
    }
}
