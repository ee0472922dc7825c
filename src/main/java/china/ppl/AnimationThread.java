/*
 * Runs per-frame updates for a BubbleGameView on its own thread. While active, each pass bumps a
 * frame counter, may shift view.bgRect by one pixel, then calls view.tick() and view.updateFade()
 * and sleeps sleepMs. Clearing active parks the thread in 50 ms naps, and clearing running as well
 * lets it exit.
 */
package china.ppl;

public final class AnimationThread extends Thread {
	volatile boolean active;
	BubbleGameView view;
	int sleepMs = 5;
	volatile boolean running;
	int frame;

	public AnimationThread(BubbleGameView view) {
		this.view = view;
		this.running = true;
		this.active = true;
	}

	@Override
	public final void run() {
		while (this.running) {
			while (this.active) {
				try {
					frame += 1;
					// Number of frames between pan steps. With sleepMs 5 this is 100 / 5 = 20. Any
					// sleepMs above 20 gives a quotient under 5, so it is reset to 20.
					int i = 100 / sleepMs;
					if (i < 5)
						i = 20;
					// pan the background rect back and forth
					if ((frame % i == 0) && (view.bgRect != null)) {
						frame = 0;
						// Direction 0 moves right until the right edge reaches bgWidth, and
						// direction 1 moves left until the left edge reaches 0, so the rect
						// bounces between the two edges.
						if ((view.bgDirection == 0) && (view.bgRect.right >= view.bgWidth))
							view.bgDirection = 1;
						if ((view.bgDirection == 1) && (view.bgRect.left <= 0))
							view.bgDirection = 0;
						if (view.bgDirection == 0) {
							view.bgRect.left += 1;
							view.bgRect.right += 1;
						}
						if (view.bgDirection == 1) {
							view.bgRect.left -= 1;
							view.bgRect.right -= 1;
						}
					}
					view.tick();
					view.updateFade();
					Thread.sleep(sleepMs);
				} catch (Exception ex) {
				}
			}
			try {
				Thread.sleep(50L);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
