/*
 * Loads and holds the game's bitmaps, including a shared background that the user can replace with
 * an image file. The constructor loads the default background, the chosen background, the effect
 * images, the level buttons in their up state and the logo. Each load method for a screen decodes
 * its images only the first time, guarded by its own flag. All of them except the about loader
 * also re-point that screen's background field at the current shared bitmap. loadBackground swaps
 * the shared bitmap and re-points the menu, help, game and select backgrounds. drawGradientFrame
 * is a stateless helper that draws a shaded rectangle with an image inset.
 */
package china.ppl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.widget.Toast;

public final class ResourceBitmaps {

	/**
	 * Used for every resource decode, and for the preference read and the toast in loadBackground.
	 */
	private Context context;

	public Bitmap gameLogo;

	public Bitmap aboutBackground;

	public Bitmap menuBackground;
	public Bitmap menuLogo;
	public Bitmap helpBackground;
	public Bitmap selectBackground;
	public Bitmap backgroundScore;
	public Bitmap gameBackground;
	
	public Bitmap changeBackgroundButton;
	public Bitmap resetBackgroundButton;	
	public Bitmap speakerOnButton;
	public Bitmap speakerOffButton;
	public Bitmap effectStar;
	public Bitmap effectNumber;
	public Bitmap effectGood;
	public Bitmap effectLevelUp;
	public Bitmap effectFullFail;
	public Bitmap effectWaterOver;
	public Bitmap effectFighting;
	public Bitmap effectAddSign;
	public Bitmap effectTextFrame;
	public Bitmap effectNewRecord;
	public Bitmap effectWordChengji;
	public Bitmap effectWordLeiji;
	public Bitmap effectWordZuigao;
	public Bitmap effectLoading;

	public Bitmap splashLogo;

	/**
	 * The current shared background: either the decoded user image or the same object as
	 * defaultBackground.
	 */
	public Bitmap background;

	public Bitmap sideBox1;
	public Bitmap sideBox2;
	public Bitmap sideBox3;
	public Bitmap[] bubbleBitmaps;
	public Bitmap[] pieceBitmaps;

	public Bitmap selectFrame;
	public Bitmap selectButtonLock;
	public Bitmap[] selectButtons;
	public Bitmap[] selectButtonsDown;

	/**
	 * Kept apart so that loadBackground can tell it from a user image by identity and never
	 * recycles it.
	 */
	private Bitmap defaultBackground;

	public Bitmap splashBackground;

	public Bitmap playButton;
	public Bitmap continueButton;
	public Bitmap scoreButton;
	public Bitmap helpButton;
	public Bitmap aboutButton;
	public Bitmap exitButton;
	public Bitmap backButton;
	public Bitmap backButtonDown;

	public Bitmap[] helpPages;

	/**
	 * The path last read from the "background_pic" preference. When it is empty, decoding is
	 * skipped and the default is used.
	 */
	String backgroundPath = "";

	public ResourceBitmaps(Context context) {
		this.context = context;

		// Loaded before loadBackground runs, because that method falls back to this bitmap.
		defaultBackground = GameUtils.loadBitmap(context,
				R.drawable.background);

		loadBackground();

		effectStar = GameUtils.loadBitmap(this.context,
				R.drawable.effect_button_star);
		
		effectNumber = GameUtils
				.loadBitmap(this.context, R.drawable.effect_number);
		effectGood = GameUtils.loadBitmap(this.context, R.drawable.effect_good);
		effectLevelUp = GameUtils.loadBitmap(this.context,
				R.drawable.effect_level_up);
		effectFullFail = GameUtils.loadBitmap(this.context,
				R.drawable.effect_full_fail);
		effectWaterOver = GameUtils.loadBitmap(this.context,
				R.drawable.effect_water_over);
		effectFighting = GameUtils.loadBitmap(this.context,
				R.drawable.effect_fighting);
		effectAddSign = GameUtils.loadBitmap(this.context,
				R.drawable.effect_add_sign);
		effectTextFrame = GameUtils.loadBitmap(this.context,
				R.drawable.effect_text_frame);
		effectNewRecord = GameUtils.loadBitmap(this.context,
				R.drawable.effect_new_record);
		effectWordChengji = GameUtils.loadBitmap(this.context,
				R.drawable.effect_word_chengji);
		effectWordLeiji = GameUtils.loadBitmap(this.context,
				R.drawable.effect_word_leiji);
		effectWordZuigao = GameUtils.loadBitmap(this.context,
				R.drawable.effect_word_zuigao);
		effectLoading = GameUtils.loadBitmap(this.context,
				R.drawable.effect_loading);
		backgroundScore = GameUtils.loadBitmap(this.context,
				R.drawable.background_score);

		// Both arrays have nine slots. Only the up states are filled here. loadSelectAssets fills
		// the pressed states and relies on this allocation having happened.
		selectButtons = new Bitmap[9];
		selectButtonsDown = new Bitmap[9];
		selectButtons[0] = GameUtils.loadBitmap(this.context,
				R.drawable.select_button1);
		selectButtons[1] = GameUtils.loadBitmap(this.context,
				R.drawable.select_button2);
		selectButtons[2] = GameUtils.loadBitmap(this.context,
				R.drawable.select_button3);
		selectButtons[3] = GameUtils.loadBitmap(this.context,
				R.drawable.select_button4);
		selectButtons[4] = GameUtils.loadBitmap(this.context,
				R.drawable.select_button5);
		selectButtons[5] = GameUtils.loadBitmap(this.context,
				R.drawable.select_button6);
		selectButtons[6] = GameUtils.loadBitmap(this.context,
				R.drawable.select_button7);
		selectButtons[7] = GameUtils.loadBitmap(this.context,
				R.drawable.select_button8);
		selectButtons[8] = GameUtils.loadBitmap(this.context,
				R.drawable.select_button9);
		selectButtonLock = GameUtils.loadBitmap(this.context,
				R.drawable.select_button_lock);

		gameLogo = GameUtils.loadBitmap(context, R.drawable.game_logo);
	}

