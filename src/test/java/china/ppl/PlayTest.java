/*
 * Plays level 0 of the bubble game through the harness. Each test sets the grid, the next colour
 * or the tick count directly, then fires with a tap, so the view's own thread moves, lands and
 * scores the shot. In the grid, -1 marks an empty slot and any value from 0 up is a colour. lay()
 * and bubbles() write and count that grid, and fire() places the waiting bubble and returns once
 * the shot has landed. The tests cover aiming, bounces, popping and dropping, scoring, level
 * unlocking, the round banners, the time-out result screen, pausing, the flood fill and the
 * landing-cell search.
 */
package china.ppl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.stream.IntStream;

import org.junit.Test;

/** Level 0 on the 320x470 display: six screen rows of five slots, bubbles 28 px in radius. */
public class PlayTest extends GameTest {

    /** Empties the board, then puts bubbles given as {screen row, slot, colour} on it. */
    private static int[][] lay(BubbleGameView b, int[]... bubbles) {
        // The rows are filled in place, so the view keeps the same grid array, and the returned
        // reference can later be compared with the array a new deal brings.
        for (int[] row : b.grid)
            Arrays.fill(row, -1);
        for (int[] bubble : bubbles)
            b.grid[bubble[0]][bubble[1]] = bubble[2];
        return b.grid;
    }

    private static long bubbles(BubbleGameView b) {
        // Counts the slots whose value is 0 or more, that is, every slot holding a colour.
        return Arrays.stream(b.grid).flatMapToInt(IntStream::of).filter(v -> v >= 0).count();
    }

    /** Waits a bubble of the colour centred at x on the launch area's floor, taps, lets it land. */
    private void fire(BubbleGameView b, int colour, int x, int tapX, int tapY) {
        int r = b.bubbleRadius;
        // Setting nextColor and nextBubbleRect by hand skips the random choice and the drag, so
        // each shot starts from a known colour and spot.
        b.nextColor = colour;
        // The rect is 2r on each side, with its centre at x and its bottom on the launch area's
        // floor.
        b.nextBubbleRect = new Rect(x - r, b.launchArea.bottom - 2 * r, x + r, b.launchArea.bottom);
        touch(b, MotionEvent.ACTION_DOWN, tapX, tapY);
        // The shot is over when flyingRect is null again; waitFor keeps the main looper running
        // until then.
        waitFor(() -> b.flyingRect == null);
    }

    private void fireUp(BubbleGameView b, int colour, int x) {
        // The tap sits straight above the bubble's centre, just under the top of the play area, so
        // the shot goes straight up.
        fire(b, colour, x, x, b.playRect.top + 10);
    }

    @Test
    public void shotBouncesSticksPopsAndDrops() {
        BubbleGameView b = play(0);
        // A fresh level-0 deal puts three bubbles in each of the top three screen rows, all in
        // colours from colorSet, and leaves the other rows empty.
        for (int row = 0; row < b.rowCount; row++) {
            int[] dealt = IntStream.of(b.grid[row]).filter(v -> v >= 0).toArray();
            assertEquals(row < 3 ? 3 : 0, dealt.length);
            for (int v : dealt)
                assertTrue(IntStream.of(b.colorSet).anyMatch(c -> c == v));
        }
        // Two of colour 0 on the ceiling, one of colour 2 hanging from them, one of colour 1 apart.
        lay(b, new int[] {0, 0, 0}, new int[] {0, 1, 0}, new int[] {1, 2, 2}, new int[] {0, 3, 1});
        int x = b.launchArea.left + b.bubbleRadius;
        // The tap is left of and above the bubble's centre, so the shot starts off to the left; a
        // positive dirX after landing means a wall turned it back.
        fire(b, 0, x, x - 20, b.launchArea.bottom - b.bubbleRadius - 100);
        assertTrue(b.dirX > 0);
        // It stuck under the pair: three popped and the one hanging fell, (3 + 1)^2 * 2.
        assertEquals(32, b.score);
        assertEquals(32, b.levelScore);
        // Only the colour-1 bubble at slot 3 is left, because it sits on the ceiling itself.
        assertEquals(1, bubbles(b));
        assertEquals(1, b.grid[0][3]);
        // The score popup starts at scoreRect and rises while scoreFadeTicks counts down, ending
        // more than 100 px higher.
        int popupTop = b.scoreRect.top;
        waitFor(() -> b.scoreFadeTicks == 0);
        assertTrue(b.scoreRect.top < popupTop - 100);
    }

