package china.ppl;

/**
 * Calls BubbleGameView.updateAnimations(view) every sleepMs while active is true.
 */
final class UpdateThread extends Thread {
	final BubbleGameView owner;
	volatile boolean running = true;
	BubbleGameView view;
	int sleepMs = 100;
	volatile boolean active = true;

	public UpdateThread(BubbleGameView owner,
			BubbleGameView view) {
		this.owner = owner;
		this.view = view;
	}

	@Override
	public final void run() {
		while (true) {
			
			// running is checked only after active turns false. Until then, the inner loop keeps
			// running.
			if (!running) {
				break;
			}
			
			while (this.active) {
				try {
					BubbleGameView.updateAnimations(this.view);
					Thread.sleep(this.sleepMs);
				} catch (Exception e) {
					e.printStackTrace();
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
