package china.ppl;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * Redraws the view every 20 ms plus drawing time, for as long as running is true.
 */
final class RenderThread extends Thread {
	/** 游戏View */
	GameView gameView;

	SurfaceHolder holder;
	private volatile boolean running = true;
	private int frameDelay = 20;

	/**
	 * Only the second argument is kept.
	 */
	public RenderThread(GameView owner, GameView view) {
		gameView = view;
		holder = gameView.getHolder();
	}

	public final void setRunning(boolean run) {
		running = run;
	}

	@Override
	public final void run() {
		Canvas canvas;
		while (running) {
			canvas = null;
			try {
				canvas = this.holder.lockCanvas(null);
				// Locking on the holder keeps drawing from overlapping other code that
				// synchronises on it.
				synchronized (this.holder) {
					gameView.onDraw(canvas);
				}
			} finally {
				// do this in a finally so that if an exception is thrown
				// during the above, we don't leave the Surface in an
				// inconsistent state
				if (canvas != null) {
					this.holder.unlockCanvasAndPost(canvas);
				}
			}

			try {
				sleep(frameDelay);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
