/*
 * Level-select screen that centres a framed 3x3 grid of level buttons, drawn as locked, normal or
 * pressed, together with the logo strip and, when the activity has a main menu view, that view's
 * sound, help, background and quit buttons. Tapping an unlocked cell selects it and sets a
 * five-tick countdown. TimerThread counts that down and then asks the activity's handler to start
 * the level. surfaceCreated starts TimerThread and GameDrawThread, and surfaceDestroyed clears
 * both run flags.
 */
package china.ppl;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public final class GameView2 extends SurfaceView implements SurfaceHolder.Callback {

    PPLActivity activity;
    int alpha = 252;
    GameDrawThread drawThread;
    /**
     * Touch targets for the nine levels in row-major order. Taps are tested against these, while
     * the buttons are drawn into the smaller innerRects.
     */
    public Rect[] cellRects;
    public Rect gridRect;
    public Rect[] innerRects;
    private Rect panelRect;
    Paint paint;
    /**
     * A value of -1 means nothing is selected. A touch sets it, and TimerThread resets it to -1
     * after sending the start message.
     */
    int selectedLevel = -1;
    /**
     * Ticks left before the selected level starts. TimerThread takes one per 20 ms pass, so 5
     * ticks is about 100 ms.
     */
    int countdown = 0;
    TimerThread timerThread;
    private int width;
    private int height;
    private int unlockedCount;

    public GameView2(final PPLActivity activity) {
        super(activity);
        this.activity = activity;
        this.width = activity.getWindowManager().getDefaultDisplay().getWidth();
        this.height = activity.getWindowManager().getDefaultDisplay().getHeight();

        // Read here so layout and drawing can use it, and read again in surfaceChanged to pick up
        // newly unlocked levels.
        unlockedCount = GameUtils.getMaxLevelOpened(activity);

        layoutCells();

        this.requestFocus();
        this.setFocusableInTouchMode(true);
        this.getHolder().addCallback(this);
    }

    private void layoutCells() {
        final int iconSize = GameUtils.iconSize(width);
        this.panelRect = new Rect(0, 0, width, iconSize);

        // The frame spans the middle 80% of the width, keeps a 360:439 aspect and is centred
        // vertically; e.g. 480x800 gives left 48, innerWidth 384, innerHeight 468 and top 166.
        final int left = (int) (width * 0.1);
        final int innerWidth = (int) (width * 0.8);
        final int innerHeight = innerWidth * 439 / 360;
        final int top = (height - innerHeight) / 2;

        // A frame with no area leaves the grid and cell arrays unset.
        if (innerHeight == 0 || innerWidth == 0) {
            return;
        }

        // A 3x3 grid of cells inside a frame with a 360x439 reference size.
        gridRect = new Rect(left, top, left + innerWidth, top + innerHeight);
        cellRects = new Rect[9];
        // These are border and cell sizes scaled from the reference frame: a 30 left border, a 96
        // top border and 100x100 cells. For 384x468 they give b1=32, h1=102, b2=106 and h2=106.
        final int b1 = innerWidth * 30 / 360;
        final int h1 = innerHeight * 96 / 439;
        final int b2 = innerWidth * 100 / 360;
        final int h2 = innerHeight * 100 / 439;
        // Row-major order, index = row*3 + col.
        cellRects[0] = new Rect(left + b1, top + h1, left + b1 + b2, top + h1 + h2);
        cellRects[1] = new Rect(left + b1 + b2, top + h1, left + b1 + b2 + b2, top + h1 + h2);
        cellRects[2] = new Rect(left + b1 + b2 + b2, top + h1, left + b1 + b2 + b2 + b2, top
                + h1 + h2);
        cellRects[3] = new Rect(left + b1, top + h1 + h2, left + b1 + b2, top + h1 + h2
                + h2);
        cellRects[4] = new Rect(left + b1 + b2, top + h1 + h2, left + b1 + b2 + b2, top + h1
                + h2 + h2);
        cellRects[5] = new Rect(left + b1 + b2 + b2, top + h1 + h2, left + b1 + b2 + b2 + b2,
                top + h1 + h2 + h2);
        cellRects[6] = new Rect(left + b1, top + h1 + h2 + h2, left + b1 + b2, top + h1 + h2
                + h2 + h2);
        cellRects[7] = new Rect(left + b1 + b2, top + h1 + h2 + h2, left + b1 + b2 + b2, top
                + h1 + h2 + h2 + h2);
        cellRects[8] = new Rect(left + b1 + b2 + b2, top + h1 + h2 + h2, left + b1 + b2 + b2
                + b2, top + h1 + h2 + h2 + h2);

        // Each drawn button is inset 15% of the cell width on both sides, 10% of the height at the
        // top and 20% at the bottom. A 106x106 cell gives insets of 15, 10 and 21, so inner 0 is
        // (95,278,171,353).
        final int m1 = (int) (b2 * 0.15);
        final int m1t = (int) (h2 * 0.1);
        final int m1b = (int) (h2 * 0.2);
        innerRects = new Rect[9];
        for (int i = 0; i < 9; i++) {
            final Rect c = cellRects[i];
            innerRects[i] = new Rect(c.left + m1, c.top + m1t, c.right - m1, c.bottom - m1b);
        }
    }

    @Override
    protected final void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        try {
            canvas.drawBitmap(activity.resources.selectBackground, null, new Rect(0, 0, width,
                    height), null);

            canvas.drawBitmap(activity.resources.selectFrame, null, gridRect, null);

            for (int i = 0; i < 9; i++) {
                final Rect btn = innerRects[i];
                if (i < unlockedCount) {
                    // The pressed image shows while a selection waits for its countdown to expire.
                    if (i == selectedLevel) {
                        canvas.drawBitmap(activity.resources.selectButtonsDown[i], null, btn, null);
                    } else {
                        canvas.drawBitmap(activity.resources.selectButtons[i], null, btn, null);
                    }
                } else {
                    canvas.drawBitmap(activity.resources.selectButtonLock, null, btn, null);
                }
            }

            // Logo
            ResourceBitmaps.drawGradientFrame(canvas, panelRect, activity.resources.gameLogo);

            // Main menu buttons
            if (activity.mainMenuView != null) {
                if (activity.soundEnabled) {
                    canvas.drawBitmap(activity.resources.speakerOnButton, null,
                            activity.mainMenuView.musicButton, null);
                } else {
                    canvas.drawBitmap(activity.resources.speakerOffButton, null,
                            activity.mainMenuView.musicButton, null);
                }
                canvas.drawBitmap(activity.resources.helpButton, null, activity.mainMenuView.helpButton,
                        null);
                canvas.drawBitmap(activity.resources.changeBackgroundButton, null,
                        activity.mainMenuView.changeBackgroundButton, null);
                canvas.drawBitmap(activity.resources.resetBackgroundButton, null,
                        activity.mainMenuView.resetBackgroundButton, null);
                canvas.drawBitmap(activity.resources.exitButton, null, activity.mainMenuView.quitButton,
                        null);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final boolean onTouchEvent(final MotionEvent event) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // Only unlocked cells respond. Each hit plays the select sound and restarts the
                // countdown, so a second tap before it expires switches the selection.
                for (int i = 0; i < 9; i++) {
                    if (i < unlockedCount && cellRects[i].contains(x, y)) {
                        selectedLevel = i;
                        countdown = 5;
                        activity.musicPlayer.playSelect(activity.soundEnabled);
                    }
                }

                // Each menu button is tested separately with no else. Help, quit and
                // change-background taps are forwarded as handler messages, while sound toggling
                // and background reset happen here.
                if (activity.mainMenuView != null) {
                    if (activity.mainMenuView.helpButton.contains(x, y)) {
                        activity.handler.sendEmptyMessage(1004);
                    }
                    if (activity.mainMenuView.quitButton.contains(x, y)) {
                        activity.handler.sendEmptyMessage(1001);
                    }
                    if (activity.mainMenuView.musicButton.contains(x, y)) {
                        // Turning sound off stops the music. Turning it on shuffles the tracks and
                        // then starts playback.
                        if (activity.soundEnabled) {
                            activity.soundEnabled = false;
                            activity.musicPlayer.stopMusic();
                        } else {
                            activity.soundEnabled = true;
                            activity.musicPlayer.shuffleMusic();
                            activity.musicPlayer.playMusic();
                        }
                    }
                    if (activity.mainMenuView.changeBackgroundButton.contains(x, y)) {
                        activity.handler.sendEmptyMessage(1009);
                    }
                    if (activity.mainMenuView.resetBackgroundButton.contains(x, y)) {
                        // Overwrites the saved background_pic preference and reloads the
                        // background so the next frame reflects it.
                        GameUtils.putPrefString(activity, "background_pic", "");
                        activity.resources.loadBackground();
                    }
                }
                break;
        }

        return true;
    }

    @Override
    public final void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        // Refreshes the count so levels unlocked since construction are drawn and become tappable.
        unlockedCount = GameUtils.getMaxLevelOpened(activity);
    }

    @Override
    public final void surfaceCreated(final SurfaceHolder holder) {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setAlpha(0);

        drawThread = new GameDrawThread(this, this);
        // The timer is started before the draw thread, and both share this view's selection state.
        timerThread = new TimerThread(this, this);
        timerThread.running = true;
        timerThread.start();
        drawThread.setRunning(true);
        drawThread.start();
    }

    @Override
    public final void surfaceDestroyed(final SurfaceHolder holder) {
        // Both loops exit at their next flag check. A countdown still pending is neither sent nor
        // reset.
        drawThread.setRunning(false);
        timerThread.running = false;
    }

}