    @Test
    public void waitingBubbleDragsInsideTheLaunchArea() {
        BubbleGameView b = play(0);
        Rect area = b.launchArea;
        touch(b, MotionEvent.ACTION_DOWN, b.nextBubbleRect.centerX(), b.nextBubbleRect.centerY());
        assertNull(b.flyingRect);
        touch(b, MotionEvent.ACTION_MOVE, 1000, -1000);
        assertEquals(area.right, b.nextBubbleRect.right);
        assertEquals(area.top + 5, b.nextBubbleRect.top);
        touch(b, MotionEvent.ACTION_MOVE, -1000, 1000);
        assertEquals(area.left, b.nextBubbleRect.left);
        assertEquals(area.bottom, b.nextBubbleRect.bottom);
        touch(b, MotionEvent.ACTION_MOVE, 150, 420);
        assertEquals(new Rect(122, 392, 178, 448), b.nextBubbleRect);
        touch(b, MotionEvent.ACTION_DOWN, 150, 200);
        assertEquals(new Point(150, 420), b.flyingCenter);
    }

    @Test
    public void passingTheStageThresholdOpensTheNextLevel() {
        BubbleGameView b = play(0);
        // Starting 10 short of 10000, a three-bubble pop worth 3^2 * 2 = 18 lifts levelScore to
        // 10008 and passes the threshold.
        b.levelScore = 9990;
        lay(b, new int[] {0, 0, 0}, new int[] {0, 1, 0}, new int[] {0, 3, 1});
        fireUp(b, 0, b.cellRects[0][2].centerX());
        assertEquals(10008, b.levelScore);
        // The opened-level count starts at 1, so 2 means level index 1 is now playable, which the
        // tap on cell 1 then confirms.
        assertEquals(2, GameUtils.getMaxLevelOpened(activity));
        assertTrue(b.levelUpTicks > 0);
        back();
        GameView2 select = waitForScreen(GameView2.class);
        tap(select, select.cellRects[1]);
        assertEquals(1, waitForScreen(BubbleGameView.class).level);
    }

    @Test
    public void roundEventsShowTheirBannerAndDealANewBoard() {
        BubbleGameView b = play(0);
        // A full bottom row: the ball lands in its last free slot, under the bubble at (4, 3).
        int[][] laid = lay(b, new int[] {0, 0, 2}, new int[] {4, 3, 2}, new int[] {5, 0, 1},
                new int[] {5, 1, 1}, new int[] {5, 2, 1}, new int[] {5, 3, 1});
        // Filling that last slot of row 5 starts the full-board banner; the deal is done once grid
        // is a different array and busy is false again.
        fireUp(b, 0, b.cellRects[5][4].centerX());
        assertEquals(0, b.grid[5][4]);
        waitFor(() -> b.fullFailTicks > 0);
        waitFor(() -> b.grid != laid && !b.busy);

        // An emptied top row: 3 popped, then level * 500 + 500 more.
        int[][] top = lay(b, new int[] {0, 0, 0}, new int[] {0, 1, 0});
        int score = b.score;
        fireUp(b, 0, b.cellRects[0][2].centerX());
        waitFor(() -> b.goodTicks > 0);
        // The 18 is 3^2 * 2 for the pop, and the 500 is 0 * 500 + 500 at level 0.
        assertEquals(score + 18 + 500, b.score);
        waitFor(() -> b.grid != top && !b.busy);

        // A ball still in the launch area that hits a bubble with no free cell around it.
        int[][] stuck = lay(b, new int[] {0, 0, 2}, new int[] {5, 1, 1}, new int[] {5, 2, 1}, new int[] {5, 3, 1});
        // Fired straight up under slot (5, 2), the shot meets the row-5 bubble while still in the
        // launch area. The banner ticks start, nothing pops, and the four laid bubbles stay.
        fireUp(b, 0, b.cellRects[5][2].centerX());
        assertTrue(b.waterOverTicks > 0);
        assertEquals(4, bubbles(b));
        waitFor(() -> b.grid != stuck && !b.busy);
    }

