package china.ppl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs PPLActivity as Android would: the players get their media, each screen that becomes the
 * content gets its surface (the one before loses it), and the main looper delivers the messages.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GameTest {
    ActivityController<PPLActivity> controller;
    PPLActivity activity;
    private View shown;

    @Before
    public void launch() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        controller = Robolectric.buildActivity(PPLActivity.class).setup();
        activity = controller.get();
        shown = activity.startView;
        activity.startView.surfaceCreated(activity.startView.getHolder());
    }

    @After
    public void finish() {
        if (!activity.isDestroyed())
            controller.pause().stop().destroy();
        settle();
    }

    /** Delivers the pending messages and hands the surface to the screen now shown. */
    void settle() {
        ShadowLooper.idleMainLooper();
        View current = activity.isDestroyed() ? null : activity.currentView;
        if (current == shown)
            return;
        if (shown instanceof SurfaceHolder.Callback)
            ((SurfaceHolder.Callback) shown).surfaceDestroyed(((SurfaceView) shown).getHolder());
        if (current instanceof SurfaceHolder.Callback) {
            SurfaceHolder holder = ((SurfaceView) current).getHolder();
            ((SurfaceHolder.Callback) current).surfaceCreated(holder);
            ((SurfaceHolder.Callback) current).surfaceChanged(holder, 0, 320, 470);
        }
        shown = current;
    }

    /** Waits up to ten seconds for the condition while the screens' threads run. */
    void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            settle();
        }
        assertTrue(condition.getAsBoolean());
    }

    <T extends View> T waitForScreen(Class<T> type) {
        waitFor(() -> type.isInstance(activity.currentView));
        return type.cast(activity.currentView);
    }

    void touch(View view, int action, int x, int y) {
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        settle();
    }

    void tap(View view, Rect r) {
        touch(view, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
    }

    void back() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
    }

    /** Level select from the main menu, then the level's cell: the board as the player gets it. */
    BubbleGameView play(int level) {
        tap(waitForScreen(MainMenuView.class), activity.mainMenuView.newButton);
        GameView2 select = waitForScreen(GameView2.class);
        tap(select, select.cellRects[level]);
        return waitForScreen(BubbleGameView.class);
    }

    /** What a screen shows, drawn as its thread draws it on a real surface. */
    Bitmap drawn(View view) {
        Bitmap b = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        if (view instanceof BubbleGameView)
            ((BubbleGameView) view).render(c);
        else
            view.draw(c);
        return b;
    }

    int pixel(View view, int x, int y) {
        return drawn(view).getPixel(x, y);
    }

    /** Whether the sound manager's effect pool has played the raw sound. */
    boolean played(int rawId) {
        try {
            Field pool = SoundManager.class.getDeclaredField("soundPool");
            pool.setAccessible(true);
            return shadowOf((SoundPool) pool.get(activity.musicPlayer)).wasResourcePlayed(rawId);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Gives the digit strip one plain colour a digit, so that digit() reads what is drawn. */
    void codeDigits() {
        Bitmap strip = Bitmap.createBitmap(480, 48, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(strip);
        Paint paint = new Paint();
        for (int i = 0; i < 10; i++) {
            paint.setColor(Color.rgb(200, 20 * i, 0));
            canvas.drawRect(48 * i, 0, 48 * i + 48, 48, paint);
        }
        activity.resources.effectNumber = strip;
    }

    static int digit(Bitmap shown, int x, int y) {
        int c = shown.getPixel(x, y);
        return Color.red(c) == 200 ? Color.green(c) / 20 : -1;
    }
}
