package china.ppl;

final class HelpTickThread extends Thread {
    /** 游戏View */
    HelpView startView;

    int interval = 20;
    
    public HelpTickThread(HelpView helpView, HelpView view) {
	startView = view;
	
    }

    /**
     * Runs until the process ends. Each pass only sleeps interval ms.
     */
    @Override
    public final void run() {

	while (true) {
	    try {
		sleep(interval);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
    }
}
