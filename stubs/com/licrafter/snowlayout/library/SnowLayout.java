// Stand-in for the unserved SnowLayout library: a plain view that, between start() and stop(),
// draws the drawables given to setDrawables falling from the top. Written from its callers.
package com.licrafter.snowlayout.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * start() does nothing without drawables. Otherwise it makes twelve flakes that cycle through the
 * drawables, with sizes and speeds scaled by screen density. A runnable every 30 ms moves each
 * flake by its speed times the elapsed seconds and puts it back above the top once it passes the
 * bottom. stop() cancels the runnable and clears the flakes.
 */
public class SnowLayout extends View {
    private static final int FLAKE_COUNT = 12;
    private static final int FRAME_MS = 30;

    private final Random random = new Random();
    private final List<Flake> flakes = new ArrayList<>();
    private Drawable[] drawables;
    private boolean started;
    private long lastFrame;

    private static class Flake {
        Drawable drawable;
        float x;
        float y;
        int size;
        float speed;
    }

    private final Runnable fall = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            float seconds = (now - lastFrame) / 1000f;
            lastFrame = now;
            for (Flake flake : flakes) {
                flake.y += flake.speed * seconds;
                if (flake.y > getHeight()) {
                    place(flake, -flake.size);
                }
            }
            invalidate();
            postDelayed(this, FRAME_MS);
        }
    };

    public SnowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawables(Drawable[] drawables) {
        this.drawables = drawables;
    }

    public void start() {
        if (started || drawables == null || drawables.length == 0) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        flakes.clear();
        for (int i = 0; i < FLAKE_COUNT; i++) {
            Flake flake = new Flake();
            flake.drawable = drawables[i % drawables.length];
            int size = flake.drawable.getIntrinsicWidth() > 0 ? flake.drawable.getIntrinsicWidth() : (int) (24 * density);
            flake.size = (int) (size * (0.5f + random.nextFloat() * 0.5f));
            flake.speed = (60 + random.nextInt(100)) * density;
            place(flake, random.nextInt(Math.max(getHeight(), 1)) - flake.size);
            flakes.add(flake);
        }
        started = true;
        lastFrame = SystemClock.uptimeMillis();
        postDelayed(fall, FRAME_MS);
    }

    public void stop() {
        started = false;
        removeCallbacks(fall);
        flakes.clear();
        invalidate();
    }

    private void place(Flake flake, float y) {
        flake.x = random.nextInt(Math.max(getWidth() - flake.size, 1));
        flake.y = y;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Flake flake : flakes) {
            int left = (int) flake.x;
            int top = (int) flake.y;
            flake.drawable.setBounds(left, top, left + flake.size, top + flake.size);
            flake.drawable.draw(canvas);
        }
    }
}
