/*
 * Checks the background-picture feature from start to finish. A tap on the change button starts a
 * pick request. The test answers it by writing an image into the media store and returning that
 * image's Uri as the result, then samples one pixel on each screen. screens() runs once before any
 * pick to record the default look. The red picture must show on every screen and be kept under the
 * background_pic preference, and either reset button must undo it.
 */
package china.ppl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class BackgroundTest extends GameTest {

    /** The change button opens the picker, which answers with the image that it was given. */
    private void pick(View screen, byte[] image) throws Exception {
        // The tap has to come first, because getNextStartedActivityForResult only returns a
        // request that the activity has already started.
        tap(screen, activity.mainMenuView.changeBackgroundButton);
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(1009, picker.requestCode);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picker.intent.getData());
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.png");
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        ContentResolver media = activity.getContentResolver();
        // The bytes written to this Uri are what the activity reads back when it opens the Uri
        // from the result.
        Uri picked = media.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        try (OutputStream out = media.openOutputStream(picked)) {
            out.write(image);
        }
        // receiveResult finds the pending request through the started intent, so the activity gets
        // request code 1009, RESULT_OK and the picked Uri.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /**
     * PNG is lossless, so a decoded pixel of this 8x8 bitmap reads back exactly as Color.RED.
     */
    private static byte[] redPicture() {
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** What the menu, help, level select and a game show at a spot their background shows. */
    private int[] screens() {
        MainMenuView menu = waitForScreen(MainMenuView.class);
        int[] seen = new int[4];
        // (0, 469) is the bottom-left pixel of the 320x470 drawing that pixel() makes, and the
        // background fills that spot.
        seen[0] = pixel(menu, 0, 469);
        tap(menu, menu.helpButton);
        seen[1] = pixel(waitForScreen(HelpView.class), 0, 469);
        // Back from help returns to the menu, which is where play(0) starts.
        back();
        BubbleGameView game = play(0);
        // play(0) went through level select, so that view is still set up and can be sampled while
        // the game is showing.
        seen[2] = pixel(activity.levelSelectView, 0, 469);
        // The game is sampled just inside the bottom of its play area, not at the screen edge.
        seen[3] = pixel(game, game.playRect.centerX(), game.playRect.bottom - 1);
        // Two backs go from the game to level select and then to the menu, which leaves the menu
        // shown for the next step.
        back();
        back();
        return seen;
    }

    @Test
    public void pickedPictureIsSavedAndDrawnOnEveryScreen() throws Exception {
        // The default pixels are taken before any picture has been picked.
        int[] plain = screens();
        pick(waitForScreen(MainMenuView.class), redPicture());
        assertTrue(GameUtils.getPrefString(activity, "background_pic").endsWith(".png"));
        int[] seen = screens();
        // Indices 0 to 2 are the menu, help and level select, which show the picture untinted.
        for (int i = 0; i < 3; i++)
            assertEquals(Color.RED, seen[i]);
        // The game shades its background blue, so red shows as no green at all.
        assertEquals(0, Color.green(seen[3]));
        assertNotEquals(plain[3], seen[3]);

        // These bytes do not decode as an image, so the menu must go back to its default pixel
        // instead of keeping the red.
        pick(waitForScreen(MainMenuView.class), "no picture".getBytes());
        assertEquals(plain[0], pixel(activity.mainMenuView, 0, 469));
    }

    /** The reset buttons of the menu and of level select. */
    @Test
    public void resetBringsBackTheDefaultEverywhere() throws Exception {
        int[] plain = screens();
        pick(waitForScreen(MainMenuView.class), redPicture());
        // The menu's reset clears the preference to the empty string, and every screen then
        // matches the default samples again.
        tap(activity.mainMenuView, activity.mainMenuView.resetBackgroundButton);
        assertEquals("", GameUtils.getPrefString(activity, "background_pic"));
        assertArrayEquals(plain, screens());

        // Level select responds to the menu's rectangles here, so both screens place the change
        // and reset buttons at the same spots.
        tap(activity.mainMenuView, activity.mainMenuView.newButton);
        GameView2 select = waitForScreen(GameView2.class);
        pick(select, redPicture());
        // Level select redraws with the picture at once, without leaving the screen.
        assertEquals(Color.RED, pixel(select, 0, 469));
        tap(select, activity.mainMenuView.resetBackgroundButton);
        assertEquals("", GameUtils.getPrefString(activity, "background_pic"));
        assertEquals(plain[2], pixel(select, 0, 469));
    }
}
