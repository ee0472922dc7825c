/*
 * Background render loop for a BoardView. While the running flag is set, it locks the surface's
 * canvas, calls the view's onDraw while holding the holder's monitor, posts the canvas and sleeps
 * 20 ms. BoardView starts it from surfaceCreated and stops it from surfaceDestroyed by clearing
 * the flag.
 */
package china.ppl;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

final class BoardDrawThread extends Thread {

    final BoardView boardView;
    /**
     * Volatile so that a flag cleared on the UI thread is seen by this loop at its next check.
     */
    private volatile boolean running = true;
    SurfaceHolder holder;
    BoardView board;
    private int delay = 20;

    public BoardDrawThread(final BoardView boardView, final BoardView view) {
        super();
        this.boardView = boardView;
        this.board = view;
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
                    board.onDraw(canvas);
                }
            } finally {
                // lockCanvas returns null when the surface cannot be locked, and only a locked
                // canvas may be unlocked and posted.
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
