/*
 * Holds stateless helpers shared by the game: screen-size lookups, a hex-style flood fill over the
 * bubble grid, and rect scaling. The rest read and write one private SharedPreferences file,
 * PREFS_NAME, through its keys "max_level_opened", "score.<level>", "times_finished" and arbitrary
 * string keys. Each writer calls commit(), so the value is on disk before the method returns.
 * loadBitmap decodes raw resources into RGB_565 bitmaps.
 */
package china.ppl;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;

public final class GameUtils {
	public static String PREFS_NAME = "config.1";

	/**
	 * Maps the screen width to an icon edge length in pixels. For example, 480 gives 75 and 319
	 * gives 38.
	 */
	public static int iconSize(int screenWidth) {

		if (screenWidth >= 600) {
			return 100;
		} else if (screenWidth >= 480) {
			return 75;
		} else if (screenWidth >= 320) {
			return 50;
		} else
			return 38;
	}

	/**
	 * Returns at least 1: a stored 0 or a negative value is reported as level 1.
	 */
	public static int getMaxLevelOpened(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		int level = prefs.getInt("max_level_opened", 1);
		if (level > 0)
			return level;
		return 1;
	}

	/**
	 * Counts the cells connected to (startRow, startCol) through cells whose grid value is in
	 * remainingColors. tag is overwritten as a side effect: 0 means reachable but unvisited, 3
	 * means blocked, and 2 means reached. A start outside the grid returns 0. The start cell
	 * itself is always marked 2 and counted, even when its colour is not listed.
	 */
	public static int floodFillCount(int[] remainingColors, int startRow,
			int startCol, int numRows, int numCols, int[][] grid, int[][] tag) {

		for (int i = 0; i < numRows; i++) {
			for (int j = 0; j < numCols; j++) {
				boolean isRemaining = false;
				for (int k = 0; k < remainingColors.length; k++) {
					if (grid[i][j] == remainingColors[k]) {
						isRemaining = true;
						break;
					}
				}

				if (isRemaining) {
					tag[i][j] = 0;
				} else {
					tag[i][j] = 3;
				}
			}
		}

		if ((startRow >= 0) && (startCol >= 0) && (startRow < numRows)
				&& (startCol < numCols)) {
			tag[startRow][startCol] = 2;
			// Each cell is marked 2 as it is enqueued, so it enters the queue at most once. The
			// tail therefore stays within numRows * numCols, and the extra 100 slots are never
			// filled.
			int[][] list = new int[numRows * numCols + 100][2];
			int head = 0;
			int tail = 1;
			list[0][0] = startRow;
			list[0][1] = startCol;
			while ((head < tail) && (tail < list.length)) {
				int i = list[head][0];
				int j = list[head][1];
				head++;
				Point p1;
				Point p2;
				// Rows are offset like a hex grid. Besides the four straight neighbours, an even
				// row also reaches diagonally to column j+1 in the rows above and below, and an
				// odd row to column j-1. From (0,0) the candidates are (1,1), (1,0) and (0,1);
				// (-1,1) is dropped by the bounds check.
				if (i % 2 == 0) {
					p1 = new Point(i - 1, j + 1);
					p2 = new Point(i + 1, j + 1);
				} else {
					p1 = new Point(i - 1, j - 1);
					p2 = new Point(i + 1, j - 1);
				}

				if ((p1.x >= 0) && (p1.x < numRows) && (p1.y >= 0)
						&& (p1.y < numCols) && (0 == tag[p1.x][p1.y])) {
					list[tail][0] = p1.x;
					list[tail][1] = p1.y;
					tail++;
					tag[p1.x][p1.y] = 2;
				}

				if ((p2.x >= 0) && (p2.x < numRows) && (p2.y >= 0)
						&& (p2.y < numCols) && (0 == tag[p2.x][p2.y])) {
					list[tail][0] = p2.x;
					list[tail][1] = p2.y;
					tail++;
					tag[p2.x][p2.y] = 2;
				}

				if ((i < numRows - 1) && (0 == tag[(i + 1)][j])) {
					list[tail][0] = (i + 1);
					list[tail][1] = j;
					tail++;
					tag[(i + 1)][j] = 2;
				}

				if ((i > 0) && (0 == tag[(i - 1)][j])) {
					list[tail][0] = (i - 1);
					list[tail][1] = j;
					tail++;
					tag[(i - 1)][j] = 2;
				}

				if ((j < numCols - 1) && (0 == tag[i][(j + 1)])) {
					list[tail][0] = i;
					list[tail][1] = (j + 1);
					tail++;
					tag[i][(j + 1)] = 2;
				}

				if ((j > 0) && (0 == tag[i][(j - 1)])) {
					list[tail][0] = i;
					list[tail][1] = (j - 1);
					tail++;
					tag[i][(j - 1)] = 2;
				}
			}
		}

		// Only cells the fill reached hold 2, so this tally is the size of the connected region,
		// including the start.
		int count = 0;
		for (int i = 0; i < numRows; i++) {
			for (int j = 0; j < numCols; j++) {
				if (tag[i][j] == 2)
					count++;
			}
		}

		return count;
	}

	/**
	 * Keeps the centre and scales both sides by factor. For a 100×60 rect at the origin with
	 * factor 0.5, the deltas are 25 and 15, giving (25, 15, 75, 45). A factor above 1 makes the
	 * deltas negative and grows the rect.
	 */
	public static Rect shrinkRect(Rect rect, float factor) {
		int widthDelta = (int) (rect.width() * (1.0F - factor) / 2.0F);
		int heightDelta = (int) (rect.height() * (1.0F - factor) / 2.0F);
		return new Rect(rect.left + widthDelta, rect.top + heightDelta, rect.right
				- widthDelta, rect.bottom - heightDelta);
	}

	/**
	 * A missing key yields "", so callers never receive null.
	 */
	public static String getPrefString(Context context, String key) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String value = prefs.getString(key, "");
		if (value == null)
			value = "";

		return value;
	}

	public static void setMaxLevelOpened(Context context, int level) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putInt("max_level_opened", level);
		editor.commit();
	}

	/**
	 * Scores are stored per level under "score." + level, and each call overwrites the previous
	 * value.
	 */
	public static void saveScore(Context context, int level, int score) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putInt("score." + level, score);
		editor.commit();
	}

	/**
	 * Returns commit()'s result, which is false when the write to storage failed.
	 */
	public static boolean putPrefString(Context context, String key, String value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		return editor.commit();
	}

	/**
	 * Negative stored values are reported as 0.
	 */
	public static int getTimesFinished(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		int timesFinished = prefs.getInt("times_finished", 0);
		if (timesFinished > 0)
			return timesFinished;
		return 0;
	}

	public static int getScore(Context context, int level) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		int score = prefs.getInt("score." + level, 0);
		return score;
	}

	/**
	 * Adds one to the raw stored count, which defaults to 0, then saves it and returns the new
	 * total. The first call returns 1.
	 */
	public static int incrementTimesFinished(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		int timesFinished = 1 + prefs.getInt("times_finished", 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("times_finished", timesFinished);
		editor.commit();
		return timesFinished;
	}

	public static Bitmap loadBitmap(Context context, int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 stores two bytes per pixel and has no alpha channel, so decoded images are
		// opaque.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		options.inInputShareable = true;

		InputStream in = context.getResources().openRawResource(resId);
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		// The stream is closed after decoding, and a failure to close is only logged.
		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
}
