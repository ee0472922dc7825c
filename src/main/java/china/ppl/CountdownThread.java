/*
 * Counts MainMenuView.countdown down by one every delay ms. On the step that reaches zero, it
 * posts the handler message that matches owner.pendingAction. A press sets countdown to 10, so the
 * chosen action fires about 10 × 20 = 200 ms after the touch.
 */
package china.ppl;

final class CountdownThread extends Thread {
	final MainMenuView owner;
	volatile boolean running;
	MainMenuView view;
	int delay = 20;

	public CountdownThread(MainMenuView owner,
						   MainMenuView view) {
		this.owner = owner;
		this.view = view;
		this.running = true;
	}

	@Override
	public final void run() {
		while (this.running) {
			try {
				if (this.view.countdown > 0) {
					view.countdown -= 1;
					if (this.view.countdown == 0) {
						// run the action of the pressed menu button
						if (this.owner.pendingAction.equals("new"))
							this.owner.activity.handler.sendEmptyMessage(1008);
						if (this.owner.pendingAction.equals("score"))
							this.owner.activity.handler.sendEmptyMessage(1006);
						if (this.owner.pendingAction.equals("about"))
							this.owner.activity.handler.sendEmptyMessage(1005);
						// An action that matches none of the three names posts nothing and is
						// simply cleared here.
						this.owner.pendingAction = "";
					}
				}
				Thread.sleep(this.delay);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