    @Test
    public void timeOutSavesTheScoresAndShowsTheResult() throws Exception {
        MainMenuView menu = waitForScreen(MainMenuView.class);
        tap(menu, menu.musicButton);
        BubbleGameView b = play(0);
        // Level 0 lasts 600 ticks.
        assertEquals(600, b.totalTicks);
        // Jumping to 52 ticks before the end lets the time-out sound play while the state is still
        // PLAYING. The earlier tap on the music button turned sound on so the sound can be played
        // at all.
        b.elapsedTicks = b.totalTicks - 52;
        waitFor(() -> played(R.raw.action_time_out));
        assertEquals(BubbleGameView.PLAYING, activity.state);

        // Both values beat the empty records: score is saved in slot 0 and levelScore in the
        // totalScoreLevel slot, which gives NEW_RECORD.
        b.score = 700;
        b.levelScore = 900;
        b.elapsedTicks = b.totalTicks - 2;
        // The count of finished games is the last that the time-out step writes.
        waitFor(() -> activity.timesFinished == 1);
        assertEquals(BubbleGameView.NEW_RECORD, activity.state);
        assertEquals(700, GameUtils.getScore(activity, 0));
        assertEquals(900, GameUtils.getScore(activity, b.totalScoreLevel));
        assertEquals(1, GameUtils.getTimesFinished(activity));
        assertEquals(1, activity.timesFinished);
        // With codeDigits in place, each digit on the result screen is read back from its colour.
        codeDigits();
        Bitmap shown = drawn(b);
        assertEquals(activity.resources.effectNewRecord.getPixel(10, 61), shown.getPixel(57, 153));
        // There are three eight-digit rows, 40 px apart from y = 247, with one digit every 20 px
        // from x = 117. For example, 700 is read as "00000700".
        int[] rows = {700, 0, 900};
        for (int row = 0; row < 3; row++)
            for (int q = 0; q < 8; q++)
                assertEquals(String.format("%08d", rows[row]).charAt(q) - '0', digit(shown, 117 + 20 * q, 247 + 40 * row));

        // The first tap is ignored while inputLockTicks runs; only once it reaches 0 does a tap go
        // to level select.
        touch(b, MotionEvent.ACTION_DOWN, 160, 200);
        assertEquals(BubbleGameView.NEW_RECORD, activity.state);
        waitFor(() -> b.inputLockTicks == 0);
        touch(b, MotionEvent.ACTION_DOWN, 160, 200);
        GameView2 select = waitForScreen(GameView2.class);

        tap(select, select.cellRects[0]);
        waitForScreen(BubbleGameView.class);
        // The same BubbleGameView object plays the new game, so b still reaches it. No record is
        // beaten this time, so the state is GAME_OVER, the best stays 700, and the finished count
        // rises to 2.
        b.elapsedTicks = b.totalTicks - 2;
        waitFor(() -> activity.timesFinished == 2);
        assertEquals(BubbleGameView.GAME_OVER, activity.state);
        assertEquals(700, GameUtils.getScore(activity, 0));
        assertEquals(2, GameUtils.getTimesFinished(activity));
        // The banner spot now comes from effectFighting instead of effectNewRecord.
        assertEquals(activity.resources.effectFighting.getPixel(10, 61), pixel(b, 57, 153));
    }

    @Test
    public void backAndFocusPauseAndResume() {
        BubbleGameView b = play(0);
        // Losing window focus pauses the game and getting it back resumes it; elapsedTicks moving
        // on afterwards shows the clock is running again.
        activity.onWindowFocusChanged(false);
        assertEquals(BubbleGameView.PAUSED, activity.state);
        activity.onWindowFocusChanged(true);
        assertEquals(BubbleGameView.PLAYING, activity.state);
        int ticks = b.elapsedTicks;
        waitFor(() -> b.elapsedTicks > ticks);
        // Back pauses the game as it goes to level select.
        back();
        assertEquals(BubbleGameView.PAUSED, activity.state);
        GameView2 select = waitForScreen(GameView2.class);

        tap(select, select.cellRects[0]);
        waitForScreen(BubbleGameView.class);
        // Once the game is over, losing and regaining focus leave GAME_OVER in place instead of
        // pausing and resuming.
        b.elapsedTicks = b.totalTicks - 1;
        waitFor(() -> activity.state == BubbleGameView.GAME_OVER);
        activity.onWindowFocusChanged(false);
        activity.onWindowFocusChanged(true);
        assertEquals(BubbleGameView.GAME_OVER, activity.state);
    }

