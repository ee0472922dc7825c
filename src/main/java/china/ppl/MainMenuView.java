/*
 * Draws and handles the main menu on a SurfaceView. The constructor lays out every button as a
 * fraction of the screen size. surfaceCreated starts a RenderThread2 that repaints through onDraw,
 * plus a CountdownThread. A press on play, score or about only records pendingAction and sets
 * countdown. onDraw shows that button pressed until the countdown thread reaches zero and posts
 * the handler message, which gives a short press animation before the screen switches. Other
 * buttons act at once: help, background change and quit post messages or exit directly, while the
 * sound toggle and background reset act here.
 */
package china.ppl;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public final class MainMenuView extends SurfaceView implements SurfaceHolder.Callback {
	RenderThread2 renderThread;
	PPLActivity activity;
	Paint paint;
	String pendingAction = "";
	// frames left before the pressed button's action fires
	int countdown = 0;
	private int screenWidth;
	private int screenHeight;
	private Rect titleRect;
	Rect newButton;
	Rect emptyRect;
	Rect scoreButton;
	Rect aboutButton;
	Rect musicButton;
	Rect helpButton;
	Rect changeBackgroundButton;
	Rect resetBackgroundButton;
	Rect quitButton;
	CountdownThread countdownThread;

	public MainMenuView(PPLActivity activity) {
		super(activity);
		this.activity = activity;
		screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
		int logoHeight = GameUtils.iconSize(screenWidth);

		// The logo never starts higher than its own height. On a 480×800 screen, iconSize is 75
		// and 0.12 × 800 = 96, so the title spans y 96–171.
		int logoTop = (int) (screenHeight * 0.12d);
		if (logoTop < logoHeight)
			logoTop = logoHeight;

		this.titleRect = new Rect(0, logoTop, screenWidth, logoHeight + logoTop);
		// On 480×800 these give left 76, top 288, width 326, height 92 and gap 24, so the score
		// button starts at 92 + 288 + 24 = 404 and the about button at 520.
		int menuLeft = (int) (screenWidth * 0.16d);
		int menuTop = (int) (screenHeight * 0.36d);
		int menuWidth = (int) (screenWidth * 0.68d);
		int menuHeight = (int) (screenHeight * 0.116d);
		int menuGap = (int) (screenHeight * 0.03d);

		this.newButton = new Rect(menuLeft, menuTop, menuLeft + menuWidth, menuTop + menuHeight);
		this.emptyRect = new Rect(0, 0, 0, 0);

		int scoreTop = menuHeight + menuTop + menuGap;
		this.scoreButton = new Rect(menuLeft, scoreTop, menuLeft + menuWidth, scoreTop + menuHeight);
		int aboutTop = scoreTop + menuHeight + menuGap;
		this.aboutButton = new Rect(menuLeft, aboutTop, menuLeft + menuWidth, aboutTop + menuHeight);

		int btnLeft = (int) (screenWidth * 0.05d);
		int btnWidth = (int) (screenWidth * 0.15d);
		int btnMargin = (int) (screenWidth * 0.03d);
		// The bottom buttons are squares, btnWidth on each side, sitting 5% of the height above
		// the bottom edge. On 480×800 this is 72 px at y = 800 - 40 - 72 = 688, with 14 px between
		// buttons.
		int btnTop = screenHeight - (int) (screenHeight * 0.05d) - btnWidth;

		this.musicButton = new Rect(btnLeft, btnTop, btnLeft + btnWidth, btnTop + btnWidth);
		btnLeft += btnWidth + btnMargin;

		this.helpButton = new Rect(btnLeft, btnTop, btnLeft + btnWidth, btnTop + btnWidth);
		btnLeft += btnWidth + btnMargin;

		this.changeBackgroundButton = new Rect(btnLeft, btnTop, btnLeft + btnWidth, btnTop + btnWidth);
		btnLeft += btnWidth + btnMargin;

		this.resetBackgroundButton = new Rect(btnLeft, btnTop, btnLeft + btnWidth, btnTop + btnWidth);
		// Quit is anchored to the right edge rather than following the row. On 480 px it starts at
		// 480 - 14 - 72 = 394.
		btnLeft = screenWidth - btnMargin - btnWidth;

		this.quitButton = new Rect(btnLeft, btnTop, btnLeft + btnWidth, btnTop + btnWidth);

		requestFocus();
		setFocusableInTouchMode(true);
		getHolder().addCallback(this);
	}

	/**
	 * Called from RenderThread2 with a locked canvas. Any failure, such as a bitmap not yet
	 * loaded, is logged and the rest of the frame is skipped.
	 */
	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		try {
			canvas.drawBitmap(this.activity.resources.menuBackground, null, new Rect(0, 0, screenWidth, screenHeight), null);
			// The pressed background appears only while countdown is running for this button's
			// action. The icon is then drawn over it in the same rect.
			if ((this.countdown <= 0) || ((!this.pendingAction.equals("new")))) {
				canvas.drawBitmap(this.activity.resources.backButton, null, this.newButton, null);
			} else {
				canvas.drawBitmap(this.activity.resources.backButtonDown, null, this.newButton, null);
			}
			canvas.drawBitmap(this.activity.resources.playButton, null, this.newButton, null);
			if ((this.countdown <= 0) || ((!this.pendingAction.equals("score")))) {
				canvas.drawBitmap(this.activity.resources.backButton, null, this.scoreButton, null);
			} else {
				canvas.drawBitmap(this.activity.resources.backButtonDown, null, this.scoreButton, null);
			}
			canvas.drawBitmap(this.activity.resources.scoreButton, null, this.scoreButton, null);
			if ((this.countdown <= 0) || ((!this.pendingAction.equals("about")))) {
				canvas.drawBitmap(this.activity.resources.backButton, null, this.aboutButton, null);
			} else {
				canvas.drawBitmap(this.activity.resources.backButtonDown, null, this.aboutButton, null);
			}
			canvas.drawBitmap(this.activity.resources.aboutButton, null, this.aboutButton, null);
			if (this.activity.soundEnabled)
				canvas.drawBitmap(this.activity.resources.speakerOnButton, null, this.musicButton, null);
			else
				canvas.drawBitmap(this.activity.resources.speakerOffButton, null, this.musicButton, null);
			canvas.drawBitmap(this.activity.resources.helpButton, null, this.helpButton, null);
			canvas.drawBitmap(this.activity.resources.changeBackgroundButton, null, this.changeBackgroundButton, null);
			canvas.drawBitmap(this.activity.resources.resetBackgroundButton, null, this.resetBackgroundButton, null);
			canvas.drawBitmap(this.activity.resources.exitButton, null, this.quitButton, null);
			// The logo is drawn last, so it sits on top of the menu background.
			canvas.drawBitmap(this.activity.resources.menuLogo, null, this.titleRect, null);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getAction()) {
		// Other actions are consumed but ignored.
		case MotionEvent.ACTION_DOWN:
			// While a countdown is pending, all presses are ignored, so a second tap cannot
			// replace the action that is about to fire.
			if (this.countdown > 0)
				break;
			if (this.emptyRect.contains(x, y)) {
				this.activity.handler.sendEmptyMessage(1008);
				this.activity.musicPlayer.playSelect(this.activity.soundEnabled);
			}
			// Play, score and about only arm the countdown. The actual screen change comes from
			// CountdownThread about 200 ms later.
			if (this.newButton.contains(x, y)) {
				this.pendingAction = "new";
				this.countdown = 10;
				this.activity.musicPlayer.playSelect(this.activity.soundEnabled);
			}
			if (this.scoreButton.contains(x, y)) {
				this.pendingAction = "score";
				this.countdown = 10;
				this.activity.musicPlayer.playSelect(this.activity.soundEnabled);
			}
			if (this.aboutButton.contains(x, y)) {
				this.pendingAction = "about";
				this.countdown = 10;
				this.activity.musicPlayer.playSelect(this.activity.soundEnabled);
			}
			if (this.helpButton.contains(x, y)) {
				this.activity.musicPlayer.playSelect(this.activity.soundEnabled);
				this.activity.handler.sendEmptyMessage(1004);
			}
			if (this.quitButton.contains(x, y)) {
				this.activity.musicPlayer.playSelect(this.activity.soundEnabled);
				System.exit(0);
			}
			// Toggling sound also gates every playSelect effect. Turning sound on picks a fresh
			// random track first, because the previous player was stopped and is not restarted
			// as-is.
			if (this.musicButton.contains(x, y)) {
				if (this.activity.soundEnabled) {
					this.activity.soundEnabled = false;
					this.activity.musicPlayer.stopMusic();
				} else {
					this.activity.soundEnabled = true;
					this.activity.musicPlayer.shuffleMusic();
					this.activity.musicPlayer.playMusic();
				}
			}
			if (this.changeBackgroundButton.contains(x, y)) {
				this.activity.handler.sendEmptyMessage(1009);
				this.activity.musicPlayer.playSelect(this.activity.soundEnabled);
			}
			// Storing an empty "background_pic" and then reloading clears the custom background.
			// commit() finishes before loadBackground() runs, so the reload sees the cleared
			// value.
			if (this.resetBackgroundButton.contains(x, y)) {
				this.activity.musicPlayer.playSelect(this.activity.soundEnabled);
				GameUtils.putPrefString(this.activity, "background_pic", "");
				this.activity.resources.loadBackground();
			}
		// ACTION_DOWN falls through to here; every event, handled or not, is reported as consumed.
		default:
			break;
		}
		return true;
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		// New threads are made each time the surface is created, because surfaceDestroyed stops
		// the previous pair.
		this.paint = new Paint();
		this.paint.setAntiAlias(true);

		this.countdownThread = new CountdownThread(this, this);
		this.countdownThread.start();
		
		this.renderThread = new RenderThread2(this, this);
		this.renderThread.setRunning(true);
		this.renderThread.start();
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		// Both loops are told to stop, and the call does not wait for them to finish.
		this.renderThread.setRunning(false);
		this.countdownThread.running = false;
	}
}