	/**
	 * Fills frameRect with a vertical gradient from its top to its bottom through three evenly
	 * spaced colours at alpha 220. It then draws the image at full opacity into the rect that
	 * GameUtils.shrinkRect returns for factor 0.8. A new Paint and shader are built on each call,
	 * so nothing carries over between calls. Because the gradient spans exactly the filled
	 * rectangle, the REPEAT mode has no visible effect.
	 */
	public static void drawGradientFrame(Canvas canvas, Rect frameRect,
			Bitmap image) {
		Paint paint = new Paint();
		int[] gradients = new int[] { Color.rgb(200, 200, 0),
				Color.rgb(200, 200, 200), Color.rgb(0, 100, 0), };

		Shader shader = new LinearGradient(frameRect.centerX(), frameRect.top,
				frameRect.centerX(), frameRect.bottom, gradients, null,
				Shader.TileMode.REPEAT);
		paint.setShader(shader);
		paint.setAlpha(220);

		canvas.drawRect(frameRect, paint);

		Rect innerRect = GameUtils.shrinkRect(frameRect, 0.8f);

		// Alpha is restored so the image is not drawn at the frame's 220.
		paint.setAlpha(255);
		canvas.drawBitmap(image, null, innerRect, paint);
	}

	/**
	 * One flag for each lazy loader. Once a flag is set, its loader skips its decodes for the life
	 * of this object.
	 */
	boolean splashLoaded = false;
	boolean menuLoaded = false;
	boolean helpLoaded = false;
	boolean aboutLoaded = false;
	boolean extraLoaded = false;
	boolean sideLoaded = false;
	boolean selectLoaded = false;

	public final void loadSelectAssets() {
		// Assigned on every call, outside the flag check, so a background changed since the first
		// call is picked up.
		selectBackground = background;

		if (!selectLoaded) {
			selectLoaded = true;
			selectFrame = GameUtils.loadBitmap(context,
					R.drawable.select_frame);
			selectButtonsDown[0] = GameUtils.loadBitmap(context,
					R.drawable.select_button1_down);
			selectButtonsDown[1] = GameUtils.loadBitmap(context,
					R.drawable.select_button2_down);
			selectButtonsDown[2] = GameUtils.loadBitmap(context,
					R.drawable.select_button3_down);
			selectButtonsDown[3] = GameUtils.loadBitmap(context,
					R.drawable.select_button4_down);
			selectButtonsDown[4] = GameUtils.loadBitmap(context,
					R.drawable.select_button5_down);
			selectButtonsDown[5] = GameUtils.loadBitmap(context,
					R.drawable.select_button6_down);
			selectButtonsDown[6] = GameUtils.loadBitmap(context,
					R.drawable.select_button7_down);
			selectButtonsDown[7] = GameUtils.loadBitmap(context,
					R.drawable.select_button8_down);
			selectButtonsDown[8] = GameUtils.loadBitmap(context,
					R.drawable.select_button9_down);
		}
	}

