/*
 * Countdown loop for GameView2. Every 20 ms it decrements the view's countdown while it is
 * positive. When the countdown reaches zero with a level selected, it sends message 1002 carrying
 * that level under "gamelevel" to the activity's handler and clears the selection. GameView2
 * starts it on surface creation and stops it by clearing running.
 */
package china.ppl;

import android.os.Bundle;
import android.os.Message;

final class TimerThread extends Thread {

    final GameView2 gameView;
    int delay = 20;
    volatile boolean running = false;
    GameView2 view;

    public TimerThread(final GameView2 gameView, final GameView2 view) {
        super();
        this.gameView = gameView;
        this.view = view;
    }

    @Override
    public final void run() {
        while (running) {

            try {
                if (view.countdown > 0) {
                    view.countdown -= 1;
                    if (view.countdown == 0) {
                        if (gameView.selectedLevel >= 0) {
                            final Message message = new Message();
                            final Bundle bundle = new Bundle();
                            bundle.putInt("gamelevel", gameView.selectedLevel);
                            message.setData(bundle);
                            message.what = 1002;
                            gameView.activity.handler.sendMessage(message);
                            // Clearing the selection stops the pressed image from being drawn and
                            // keeps the message from being sent again.
                            gameView.selectedLevel = -1;
                        }
                    }
                }

                Thread.sleep(delay);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

}
