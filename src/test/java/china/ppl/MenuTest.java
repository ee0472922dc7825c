/*
 * Drives the main menu's buttons through the shared harness. New, Score and About each show their
 * pressed image while the menu stays current, wait for the countdown thread, switch to their
 * screen, and come back on Back. Quit must call System.exit with status 0. The speaker button
 * toggles the background music and the select sound on both the menu and level select.
 */
package china.ppl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.View;

import java.security.Permission;

import org.junit.Test;

public class MenuTest extends GameTest {

    /** New, Score and About show the pressed backing, then open their screens; Back returns. */
    @Test
    public void buttonsShowPressedThenOpenTheirScreens() {
        MainMenuView menu = waitForScreen(MainMenuView.class);
        Rect[] buttons = {menu.newButton, menu.scoreButton, menu.aboutButton};
        Class<? extends View>[] screens = new Class[] {GameView2.class, BoardView.class, GameView.class};
        for (int i = 0; i < 3; i++) {
            Rect b = buttons[i];
            // Before the tap the button spot shows the normal backing, and after it the pressed
            // one, while the menu is still the current view.
            assertEquals(activity.resources.backButton.getPixel(10, 10), pixel(menu, b.left + 6, b.top + 6));
            tap(menu, b);
            assertEquals(activity.resources.backButtonDown.getPixel(10, 10), pixel(menu, b.left + 6, b.top + 6));
            assertEquals(menu, activity.currentView);
            // The countdown thread is captured before the screen switch, so the test can wait for
            // it to end before Back brings the menu back.
            CountdownThread countdown = menu.countdownThread;
            waitForScreen(screens[i]);
            waitFor(() -> !countdown.isAlive());
            back();
            assertEquals(menu, waitForScreen(MainMenuView.class));
        }
        tap(menu, menu.helpButton);
        waitForScreen(HelpView.class);
    }

    @Test
    public void quitEndsTheProcess() {
        MainMenuView menu = waitForScreen(MainMenuView.class);
        // This security manager allows every permission but turns System.exit into an exception
        // that carries the status, so the test process keeps running after Quit.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            tap(menu, menu.quitButton);
            fail("Quit did not end the process");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The manager is removed in finally, so later tests run without it even if the
            // assertion fails.
            System.setSecurityManager(null);
        }
    }

    /** The speaker button on the menu and on level select; select effects follow the flag. */
    @Test
    public void speakerTurnsMusicAndEffectsOnAndOff() throws Exception {
        MainMenuView menu = waitForScreen(MainMenuView.class);
        // Sound starts off, and toggleSpeaker turns it on and then off again, so it ends where it
        // began.
        toggleSpeaker(menu, menu);
        tap(menu, menu.newButton);
        toggleSpeaker(waitForScreen(GameView2.class), menu);
        back();

        tap(waitForScreen(MainMenuView.class), menu.helpButton);
        // With sound off, opening help plays no select effect; once the music button turns sound
        // on, the same step plays it.
        assertFalse(played(R.raw.action_select_ok));
        back();
        tap(waitForScreen(MainMenuView.class), menu.musicButton);
        tap(menu, menu.helpButton);
        assertTrue(played(R.raw.action_select_ok));
    }

    private void toggleSpeaker(View screen, MainMenuView menu) {
        // Turning sound on must release the old player (END) and start a new one; turning it off
        // stops the new player without releasing it (STOPPED).
        MediaPlayer before = activity.musicPlayer.bgmPlayer;
        tap(screen, menu.musicButton);
        assertTrue(activity.soundEnabled);
        assertEquals("END", shadowOf(before).getState().name());
        assertTrue(activity.musicPlayer.bgmPlayer.isPlaying());
        tap(screen, menu.musicButton);
        assertFalse(activity.soundEnabled);
        assertEquals("STOPPED", shadowOf(activity.musicPlayer.bgmPlayer).getState().name());
    }
}
