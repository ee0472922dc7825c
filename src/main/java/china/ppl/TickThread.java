package china.ppl;

final class TickThread extends Thread {
    /** 游戏View */
    GameView view;

    int interval = 20;

    volatile boolean running = true;

    public TickThread(GameView view, GameView view2) {
	this.view = view2;

    }

    /**
     * Runs until running is cleared. Each pass only sleeps interval ms.
     */
    @Override
    public final void run() {

	while (running) {
	    try {
		sleep(interval);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
    }
}
