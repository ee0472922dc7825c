/*
 * Repaints MainMenuView about every 20 ms by locking the surface canvas, calling onDraw, and
 * posting the result. The thread ends once setRunning(false) is seen at the top of the next pass,
 * and the frame in progress still finishes.
 */
package china.ppl;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

final class RenderThread2 extends Thread {
	final MainMenuView owner;
	volatile boolean running = true;
	MainMenuView view;
	SurfaceHolder holder;
	private int frameDelay = 20;

	public RenderThread2(MainMenuView owner, MainMenuView view) {
		this.owner = owner;
		this.view = view;
		this.holder = view.getHolder();
	}

	public final void setRunning(boolean running) {
		this.running = running;
	}

	@Override
	public final void run() {
		while (true) {
			if (!this.running)
				break;
			Canvas canvas = null;

			try {
				canvas = this.holder.lockCanvas(null);

				synchronized (this.holder) {
					this.view.onDraw(canvas);
				}
			} finally {
				if (canvas != null) {
					this.holder.unlockCanvasAndPost(canvas);
				}
			}

			try {
				Thread.sleep(this.frameDelay);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