    @Test
    public void floodFillFollowsTheOffsetRows() {
        int[][] grid = {{0, -1, -1}, {-1, 0, -1}, {0, -1, 0}};
        int[][] tag = new int[3][3];
        // Even row 0 reaches (1, 1) across, odd row 1 reaches (2, 0); (2, 2) lies on neither.
        assertEquals(3, GameUtils.floodFillCount(new int[] {0}, 0, 0, 3, 3, grid, tag));
        // The tag array marks the cells that were reached, and (2, 2) stays at 0.
        assertEquals(0, tag[2][2]);
        // The start counts whatever its colour.
        assertEquals(4, GameUtils.floodFillCount(new int[] {0}, 0, 1, 3, 3, grid, tag));
        // A start of (3, 0) lies outside the 3 x 3 grid, so nothing is counted.
        assertEquals(0, GameUtils.floodFillCount(new int[] {0}, 3, 0, 3, 3, grid, tag));
    }

    @Test
    public void landingCellIsBelowOrBesideTheHitBubble() throws Exception {
        BubbleGameView b = play(0);
        // Pausing the game and sleeping briefly keep the view's thread from touching flyingRect
        // while findLandingCell is called directly through reflection.
        b.pause();
        Thread.sleep(50);
        Method find = BubbleGameView.class.getDeclaredMethod("findLandingCell", int.class, int.class);
        find.setAccessible(true);
        lay(b, new int[] {2, 1, 0});
        Rect hit = b.cellRects[2][1];
        // Each offset moves the flying ball away from the hit bubble at (2, 1). Low-left and
        // low-right give row 3, slots 1 and 2; left and right give row 2, slots 0 and 2.
        int[][] offsets = {{-10, 50}, {10, 50}, {-50, 20}, {50, 20}};
        Point[] cells = {new Point(3, 1), new Point(3, 2), new Point(2, 0), new Point(2, 2)};
        for (int i = 0; i < 4; i++) {
            b.flyingRect = new Rect(hit);
            b.flyingRect.offset(offsets[i][0], offsets[i][1]);
            assertEquals(cells[i], find.invoke(b, 2, 1));
        }
        // flyingRect keeps the last offset (right and a little low). With both side cells and the
        // low-left cell taken, the result is the free cell (3, 2); once that is filled too, no
        // cell is left and the result is null.
        lay(b, new int[] {2, 1, 0}, new int[] {2, 0, 1}, new int[] {2, 2, 1}, new int[] {3, 1, 1});
        assertEquals(new Point(3, 2), find.invoke(b, 2, 1));
        b.grid[3][2] = 1;
        assertNull(find.invoke(b, 2, 1));
    }

    @Test
    public void shotsSnapToTheNearestCeilingSlotAndNeedADirection() {
        BubbleGameView b = play(0);
        // between is the midpoint of ceiling slots 1 and 2, so one pixel to either side decides
        // which slot the shot snaps to.
        int between = (b.cellRects[0][1].centerX() + b.cellRects[0][2].centerX()) / 2;
        lay(b);
        fireUp(b, 0, between - 1);
        assertEquals(0, b.grid[0][1]);
        lay(b);
        fireUp(b, 0, between + 1);
        assertEquals(0, b.grid[0][2]);

        // The centre of this rect is (128, 228). A tap 1 px off in each direction fires nothing
        // and leaves busy false, while a tap 3 px to the right does fire.
        b.nextBubbleRect = new Rect(100, 200, 156, 256);
        touch(b, MotionEvent.ACTION_DOWN, 129, 229);
        assertNull(b.flyingRect);
        assertFalse(b.busy);
        touch(b, MotionEvent.ACTION_DOWN, 131, 228);
        assertNotNull(b.flyingRect);
    }

    @Test
    public void startGameKeepsSlotsAndColoursInRange() {
        BubbleGameView b = play(0);
        // With these inputs, 3 columns are raised to 5 and 9 colours cut to 7, and 25 columns are
        // cut to 20 and 1 colour raised to 3.
        b.startGame(0, 3, 9, 3, 3);
        assertEquals(5, b.colCount);
        assertEquals(7, b.colorSet.length);
        b.startGame(0, 25, 1, 3, 3);
        assertEquals(20, b.colCount);
        assertEquals(3, b.colorSet.length);
    }
}
