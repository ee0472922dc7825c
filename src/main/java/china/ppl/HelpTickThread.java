package china.ppl;

final class HelpTickThread extends Thread {
    /** 游戏View */
    HelpView view;

    int interval = 20;

    volatile boolean running = true;
    
    public HelpTickThread(HelpView helpView, HelpView view) {
	this.view = view;
	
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
