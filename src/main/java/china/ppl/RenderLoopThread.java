/*
 * Repeatedly locks the holder's canvas, lets BubbleGameView.render draw into it, posts it, and
 * sleeps frameDelay (about 60 frames a second at 16 ms). Clearing drawing pauses rendering in 50
 * ms naps without ending the thread. Clearing running as well lets it exit once drawing is false.
 */
package china.ppl;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

public final class RenderLoopThread extends Thread {
	boolean drawing;
	SurfaceHolder holder;
	int frameDelay = 16;
	volatile boolean running;
	BubbleGameView view;

	public RenderLoopThread(SurfaceHolder holder,
			BubbleGameView view) {
		this.holder = holder;
		this.view = view;
		this.running = true;
		this.drawing = true;
	}

	@Override
	public final void run() {
		while (this.running) {
			while (this.drawing) {
				Canvas canvas = null;

				try {
					canvas = this.holder.lockCanvas(null);
					synchronized (this.holder) {
						this.view.render(canvas);
					}
				} catch (Exception exc) {
					// drop this frame and keep rendering
				} finally {
					// The canvas is posted only if the lock succeeded, even when render threw.
					if (canvas != null) {
						this.holder.unlockCanvasAndPost(canvas);
					}
				}

				try {
					Thread.sleep(this.frameDelay);
				} catch (Exception exc) {
					exc.printStackTrace();
				}
			}

			try {
				Thread.sleep(50L);
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
	}
}
