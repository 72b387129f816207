/*
 * Its only state is the paused flag. state and toggle change it and invalidate the view, and
 * onDraw repaints from it on each pass. The drawing fills a circle inside the padding, then paints
 * a white triangle or two white bars sized from a quarter of the smaller content side.
 */
package evtevik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round button that draws the play triangle (paused look) or the pause bars (playing look).
 */
public class PlayPauseView extends View {

    /**
     * Circle fill while enabled; the next constant is used when disabled, and the choice is made
     * on every draw.
     */
    private static final int COLOR_ENABLED = 0xFFFF9800;
    private static final int COLOR_DISABLED = 0xFF9E9E9E;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Starts paused, so the first draw shows the play triangle.
     */
    private boolean paused = true;

    public PlayPauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * true shows the paused look (the play triangle), false the playing look (the pause bars).
     */
    public void state(boolean paused) {
        this.paused = paused;
        // Invalidates even when the flag is unchanged, which forces a redraw.
        invalidate();
    }

    public void toggle() {
        state(!paused);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        float radius = Math.min(width, height) / 2f;
        // For example, a 100 by 80 content area gives radius 40 and s 20. The triangle then runs
        // from 14 px left of centre to 20 px right, and is 40 px tall.
        float s = radius / 2f;

        paint.setColor(isEnabled() ? COLOR_ENABLED : COLOR_DISABLED);
        canvas.drawCircle(cx, cy, radius, paint);

        paint.setColor(Color.WHITE);
        if (paused) {
            // Reset first, or each draw would add another triangle to the same path.
            path.reset();
            path.moveTo(cx - s * 0.7f, cy - s);
            path.lineTo(cx + s, cy);
            path.lineTo(cx - s * 0.7f, cy + s);
            path.close();
            canvas.drawPath(path, paint);
        } else {
            // With s 20 each bar spans 5 to 16 px from centre: 11 px wide, with a 10 px gap
            // between the bars.
            canvas.drawRect(cx - s * 0.8f, cy - s, cx - s * 0.25f, cy + s, paint);
            canvas.drawRect(cx + s * 0.25f, cy - s, cx + s * 0.8f, cy + s, paint);
        }
    }
}
