/*
 * Score-board screen that draws nine level rows, each with a button, a five-digit score and up to
 * three stars, scaled from a 480x800 reference layout, with a framed logo strip on top.
 * surfaceCreated loads the saved scores and the unlocked-level count before it starts a
 * BoardDrawThread that repaints every 20 ms. surfaceDestroyed stops that loop. Any touch-down
 * sends message 1001 to the activity's handler.
 */
package china.ppl;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public final class BoardView extends SurfaceView implements SurfaceHolder.Callback {

    PPLActivity activity;
    int alpha = 252;
    BoardDrawThread drawThread;
    IdleThread idleThread;
    private int width;
    private int height;
    Paint paint;
    int[] scores;
    /**
     * Levels at index below this count are drawn as unlocked, and the rest show the lock bitmap.
     */
    int unlockedCount;
    /**
     * Full-width strip at the top, as tall as GameUtils.iconSize(width), in which the logo is
     * framed.
     */
    private Rect bounds;

    public BoardView(PPLActivity activity) {
        super(activity);
        this.activity = activity;
        this.width = activity.getWindowManager().getDefaultDisplay().getWidth();
        this.height = activity.getWindowManager().getDefaultDisplay().getHeight();

        final int iconSize = GameUtils.iconSize(width);
        this.bounds = new Rect(0, 0, width, iconSize);

        this.requestFocus();
        this.setFocusableInTouchMode(true);
        this.getHolder().addCallback(this);
    }

    /**
     * Scales each edge by its axis factor and truncates; e.g. Rect(78,180,128,230) with w=1.5 and
     * h=1.2 becomes Rect(117,216,192,276).
     */
    private static Rect scaleRect(final Rect original, final double scaleX, final double scaleY) {
        return new Rect((int) (original.left * scaleX), (int) (original.top * scaleY),
                (int) (original.right * scaleX), (int) (original.bottom * scaleY));
    }

    private void drawDigit(final Rect bounds, final Canvas canvas, final int digit) {
        if (digit >= 0 && digit <= 9) {
            // The number bitmap is read as a row of 48x48 glyphs, so digit d takes source columns
            // 48d to 48(d+1); e.g. 7 uses 336 to 384. Values outside 0 to 9 draw nothing.
            final Rect src = new Rect((digit) * 48, 0, (digit + 1) * 48, 48);
            canvas.drawBitmap(activity.resources.effectNumber, src, bounds, null);
        }
    }

    @Override
    protected final void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        try {
            final Rect r = new Rect(0, 0, width, height);
            final Paint plainPaint = new Paint();

            canvas.drawBitmap(activity.resources.backgroundScore, null, r, plainPaint);

            // Scale factors from the 480x800 reference layout
            final float w = width / 480.0f;
            // For example, a 720x1280 display gives w=1.5 and h=1.6.
            final float h = height / 800.0f;

            // Each button is 50x50.
            int top = 180;
            // Rows start at reference y=180 and are 50 apart, so the last row spans 580 to 630
            // before scaling.
            for (int i = 0; i < 9; i++) {
                // buttons
                final Rect btn = scaleRect(new Rect(78, top, 78 + 50, top + 50), w, h);
                // digits
                final Rect d1 = scaleRect(new Rect(148, top + 10, 148 + 30, top + 10 + 30), w, h);
                final Rect d2 = scaleRect(new Rect(178, top + 10, 178 + 30, top + 10 + 30), w, h);
                final Rect d3 = scaleRect(new Rect(208, top + 10, 208 + 30, top + 10 + 30), w, h);
                final Rect d4 = scaleRect(new Rect(238, top + 10, 238 + 30, top + 10 + 30), w, h);
                final Rect d5 = scaleRect(new Rect(268, top + 10, 268 + 30, top + 10 + 30), w, h);
                // stars
                final Rect s1 = scaleRect(new Rect(318, top + 10, 318 + 30, top + 10 + 30), w, h);
                final Rect s2 = scaleRect(new Rect(348, top + 10, 348 + 30, top + 10 + 30), w, h);
                final Rect s3 = scaleRect(new Rect(378, top + 10, 378 + 30, top + 10 + 30), w, h);

                // Advanced only after this row's rects are built, so the next iteration lays out
                // the row below.
                top += 50;

                if (i < unlockedCount) {

                    canvas.drawBitmap(activity.resources.selectButtons[i], null, btn, plainPaint);

                    final int score = scores[i];
                    // A zero score leaves the slots blank. Otherwise all five slots are filled
                    // with leading zeros, e.g. 4271 draws 0,4,2,7,1, and each slot keeps one
                    // decimal place, so digits above the fifth are not shown.
                    if (score > 0) {
                        drawDigit(d1, canvas, (score / 10000) % 10);
                        drawDigit(d2, canvas, (score / 1000) % 10);
                        drawDigit(d3, canvas, (score / 100) % 10);
                        drawDigit(d4, canvas, (score / 10) % 10);
                        drawDigit(d5, canvas, score % 10);
                    }
                    // The thresholds stack, so 4271 earns one star, 5000 earns two and 8000 or
                    // more earns three.
                    if (score >= 3000) {
                        canvas.drawBitmap(activity.resources.effectStar, null, s1, plainPaint);
                    }
                    if (score >= 5000) {
                        canvas.drawBitmap(activity.resources.effectStar, null, s2, plainPaint);
                    }
                    if (score >= 8000) {
                        canvas.drawBitmap(activity.resources.effectStar, null, s3, plainPaint);
                    }

                } else {

                    canvas.drawBitmap(activity.resources.selectButtonLock, null, btn, plainPaint);

                }
            }

            // Logo
            ResourceBitmaps.drawGradientFrame(canvas, bounds, activity.resources.gameLogo);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final boolean onTouchEvent(final MotionEvent event) {
        // Only ACTION_DOWN acts. Returning true consumes every event, so the rest of the gesture
        // keeps arriving here.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                activity.handler.sendEmptyMessage(1001);
                break;
        }
        return true;
    }

    @Override
    public final void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {

    }

    @Override
    public final void surfaceCreated(final SurfaceHolder holder) {
        // Scores are reloaded each time the surface is created, so the board shows the current
        // saved progress.
        scores = new int[9];
        for (int i = 0; i < scores.length; i++) {
            scores[i] = GameUtils.getScore(activity, i);
        }

        unlockedCount = GameUtils.getMaxLevelOpened(activity);

        paint = new Paint();
        paint.setAntiAlias(true);

        idleThread = new IdleThread(this, this);
        idleThread.start();

        // Started only after scores and unlockedCount are set, because onDraw reads both.
        drawThread = new BoardDrawThread(this, this);
        drawThread.setRunning(true);
        drawThread.start();
    }

    @Override
    public final void surfaceDestroyed(final SurfaceHolder holder) {
        // Only the flag is cleared and the thread is not joined, so a frame already in progress
        // finishes first.
        drawThread.setRunning(false);
    }

}
