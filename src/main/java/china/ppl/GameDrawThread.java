/*
 * Background render loop for GameView2, the same loop BoardDrawThread runs. While running, it
 * locks the surface's canvas, calls the view's onDraw under the holder's monitor, posts the canvas
 * and sleeps 20 ms. GameView2 starts it in surfaceCreated and ends it in surfaceDestroyed by
 * clearing the volatile flag.
 */
package china.ppl;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

final class GameDrawThread extends Thread {

    final GameView2 gameView;
    private volatile boolean running = true;
    SurfaceHolder holder;
    GameView2 view;
    private int delay = 20;

    public GameDrawThread(final GameView2 gameView, final GameView2 view) {
        super();
        this.gameView = gameView;
        this.view = view;
        this.holder = view.getHolder();
    }

    public final void setRunning(final boolean running) {
        this.running = running;
    }

    @Override
    public final void run() {
        while (running) {
            Canvas canvas = null;
            try {
                canvas = holder.lockCanvas(null);
                synchronized (holder) {
                    view.onDraw(canvas);
                }
            } finally {
                // A null canvas means the lock failed, and posting one that was never locked is
                // not allowed.
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
            try {
                sleep(delay);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

}