	public final void loadGameAssets() {
		gameBackground = background;

		if (!sideLoaded) {
			sideLoaded = true;
			// The three side boxes are separate bitmaps decoded from the same drawable.
			sideBox1 = GameUtils
					.loadBitmap(context, R.drawable.game_side_box);
			sideBox2 = GameUtils
					.loadBitmap(context, R.drawable.game_side_box);
			sideBox3 = GameUtils
					.loadBitmap(context, R.drawable.game_side_box);
			// The bubble and piece arrays each hold seven images, at indexes 0 to 6.
			bubbleBitmaps = new Bitmap[7];
			bubbleBitmaps[0] = GameUtils.loadBitmap(context,
					R.drawable.game_paopao0);
			bubbleBitmaps[1] = GameUtils.loadBitmap(context,
					R.drawable.game_paopao1);
			bubbleBitmaps[2] = GameUtils.loadBitmap(context,
					R.drawable.game_paopao2);
			bubbleBitmaps[3] = GameUtils.loadBitmap(context,
					R.drawable.game_paopao3);
			bubbleBitmaps[4] = GameUtils.loadBitmap(context,
					R.drawable.game_paopao4);
			bubbleBitmaps[5] = GameUtils.loadBitmap(context,
					R.drawable.game_paopao5);
			bubbleBitmaps[6] = GameUtils.loadBitmap(context,
					R.drawable.game_paopao6);

			pieceBitmaps = new Bitmap[7];
			pieceBitmaps[0] = GameUtils.loadBitmap(context, R.drawable.game_p00);
			pieceBitmaps[1] = GameUtils.loadBitmap(context, R.drawable.game_p01);
			pieceBitmaps[2] = GameUtils.loadBitmap(context, R.drawable.game_p02);
			pieceBitmaps[3] = GameUtils.loadBitmap(context, R.drawable.game_p03);
			pieceBitmaps[4] = GameUtils.loadBitmap(context, R.drawable.game_p04);
			pieceBitmaps[5] = GameUtils.loadBitmap(context, R.drawable.game_p05);
			pieceBitmaps[6] = GameUtils.loadBitmap(context, R.drawable.game_p06);
		}
	}

	public final void loadMenuAssets() {

		menuBackground = background;

		if (!menuLoaded) {
			menuLoaded = true;
			// The menu logo is the same object as gameLogo, not a second decode.
			menuLogo = gameLogo;

			playButton = GameUtils
					.loadBitmap(context, R.drawable.main_button_play);
			continueButton = GameUtils.loadBitmap(context,
					R.drawable.main_button_goon);
			scoreButton = GameUtils.loadBitmap(context,
					R.drawable.main_button_score);
			helpButton = GameUtils
					.loadBitmap(context, R.drawable.main_button_help);
			aboutButton = GameUtils.loadBitmap(context,
					R.drawable.main_button_about);
			speakerOnButton = GameUtils.loadBitmap(context,
					R.drawable.main_button_speaker_enabled);
			speakerOffButton = GameUtils.loadBitmap(context,
					R.drawable.main_button_speaker_disabled);
			changeBackgroundButton = GameUtils.loadBitmap(context,
					R.drawable.main_button_change_background);
			resetBackgroundButton = GameUtils.loadBitmap(context,
					R.drawable.main_button_reset_background);
			exitButton = GameUtils
					.loadBitmap(context, R.drawable.main_button_exit);
			backButton = GameUtils.loadBitmap(context,
					R.drawable.main_button_back);
			backButtonDown = GameUtils.loadBitmap(context,
					R.drawable.main_button_back_down);
		}

	}

	public final void loadHelpAssets() {

		helpBackground = background;

		if (!helpLoaded) {
			helpLoaded = true;
			// Only one page is loaded, and HelpView draws index 0.
			helpPages = new Bitmap[1];

			helpPages[0] = GameUtils.loadBitmap(context, R.drawable.help_page);
		}
	}

	public final void loadAboutAssets() {
		// Unlike the other loaders, this one uses its own drawable and does not follow the shared
		// background.
		if (!aboutLoaded) {
			aboutLoaded = true;
			aboutBackground = GameUtils.loadBitmap(context,
					R.drawable.about_background);
		}
	}

	public final void loadSplashAssets() {
		// loadBackground does not reassign splashBackground, so it follows a new background only
		// when this method runs again.
		splashBackground = background;

		if (!splashLoaded) {
			splashLoaded = true;

			splashLogo = GameUtils.loadBitmap(context, R.drawable.splash_logo);
		}

	}

	public final void loadBackground() {

		backgroundPath = GameUtils.getPrefString(context, "background_pic");
		// The previous user image is recycled to free its memory before the next decode. The
		// default is skipped because it stays in use as the fallback.
		if (background != null && background != defaultBackground) {
			background.recycle();
		}
		// Requests a collection so the recycled image's memory can be reclaimed before a possibly
		// large decode.
		System.gc();
		if (!(backgroundPath.equals(""))) {
			try {
				// decodeFile returns null for a file it cannot read or decode. An image too large
				// for memory raises OutOfMemoryError instead, which shows a toast and selects the
				// default.
				background = BitmapFactory.decodeFile(backgroundPath);
			} catch (OutOfMemoryError oome) {
				Toast.makeText(context, "背景图片太大", Toast.LENGTH_LONG).show();
				background = defaultBackground;
			}
		}

		// Covers a null decode and an empty path, so background ends as the default whenever no
		// user image was decoded.
		if ((background == null) || backgroundPath.equals("")) {
			background = defaultBackground;
		}

		// Re-points the four screen backgrounds at the new bitmap, so the screens drawn next use
		// it without reloading.
		menuBackground = background;
		helpBackground = background;
		gameBackground = background;
		selectBackground = background;
	}
}
