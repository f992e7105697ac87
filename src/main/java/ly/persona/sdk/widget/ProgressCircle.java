/*
 * A custom View that draws a single stroked arc. Every setter changes one input (color, thickness,
 * maximum, progress or the indeterminate flag) and calls invalidate, so onDraw runs again with the
 * new values.
 */
package ly.persona.sdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Draws progress as an arc from the top, clockwise; indeterminate draws the whole circle.
 */
public class ProgressCircle extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int maxProgress = 100;
    private int progress;
    private boolean indeterminate;

    public ProgressCircle(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(1);
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        invalidate();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setThickness(int thickness) {
        paint.setStrokeWidth(thickness);
        invalidate();
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centered on the path, so insetting by half its width keeps the whole line
        // inside the view.
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // Float math: progress 15 of max 30 sweeps 180 degrees. A max of zero or less draws the
        // full circle instead of dividing by zero.
        float sweep = indeterminate || maxProgress <= 0 ? 360 : 360f * progress / maxProgress;
        canvas.drawArc(bounds, -90, sweep, false, paint);
    }
}
