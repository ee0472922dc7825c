/*
 * Covers the screens outside play: level select, the score board, help, about, and shutdown. Level
 * select must refuse cells beyond the opened count and show the pressed cell before starting its
 * level. The score board is read after codeDigits, so each drawn digit is known by its colour.
 * Help and about must close on a touch and end their tick threads, and destroying the activity
 * must stop the music and the game clock.
 */
package china.ppl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import org.junit.Test;

public class ScreensTest extends GameTest {

    @Test
    public void levelSelectStartsOnlyOpenedLevels() {
        MainMenuView menu = waitForScreen(MainMenuView.class);
        tap(menu, menu.newButton);
        GameView2 select = waitForScreen(GameView2.class);
        tap(select, select.cellRects[1]);
        // With only one level opened, cell 1 selects nothing and selectedLevel stays -1.
        assertEquals(-1, select.selectedLevel);
        // The menu's quit rectangle on level select goes back to the menu instead of ending the
        // process.
        tap(select, menu.quitButton);
        waitForScreen(MainMenuView.class);

        GameUtils.setMaxLevelOpened(activity, 3);
        tap(menu, menu.newButton);
        // The same GameView2 object is shown again, so select still refers to the current screen.
        waitForScreen(GameView2.class);
        // With three levels opened, cell 3 is still refused while cell 2 starts.
        tap(select, select.cellRects[3]);
        assertEquals(-1, select.selectedLevel);
        tap(select, select.cellRects[2]);
        Rect cell = select.innerRects[2];
        // Cell 2 is drawn with its pressed image before its game starts.
        assertEquals(activity.resources.selectButtonsDown[2].getPixel(6, 32),
                pixel(select, cell.left + 3, cell.centerY()));
        assertEquals(2, waitForScreen(BubbleGameView.class).level);
    }

    /** Five digits and up to three stars a level; rows not yet opened show the lock. */
    @Test
    public void scoreBoardShowsBestScoresStarsAndLocks() {
        // Level 3 has a best score, but it is past the three opened levels, so its row must show
        // the lock instead.
        int[] best = {4321, 5000, 8000, 2999};
        for (int i = 0; i < 4; i++)
            GameUtils.saveScore(activity, i, best[i]);
        GameUtils.setMaxLevelOpened(activity, 3);
        MainMenuView menu = waitForScreen(MainMenuView.class);
        tap(menu, menu.scoreButton);
        BoardView board = waitForScreen(BoardView.class);
        codeDigits();
        ResourceBitmaps res = activity.resources;
        int background = res.backgroundScore.getPixel(0, 0);
        Bitmap shown = drawn(board);
        for (int row = 0; row < 4; row++) {
            // The board is laid out for 480x800 and scaled to the screen.
            int y = (205 + 50 * row) * 470 / 800;
            if (row < 3) {
                for (int d = 0; d < 5; d++)
                    assertEquals(String.valueOf(best[row] + 100000).charAt(d + 1) - '0',
                            digit(shown, (163 + 30 * d) * 320 / 480, y));
                for (int star = 0; star < 3; star++)
                    assertEquals(star <= row ? res.effectStar.getPixel(24, 24) : background,
                            shown.getPixel((333 + 30 * star) * 320 / 480, y));
            } else {
                assertEquals(-1, digit(shown, 163 * 320 / 480, y));
                assertEquals(res.selectButtonLock.getPixel(6, 32), shown.getPixel(82 * 320 / 480, y));
            }
        }
        // Action 0 is ACTION_DOWN; a touch on the board returns to the menu.
        touch(board, 0, 10, 10);
        waitForScreen(MainMenuView.class);
    }

    /** Help returns where it came from: the menu, or level select. */
    @Test
    public void helpReturnsToItsOpener() {
        MainMenuView menu = waitForScreen(MainMenuView.class);
        tap(menu, menu.helpButton);
        HelpView help = waitForScreen(HelpView.class);
        assertEquals(activity.resources.helpPages[0].getPixel(5, 5),
                pixel(help, help.pageRect.left + 5, help.pageRect.top + 5));
        // The tick thread is captured before closing, so the test can check that it has ended
        // after the switch.
        HelpTickThread ticks = help.tickThread;
        touch(help, 0, 10, 10);
        waitForScreen(MainMenuView.class);
        waitFor(() -> !ticks.isAlive());
        tap(menu, menu.helpButton);
        waitForScreen(HelpView.class);
        // Back closes help in the same way a touch does.
        back();
        waitForScreen(MainMenuView.class);

        // Opened from level select, help returns there instead of to the menu.
        tap(menu, menu.newButton);
        tap(waitForScreen(GameView2.class), menu.helpButton);
        touch(waitForScreen(HelpView.class), 0, 10, 10);
        waitForScreen(GameView2.class);
    }

    @Test
    public void aboutShowsItsPictureUntilTouched() {
        MainMenuView menu = waitForScreen(MainMenuView.class);
        tap(menu, menu.aboutButton);
        GameView about = waitForScreen(GameView.class);
        assertEquals(activity.resources.aboutBackground.getPixel(5, 5), pixel(about, 5, 5));
        // About closes on a touch as well, and its tick thread must end too.
        TickThread ticks = about.tickThread;
        touch(about, 0, 10, 10);
        waitForScreen(MainMenuView.class);
        waitFor(() -> !ticks.isAlive());
    }

    /** Finishing the activity stops the music and the threads of the board. */
    @Test
    public void destroyStopsMusicAndBoard() throws Exception {
        MainMenuView menu = waitForScreen(MainMenuView.class);
        tap(menu, menu.musicButton);
        BubbleGameView board = play(0);
        // Waiting for the first tick makes sure the game clock was running before the activity is
        // torn down.
        waitFor(() -> board.elapsedTicks > 0);
        controller.pause().stop().destroy();
        assertFalse(activity.musicPlayer.bgmPlayer.isPlaying());
        assertEquals("STOPPED", shadowOf(activity.musicPlayer.bgmPlayer).getState().name());
        // After a pause, two readings 300 ms apart must match, and the clock must have stopped
        // before the level ran out.
        Thread.sleep(300);
        int ticks = board.elapsedTicks;
        Thread.sleep(300);
        assertEquals(ticks, board.elapsedTicks);
        assertTrue(ticks < board.totalTicks);
    }
}
