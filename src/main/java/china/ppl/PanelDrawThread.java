/*
 * Splash render loop that draws PanelView's panel every 20 ms. On its 30th pass it sends message
 * 1001 to the given handler and stops without drawing that frame. PanelView sets running and
 * starts the thread when its surface is created.
 */
package china.ppl;

import android.graphics.Canvas;
import android.os.Handler;
import android.view.SurfaceHolder;

public final class PanelDrawThread extends Thread {

    final PanelView view;
    Handler handler;
    int delay = 20;
    boolean running = false;
    int frameCount = 0;
    PanelView panelView;
    SurfaceHolder holder;

    public PanelDrawThread(final PanelView splashView, final SurfaceHolder holder,
            final PanelView panelView, final Handler handler) {
        this.view = splashView;
        this.holder = holder;
        this.panelView = panelView;
        this.handler = handler;
    }

    @Override
    public final void run() {
        while (running) {

            frameCount += 1;

            // With delay 20 this compares against 30, so 29 frames are drawn over about 600 ms.
            // The count is never reset.
            if (frameCount == 600 / delay) {
                // Enough frames shown: notify the handler and stop
                handler.sendEmptyMessage(1001);
                running = false;
                break;
            }

            Canvas canvas = null;
            try {
                canvas = holder.lockCanvas(null);
                synchronized (holder) {
                    panelView.drawPanel(canvas);
                }
            } catch (final Exception e) {
                e.printStackTrace();
            } finally {
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
            try {
                sleep(delay);
            } catch (final Exception e) {
                e.printStackTrace();
            }

        }
    }

}
