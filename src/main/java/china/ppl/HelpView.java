/*
 * Draws the help screen on a SurfaceView: a full-screen background, one help page inside a margin
 * rectangle, and a header band showing the game logo. Its paired render thread calls onDraw about
 * every 20 ms while the surface exists, and a tick thread only sleeps until surfaceDestroyed
 * clears its flag. A touch-down sends the activity's handler the same message code that the back
 * key sends on this screen. The bitmaps come from the activity's shared resources, so the help
 * assets must be loaded before drawing, or each frame throws and only prints the exception.
 */
package china.ppl;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public final class HelpView extends SurfaceView implements
	SurfaceHolder.Callback {
 
    public Rect pageRect, currentRect;

    /** 活动 */
    PPLActivity activity;


    int alpha = 252;

    private int screenWidth;
    private int screenHeight;

    private Rect headerRect;
    
    /** Draws the view in a loop. */
    HelpRenderThread renderThread;

    /** Idle tick thread. */
    HelpTickThread tickThread;

    Paint paint;

    /**
     * 构造函数
     * 
     * */

    public HelpView(PPLActivity context) {
	super(context);
	activity = context;		
	// 设置 Display
	screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
	screenHeight = activity.getWindowManager().getDefaultDisplay()
		.getHeight();
	
	int d = GameUtils.iconSize(screenWidth);
	// The header spans the full width, and its height is the icon size computed for that width.
	headerRect = new Rect(0, 0, screenWidth, d);


	// Example on a 480x800 screen: the offset is 9, so the page fills (9,120) to (471,720). That
	// gives 2% side margins, 15% at the top and 10% at the bottom.
	int offset = (int) (0.02*screenWidth); 
	pageRect = new Rect(offset, (int) (0.15*screenHeight), screenWidth-offset, (int) (0.9*screenHeight));
	// currentRect starts as the same object as pageRect, so changing the fields of one changes the
	// other.
	currentRect = pageRect;
	
	// 设置GameView 可以接收焦点
	this.requestFocus();
	this.setFocusableInTouchMode(true);
	this.getHolder().addCallback(this);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
	super.onDraw(canvas);

	try {
	    canvas.drawBitmap(activity.resources.helpBackground, null,
		    new Rect(0, 0, screenWidth, screenHeight), null);

	    canvas.drawBitmap(activity.resources.helpPages[0], null,
		    currentRect, null);

	    // The header is drawn last, so it sits on top of the stretched background.
	    activity.resources.drawGradientFrame(canvas, headerRect,
		    activity.resources.gameLogo);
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
	tickThread = new HelpTickThread(this, this);
	tickThread.start();

	// create game loop thread
	renderThread = new HelpRenderThread(this, this);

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
