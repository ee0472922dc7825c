/*
 * Shows one full-screen image on a SurfaceView and passes every touch-down to the activity's
 * handler. When the surface is created, a render thread starts and keeps calling onDraw on a
 * locked canvas. A tick thread that only sleeps starts alongside it. surfaceDestroyed clears both
 * loop flags, so each thread ends after its current pass. The image is read from the activity's
 * shared resources on every frame.
 */
package china.ppl;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public final class GameView extends SurfaceView implements SurfaceHolder.Callback {
    /** 活动 */
    PPLActivity activity;


    int alpha = 252;

    private int screenWidth;
    private int screenHeight;


    /** Draws the view in a loop. */
    RenderThread renderThread;

    /** Idle tick thread. */
    TickThread tickThread;

    Paint paint;

    /**
     * 构造函数
     *
     */
    public GameView(PPLActivity context) {
	super(context);
	activity = context;
	// 设置 Display
	screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
	screenHeight = activity.getWindowManager().getDefaultDisplay()
		.getHeight();

	// 设置GameView 可以接收焦点
	this.requestFocus();
	this.setFocusableInTouchMode(true);
	this.getHolder().addCallback(this);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
	super.onDraw(canvas);

	// If lockCanvas returned null, the draw call throws here and the exception is only printed, so
	// the render loop goes on to its next frame.
	try {
	    canvas.drawBitmap(activity.resources.aboutBackground, null, new Rect(0, 0, screenWidth, screenHeight), null);	    

	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
	switch (ev.getAction()) {
	    case MotionEvent.ACTION_DOWN:
		activity.handler.sendEmptyMessage(1001);		
		break;
	    case MotionEvent.ACTION_MOVE:
		break;
	    case MotionEvent.ACTION_UP:
		break;
	}
	// Returning true for every action keeps this view receiving the rest of the gesture, even
	// though only the down event does anything.
	return true;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width,
	    int height) {
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {

	paint = new Paint();
	paint.setAntiAlias(true);
	paint.setAlpha(0);

	// create Tick thread
	tickThread = new TickThread(this, this);
	tickThread.start();

	// create game loop thread
	renderThread = new RenderThread(this, this);

	// we can start right away
	renderThread.setRunning(true);
	renderThread.start();
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
	renderThread.setRunning(false);
	tickThread.running = false;
    }
}
