/*
 * Splash screen surface. drawPanel fills the screen with the splash background, draws the logo
 * full-width somewhat above centre and draws the loading image centred horizontally near the
 * bottom. The PanelDrawThread built in the constructor calls drawPanel repeatedly once the surface
 * exists and is started from surfaceCreated.
 */
package china.ppl;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public final class PanelView extends SurfaceView implements SurfaceHolder.Callback {

    PPLActivity activity;
    PanelDrawThread drawThread;
    ResourceBitmaps resources;
    private int width;
    private int height;

    public PanelView(final PPLActivity activity, final Handler handler, final ResourceBitmaps resources) {
        super(activity);
        this.activity = activity;
        this.resources = resources;
        this.width = activity.getWindowManager().getDefaultDisplay().getWidth();
        this.height = activity.getWindowManager().getDefaultDisplay().getHeight();
        this.getHolder().addCallback(this);
        this.drawThread = new PanelDrawThread(this, this.getHolder(), this, handler);
    }

    public final void drawPanel(final Canvas canvas) {
        // Logo
        final int top = (int) ((height - resources.gameLogo.getHeight()) * 0.7 / 2);
        final Rect r = new Rect(0, top, width, top + resources.gameLogo.getHeight());
        final Paint paint = new Paint();

        canvas.drawBitmap(resources.splashBackground, null, new Rect(0, 0, width, height), paint);

        canvas.drawBitmap(resources.gameLogo, null, r, paint);
        int b = width - resources.effectLoading.getWidth();
        // The loading image ends one image-height above the bottom; e.g. a height of 800 and a
        // 50-high image place it from 700 to 750.
        int h = height - 2 * resources.effectLoading.getHeight();

        final Rect r2 = new Rect(b / 2, h, resources.effectLoading.getWidth() + b / 2, resources.effectLoading.getHeight() + h);
        canvas.drawBitmap(resources.effectLoading, null, r2, paint);
    }

    @Override
    public final void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {

    }

    @Override
    public final void surfaceCreated(final SurfaceHolder holder) {
        drawThread.running = true;
        // A Thread may be started only once, so start is skipped while the thread is still alive.
        if (!drawThread.isAlive()) {
            drawThread.start();
        }
    }

    @Override
    public final void surfaceDestroyed(final SurfaceHolder holder) {

    }
}
