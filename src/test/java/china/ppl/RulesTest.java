/*
 * Checks rules that need no play: how the start-game message handles its level, the fallback
 * values of preference reads, and the widths at which icon sizes change.
 */
package china.ppl;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Message;

import org.junit.Test;

public class RulesTest extends GameTest {

    /**
     * Sends message 1002 through the activity's handler, with the level in a gamelevel bundle when
     * one is given. It returns the board view's level once the looper has run.
     */
    private int startedLevel(Integer gamelevel) {
        Message message = activity.handler.obtainMessage(1002);
        if (gamelevel != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("gamelevel", gamelevel);
            message.setData(bundle);
        }
        activity.handler.sendMessage(message);
        settle();
        return activity.boardView.level;
    }

    @Test
    public void gamelevelIsClampedAndDefaultsToZero() {
        // 12 is cut to 9 and -3 is raised to 0, and a message with no gamelevel gives 0.
        assertEquals(9, startedLevel(12));
        assertEquals(0, startedLevel(-3));
        assertEquals(4, startedLevel(4));
        assertEquals(0, startedLevel(null));
    }

    @Test
    public void preferenceReadsFallBack() {
        // Storing 0 opened levels reads back as 1, a stored negative finished count reads back as
        // 0, and an unset background_pic reads back as the empty string.
        GameUtils.setMaxLevelOpened(activity, 0);
        assertEquals(1, GameUtils.getMaxLevelOpened(activity));
        activity.getSharedPreferences(GameUtils.PREFS_NAME, 0).edit().putInt("times_finished", -4).commit();
        assertEquals(0, GameUtils.getTimesFinished(activity));
        assertEquals("", GameUtils.getPrefString(activity, "background_pic"));
    }

    @Test
    public void iconSizeFollowsWidthBands() {
        // The widths sit on each side of 600, 480 and 320, so each pair checks one step from a
        // size to the next.
        int[] widths = {600, 599, 480, 479, 320, 319};
        int[] sizes = {100, 75, 75, 50, 50, 38};
        for (int i = 0; i < widths.length; i++)
            assertEquals(sizes[i], GameUtils.iconSize(widths[i]));
    }
}
