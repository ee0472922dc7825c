/*
 * Checks launch. The splash view is the content view first and draws the background, the logo and
 * the loading picture. The main menu then replaces it, with the ad view added as the last child of
 * the content.
 */
package china.ppl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewGroup;

import com.tencent.mobwin.AdView;

import org.junit.Test;

public class StartTest extends GameTest {

    @Test
    public void splashThenMainMenuWithTheAd() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(activity.startView, content.getChildAt(0));
        // The splash is drawn through drawPanel onto a bitmap the size of the test surface,
        // 320x470.
        Bitmap splash = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        activity.startView.drawPanel(new Canvas(splash));
        ResourceBitmaps res = activity.resources;
        assertEquals(res.background.getPixel(0, 0), splash.getPixel(0, 0));
        assertEquals(res.gameLogo.getPixel(10, 10), splash.getPixel(160, 170));
        // Each check compares a spot on the splash with a fixed spot inside the bitmap expected to
        // be drawn there.
        assertEquals(res.effectLoading.getPixel(4, 16), splash.getPixel(104, 422));

        waitForScreen(MainMenuView.class);
        assertEquals(activity.mainMenuView, content.getChildAt(0));
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof AdView);
    }
}
