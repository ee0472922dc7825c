/*
 * Runs one bubble-shooter game on a SurfaceView: offset rows of coloured bubbles inside playRect,
 * a waiting ball in launchArea that the player aims by tapping and may drag sideways, and a round
 * timer. startGame sizes the whole layout to the screen and builds the first board. onTouchEvent
 * launches the ball, tick moves it in small steps, and snapBall fixes it into grid, where landBall
 * pops same-colour groups of three or more and drops bubbles cut off from row 0. updateFade and
 * the static updateAnimations count down the pop, drop and banner animations and the round timer,
 * and every banner except level-up rebuilds the board through startNewRound. render draws each
 * frame from this shared state, and scores and the highest opened stage are read and written
 * through GameUtils.
 */
package china.ppl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Random;

/**
 * Keeps all game state in package-visible fields and passes itself to the three threads it
 * creates. Most layout rects are built once by startGame. The banner rects are rebuilt by
 * layoutRect and then shifted in place, and flyingRect and nextBubbleRect are moved by editing
 * their edges.
 */
public final class BubbleGameView extends SurfaceView implements SurfaceHolder.Callback {
   
    /**
     * Source rect of the background bitmap, or null to draw the whole bitmap; set in
     * surfaceCreated.
     */
    public Rect bgRect;
    PPLActivity activity;
    /**
     * Defaults until startGame overwrites and clamps them; colCount is the slot count per screen
     * row, and startRows by startCols is the block of bubbles seeded at the top of each new board.
     */
    int colorCount = 4, colCount = 10, startRows = 5, startCols = 5, minCount = 10;
    
    Random random;
    
    /**
     * The colorCount colour indices used on the current board, chosen by buildGrid; prepareShooter
     * hands out only these.
     */
    int[] colorSet;
    
    /**
     * Screen rect of each grid cell, 2 * bubbleRadius square; bubbleBitmaps are drawn into these.
     */
    Rect[][] cellRects;
    
    /**
     * cellRects inset by the shadow margin; pieceBitmaps are drawn into these.
     */
    Rect[][] bubbleRects;
    
    /**
     * grid[i][j]: i is the screen row (0 at the top, rowCount rows) and j the slot across
     * (colCount slots). -1 means empty; any other value indexes the piece and bubble bitmaps.
     */
    int[][] grid;
    
    /**
     * Strip below playRect where the waiting ball sits and can be dragged; its top edge is
     * playRect.bottom.
     */
    Rect launchArea;
    
    /**
     * Area the flying ball is kept inside; its left and right edges bounce the ball and its top
     * edge makes it stick.
     */
    Rect playRect;
    
    
    /**
     * Top strip, full screen width and bannerSize high, where render draws the logo frame.
     */
    Rect boardRect;
    
    
    
    
    /**
     * Screen rows in the grid; startGame replaces this with the number of rows that fit.
     */
    int rowCount = 20;
    
    /**
     * Half the slot width in pixels; cells are 2 * bubbleRadius square.
     */
    int bubbleRadius = 10;
    
    
    
    /**
     * Started in the constructor; this class sets and clears their flags in startThreads, pause
     * and stop.
     */
    private AnimationThread logicThread;
    private RenderLoopThread drawThread;
   private UpdateThread updateThread;
    
    private Handler handler;
    /**
     * Takes the screen size from the default display, so startGame lays out for the display size
     * rather than the view size; stage starts at the highest stage opened so far.
     */
    public BubbleGameView(final PPLActivity activity,Handler handler, ResourceBitmaps resources) {
        super(activity);
        
        this.activity = activity;
        this.resources = resources;
        this.handler=handler;
        stage = GameUtils.getMaxLevelOpened(activity);
        
        random = new Random();
        
        screenWidth =activity.getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
        
       
        // Registering before the threads start lets surfaceCreated and surfaceDestroyed turn the
        // thread flags on and off.
        getHolder().addCallback(this);
        drawThread = new RenderLoopThread(getHolder(),this);
        logicThread = new AnimationThread(this);
        updateThread = new UpdateThread(this,this);
        
        drawThread.start();
        logicThread.start();
        updateThread.start();
    }
    
 
    
    /**
     * Frame rects around gridRect, laid out in startGame and tiled by drawWalls; they stay null
     * until startGame takes its layout branch.
     */
    Rect topBar;
    Rect bottomBar;
    Rect leftWall;
    Rect rightWall;
    
    

    /**
     * Picks an empty cell next to the bubble at grid[row][col] for the flying ball. The first
     * index is the screen row, which buildGrid places rowHeight apart. The second is the slot
     * across that row. Candidates are the left and right neighbours in the same screen row and the
     * two touching cells in the row below; cells above are never offered. Returns null when all
     * four are off the grid or occupied. flyingRect must not be null.
     */
    private Point findLandingCell(int row, int col) {
        // ax, ay is the flying ball's centre and bx, by the centre of the bubble it touched; their
        // difference decides which free neighbour is preferred.
        int ax = flyingRect.centerX();
        int ay = flyingRect.centerY();
        int bx = cellRects[row][col].centerX();
        int by = cellRects[row][col].centerY();
        
        // Slots 0 and 1 hold the left and right neighbours in the same row, slots 2 and 3 the
        // lower-left and lower-right cells set just below.
        Point[] cellss = { new Point(row, col - 1) , new Point(row, col + 1) ,
                                            null , null};

        // Even rows are drawn bubbleRadius further right by buildGrid, so below an even row the
        // touching cells are col and col + 1, and below an odd row col - 1 and col. For row 2, col
        // 4 the lower candidates are (3, 4) and (3, 5).
        if (row % 2 == 0) {
            cellss[2] = new Point(row + 1 ,col);
            cellss[3] = new Point(row + 1 , col + 1);
        }
        else {
            cellss[2] = new Point(row + 1 ,col - 1);
            cellss[3] = new Point(row + 1 , col);
        }

        // A candidate is dropped if it lies below the last row, in the last slot of an even row,
        // outside 0..colCount - 1, or on an occupied cell; grid is read only after the range
        // checks have passed.
        for(int i = 0; i < 4; i++) {
            if (cellss[i].x >= rowCount )
                cellss[i] = null;
            else if (cellss[i].x % 2 == 0 && cellss[i].y >= colCount - 1 )
                cellss[i] = null;
            else if (cellss[i].y >= colCount )
                cellss[i] = null;
            else if (cellss[i].y < 0 )
                cellss[i] = null;
            else if (grid[cellss[i].x][cellss[i].y] >= 0) 
                cellss[i] = null;
        }

        // If the ball's centre is more than 1.5 radii below the touched bubble, the lower cells
        // are tried first, otherwise the same-row neighbours are; with bubbleRadius 10 a gap of 16
        // px takes the lower cells and 15 px does not.
        if (ay - by > bubbleRadius * 1.5) {
            // At or left of the bubble's centre the order is lower-left, left, lower-right, right,
            // so all four candidates are tried here.
            if (ax <= bx) {
                if (cellss[2] != null)
                    return cellss[2];
                else if (cellss[0] != null)
                    return cellss[0];
                if (cellss[3] != null)
                    return cellss[3];
                else if (cellss[1] != null)
                    return cellss[1];
            }
            // Right of the bubble the order mirrors it: lower-right, right, lower-left, left.
            if (ax >= bx) {
                if (cellss[3] != null)
                    return cellss[3];
                else if (cellss[1] != null)
                    return cellss[1];
                else if (cellss[2] != null)
                    return cellss[2];
                else if (cellss[0] != null)
                    return cellss[0];
            }
        }
        else {
            // Not clearly below: left, lower-left, lower-right, right.
            if (ax <= bx) {
                if (cellss[0] != null)
                    return cellss[0];
                else if (cellss[2] != null)
                    return cellss[2];
                if (cellss[3] != null)
                    return cellss[3];
                else if (cellss[1] != null)
                    return cellss[1];
            }
            // Right side, not clearly below: right, lower-right, lower-left, left.
            if (ax >= bx) {
                if (cellss[1] != null)
                    return cellss[1];
                else if (cellss[3] != null)
                    return cellss[3];
                else if (cellss[2] != null)
                    return cellss[2];
                else if (cellss[0] != null)
                    return cellss[0];
            }
        }

        // Reached only when every candidate was filtered out above.
        return null;
    }

    /**
     * Banner lengths in calls to updateAnimations; each banner's alpha and upward step are scaled
     * by its duration.
     */
    int waterOverDuration = 20;
    int fullFailDuration = 20;
    int goodDuration = 20;
    int levelUpDuration = 60;

    /**
     * Type 1 plays waterOverRect and any other value plays fullFailRect. Both set busy, which
     * blocks new shots until startNewRound clears it.
     */
    private void showBanner(int bannerType) {
        if(bannerType == 1) {
			waterOverTicks = waterOverDuration;
			// layoutRect hands the banner a fresh rect at 30% of the screen height, so a banner
			// replayed before it ends starts again from there.
			layoutRect(waterOverRect);
			busy = true;
		} 
		else {
			fullFailTicks = fullFailDuration;
			layoutRect(fullFailRect);
			busy = true;
		}
    }
    

    /**
     * score is this game's total; levelScore is the running total loaded and saved under
     * totalScoreLevel and compared with getLevelThreshold.
     */
    int score, levelScore;
    /**
     * lastScore is the amount the score popup shows.
     */
    private int lastScore, reserved;
    int popFadeTicks, popFadeDuration = 30;
    /**
     * Each row is {row, col, colour} of a bubble already cleared from grid, kept so
     * drawPopAnimation can still draw it while it fades or falls.
     */
    int[][] poppedBubbles;
    int[][] droppingBubbles;
    /**
     * Drop animation counter, started by updateFade when the pop fade ends.
     */
    int dropTicks, dropDuration = 30;

    /**
     * Scores the ball just placed at landingPoint: a same-colour group of three or more is popped,
     * then every bubble no longer linked to row 0 is removed as dropping. A smaller group leaves
     * the board unchanged.
     */
    private void landBall(Point landingPoint) {
    	
        int row = landingPoint.x;
        int col = landingPoint.y;
        // Points outside the grid and empty cells are ignored.
        if (row < 0 || row >= rowCount || col < 0 || col >= colCount ) 
            return;
        int colorType = grid[row][col];
        if (colorType < 0) 
            return;
        int[][] tag = new int[rowCount][colCount];
        // floodFillCount returns the group size; the cells it reached are read back below as tag
        // value 2.
        int poppedCount = GameUtils.floodFillCount(new int[]{colorType}, row, col, rowCount, colCount, grid, tag);
        if (poppedCount >= 3) {
            // Popped cells are copied out with their colour and cleared from grid before the
            // connectivity pass, so that pass sees the holes they leave.
            poppedBubbles = new int[poppedCount][3];
            int c = 0;
            for(int ii = 0; ii < rowCount; ii++)
                for(int jj = 0; jj < colCount; jj++)
                    if (tag[ii][jj] == 2) {
                        poppedBubbles[c][0] = ii;
                        poppedBubbles[c][1] = jj;
                        poppedBubbles[c][2] = grid[ii][jj];
                        grid[ii][jj] = -1;
                        c++;
                    }
            // Starts the pop fade that drawPopAnimation draws and updateFade counts down.
            popFadeTicks = popFadeDuration;
            
            int[][] connectedCells = new int[rowCount][colCount];

            for(int ii = 0; ii < rowCount; ii++)
                for(int jj = 0; jj < colCount; jj++)
                    connectedCells[ii][jj] = 0;
            
            // mark every bubble still connected to the top row
            for(int jj = 0; jj < colCount; jj++)
            {
                // A top-row bubble already reached from an earlier start is skipped, so each
                // cluster is filled once.
                if (connectedCells[0][jj] == 1)
                    continue;
                if (grid[0][jj] < 0)
                    continue;

                // Every colour 0 to 6 is accepted, so the fill follows all occupied cells linked
                // to this top-row bubble.
                int pc = GameUtils.floodFillCount(new int[]{0, 1, 2, 3, 4, 5, 6}, 0, jj,rowCount, colCount, grid, tag);
                if (pc <= 0) continue;

                for(int ii = 0; ii < rowCount; ii++)
                    for(int jjj = 0; jjj < colCount; jjj++)
                        if (tag[ii][jjj] == 2) 
                            connectedCells[ii][jjj] = 1;
            }

            
            // Occupied cells not marked as connected are floating and will fall.
            int dropCellsCount = 0;

            for (int ii = 0; ii < rowCount; ii++)
                for (int jj = 0; jj < colCount; jj++) {
                    if (connectedCells[ii][jj] == 1) 
                        continue;
                    if (grid[ii][jj] < 0) 
                        continue;
                    dropCellsCount++;
                }


            // Points grow with the square of everything removed: 3 popped and 2 dropped give 5 * 5
            // * 2 = 50.
            int removedCount = poppedCount + dropCellsCount;
            lastScore = removedCount * removedCount * 2;
            score += lastScore;
            levelScore += lastScore;
            // The level check sees levelScore with this landing's points already added.
            checkLevelUp();
            // layoutRect sizes scoreRect from the digit count of lastScore, so it must run after
            // lastScore is set.
            scoreFadeTicks = scoreFadeDuration;
            layoutRect(scoreRect);

            if (poppedCount + dropCellsCount > 2) {
                activity.musicPlayer.playDone(activity.soundEnabled);
            }

            // The second pass repeats the same test, so droppingBubbles gets exactly the counted
            // cells; they are cleared from grid and from now on drawn only by drawPopAnimation.
            droppingBubbles = new int[dropCellsCount][3];

            int dc = 0;
            for (int ii = 0; ii < rowCount; ii++)
                for (int jj = 0; jj < colCount; jj++) {
                    if (connectedCells[ii][jj] == 1) 
                        continue;
                    if (grid[ii][jj] < 0) 
                        continue;
                    droppingBubbles[dc][0] = ii;
                    droppingBubbles[dc][1] = jj;
                    droppingBubbles[dc][2] = grid[ii][jj];
                    grid[ii][jj] = -1;
                    dc++;
                }
        }
    }

    /**
     * Rect of the waiting ball in launchArea; prepareShooter places it and a drag moves it.
     */
    Rect nextBubbleRect;
    
   
     
    /**
     * nextBubbleRect shrunk by shrinkRect with 0.6; render draws the piece bitmap here and the
     * bubble bitmap over the full rect.
     */
    Rect nextBubbleScaled;

    /**
     * Rect of the ball in flight, or null when none is moving; snapBall sets it back to null when
     * the ball stops.
     */
    Rect flyingRect;
   
     
    Rect flyingRectScaled;

    /**
     * Point the current straight leg of the flight started from; moveFlyingBall measures from here
     * and resets it at each side-wall bounce.
     */
    Point flyingCenter;
    
    /**
     * Unit direction of the shot, set from the tap in onTouchEvent; dirX changes sign at the side
     * walls.
     */
    float dirX = 1.0f, dirY = 1.0f;
    /**
     * -1 means no ball of that kind; otherwise an index into the piece and bubble bitmaps.
     */
    int flyingColor = -1;
    int nextColor = -1;
    
    /**
     * True while a touch that began on the waiting ball drags it within launchArea.
     */
    boolean dragging = false;

    /**
     * Nonzero while tick holds the ball after it touched a side wall.
     */
    int bounceTicks = 0;
    
    /**
     * Vertical distance between row tops, bubbleRadius * sqrt(3) rounded down, so the offset rows
     * nest between each other.
     */
    int rowHeight;
    
	/**
	 * Replaced in the constructor by the display size.
	 */
	public int screenWidth = 320;
	public int screenHeight = 480;
	
	  /**
	   * playRect extended down through launchArea; the side walls are built to its height.
	   */
	  Rect gridRect;
	   /**
	    * layoutRect replaces these with freshly positioned rects, and updateAnimations moves them
	    * up while their counters run.
	    */
	   Rect scoreRect = new Rect(0, 0, 0, 0);
	    Rect levelUpRect = new Rect(0, 0, 0, 0);
	    
	    
	    Rect fullFailRect = new Rect(0, 0, 0, 0), goodRect = new Rect(0, 0, 0, 0), waterOverRect = new Rect(0, 0, 0, 0);
	    
	    /**
	     * totalTicks is the round length in updateAnimations calls and elapsedTicks how many have
	     * passed; the round ends when they meet.
	     */
	    int totalTicks = 600, elapsedTicks, scoreFadeDuration = 20, scoreFadeTicks;
	    /**
	     * Each counter runs while its banner is visible and sets that banner's alpha.
	     */
	    int fullFailTicks, goodTicks, waterOverTicks;	    
	    int levelUpTicks;
		
		/**
		 * Set in surfaceCreated only when the background is cropped.
		 */
		public int bgDirection;
		public int bgWidth;
	
	/**
	 * Gives the passed banner a new rect centred across the screen with its top at 30% of the
	 * screen height. Matching is by identity with the current fields, so callers must pass the
	 * field itself; any other Rect is ignored. The popup holds one 15%-of-width square per
	 * character of "+lastScore": lastScore 50 on a 320 x 480 screen gives "+50", 144 wide and 48
	 * high, left 88, top 144.
	 */
	private void layoutRect(Rect r) {
    	
    	int top = (int)(screenHeight * 0.3);
    				 
    	int h = screenHeight;
    	int w = screenWidth;
    	if (r == scoreRect) {
    		String score = "+" + lastScore;
    		int fontSize = (int)(screenWidth * 0.15);
    		w = score.length() * fontSize;
    		h = (int) (screenWidth* 0.15);
    	} else {
    		// Other banners are 68% of the screen width with a 234:123 aspect: a 320 px screen
    		// gives 217 by 114, left 51.
    		w = (int)(screenWidth * 0.68);
    		h = w * 123 / 234;
    	}
    	
    	int left = (screenWidth - w) / 2;
    	
    	if (r == scoreRect) scoreRect = new Rect(left, top, left + w, top + h);
    	if (r == fullFailRect) fullFailRect = new Rect(left, top, left + w, top + h);
    	if (r == goodRect) goodRect = new Rect(left, top, left + w, top + h);
    	if (r == waterOverRect) waterOverRect = new Rect(left, top, left + w, top + h);
    	if (r == levelUpRect) levelUpRect = new Rect(left, top, left + w, top + h);
    	
    	
    }
 
		
		private int stage = 1;
		ResourceBitmaps resources; 
	    						
	    /**
	     * Values of activity.state; SHOW_LEVEL_SELECT is a message code sent to the activity's
	     * handler.
	     */
	    static final int PLAYING = 30;
	    static final int PAUSED = 40;
	    static final int NEW_RECORD = 50;
	    static final int GAME_OVER = 80;
	    static final int SHOW_LEVEL_SELECT = 1008;
	    
	    
	 
	    
	  /**
	   * Copies cell index of a strip of 48 x 48 cells in effectNumber, starting at x = 48 * index,
	   * so digit 3 comes from x 144 to 192. Values outside 0..9, negative ones included, draw
	   * nothing.
	   */
	  private void drawDigit(Rect r, Canvas canvas, int index, Paint p) {		
			if(index < 0 || index > 9)
				return;
			 Rect srcR = new Rect(48 * index, 0, 48 * (index + 1), 48);
			canvas.drawBitmap(activity.resources.effectNumber, srcR, r, p);
		}	

	    // advances the round timer and moves the fading banners upwards
	    static void updateAnimations(BubbleGameView view) {
	        // onTouchEvent ignores taps while this lock counts down.
	        if (view.inputLockTicks > 0) {
	            view.inputLockTicks--;
	        }
	        if (view.activity.state == PLAYING) {
	            if (view.elapsedTicks < view.totalTicks) {
	                view.elapsedTicks++;
	            }
	            // Plays once, on the call where exactly 50 ticks remain.
	            if (view.totalTicks - view.elapsedTicks == 50) {
	                view.activity.musicPlayer.playTimeOut(view.activity.soundEnabled);
	            }
	            // Time up: the flight and every animation are cleared and busy stays set, so no
	            // shot starts and startNewRound no longer rebuilds.
	            if (view.elapsedTicks >= view.totalTicks) {
	                view.busy = true;
	                view.flyingRect = null;
	                view.flyingRectScaled = null;
	                view.poppedBubbles = null;
	                view.droppingBubbles = null;
	                view.popFadeTicks = 0;
	                view.dropTicks = 0;
	                view.scoreFadeTicks = 0;
	                view.fullFailTicks = 0;
	                view.levelUpTicks = 0;
	                view.goodTicks = 0;
	                view.waterOverTicks = 0;
	                // levelScore is stored with totalScoreLevel as its argument, the same value
	                // startGame passes to getScore, so it carries over between games. The best
	                // score is kept per level.
	                GameUtils.saveScore(view.activity, view.totalScoreLevel, view.levelScore);
	                // Beating the best score loaded in startGame saves it and shows NEW_RECORD;
	                // otherwise GAME_OVER.
	                if (view.score > view.bestScore) {
	                    GameUtils.saveScore(view.activity, view.level, view.score);
	                    view.activity.state = NEW_RECORD;
	                    view.activity.musicPlayer.playGameWin(view.activity.soundEnabled);
	                } else {
	                    view.activity.state = GAME_OVER;
	                    view.activity.musicPlayer.playGameOver(view.activity.soundEnabled);
	                }
	                // Taps on the result screen take effect only after 20 more calls.
	                view.inputLockTicks = 20;
	                view.activity.timesFinished = GameUtils.incrementTimesFinished(view.activity);
	            }
	        }
	        // Each banner rises 30% of the screen height over its duration in whole-pixel steps:
	        // on a 480 px screen, distance 144 and a duration of 20 give 7 px per call, 140 px in
	        // all.
	        int distance = (int) (view.screenHeight * 0.3);
	        if (view.scoreFadeTicks > 0) {
	            int step = distance / view.scoreFadeDuration;
	            view.scoreRect.top -= step;
	            view.scoreRect.bottom -= step;
	            view.scoreFadeTicks--;
	        }
	        if (view.fullFailTicks > 0) {
	            int step = distance / view.fullFailDuration;
	            view.fullFailRect.top -= step;
	            view.fullFailRect.bottom -= step;
	            view.fullFailTicks--;
	            // The next board is built while this banner still has 10 calls of fade left.
	            if (view.fullFailTicks == 10) {
	                view.startNewRound();
	            }
	        }
	        if (view.goodTicks > 0) {
	            int step = distance / view.goodDuration;
	            view.goodRect.top -= step;
	            view.goodRect.bottom -= step;
	            view.goodTicks--;
	            if (view.goodTicks == 10) {
	                view.startNewRound();
	            }
	        }
	        if (view.waterOverTicks > 0) {
	            int step = distance / view.waterOverDuration;
	            view.waterOverRect.top -= step;
	            view.waterOverRect.bottom -= step;
	            view.waterOverTicks--;
	            if (view.waterOverTicks == 10) {
	                view.startNewRound();
	            }
	        }
	        // The level-up banner only fades and rises; it does not start a new round.
	        if (view.levelUpTicks > 0) {
	            int step = distance / view.levelUpDuration;
	            view.levelUpRect.top -= step;
	            view.levelUpRect.bottom -= step;
	            view.levelUpTicks--;
	        }
	    }
	   
	   /**
	    * Draws only while PLAYING; the inset piece bitmap goes first and the bubble bitmap is
	    * drawn over it across the full cell.
	    */
	   private void drawGrid(Canvas canvas){ 
			if(activity.state==PLAYING) {
				Paint paint = new Paint();
				for(int i=0;i<this.rowCount;i++){
					for(int j=0;j<this.colCount;j++){	
						int v = grid[i][j];
						if(v>=0){					
							canvas.drawBitmap(this.resources.pieceBitmaps[v], null, this.bubbleRects[i][j], paint);
							canvas.drawBitmap(this.resources.bubbleBitmaps[v], null, this.cellRects[i][j], paint);
						}
					}
				}
			}		
		}
	   

	   /**
	    * Draws bubbles already removed from grid. While popFadeTicks runs, popped bubbles fade out
	    * and dropping bubbles still sit opaque in their cells; afterwards, while dropTicks runs,
	    * the dropping ones slide down and fade.
	    */
	   private void drawPopAnimation(Canvas canvas) {
			Paint p = new Paint();
			p.setFlags(Paint.ANTI_ALIAS_FLAG);
			p.setAntiAlias(true);
			if (popFadeTicks > 0) {
				 // Alpha falls linearly from 255 as the counter nears 0.
				 p.setAlpha(255 * popFadeTicks / popFadeDuration);
			    
			    if (poppedBubbles != null)
			    {
			    for (int i = 0; i < poppedBubbles.length; i++) {
			        Rect r = cellRects[poppedBubbles[i][0]][poppedBubbles[i][1]];
			        Rect bx = bubbleRects[poppedBubbles[i][0]][poppedBubbles[i][1]];
			       int type = poppedBubbles[i][2];
			       if(type>=0){
		                canvas.drawBitmap(resources.pieceBitmaps[type], null, bx,p);
		                canvas.drawBitmap(resources.bubbleBitmaps[type], null, r,p);
			       }
			    }
			    }
			    p.setAlpha(255);
			    if (droppingBubbles != null) {
			    for (int i = 0; i < droppingBubbles.length; i++) {
			        Rect r = cellRects[droppingBubbles[i][0]][droppingBubbles[i][1]];
			        Rect bx = bubbleRects[droppingBubbles[i][0]][droppingBubbles[i][1]];
			       int type = droppingBubbles[i][2];
			       if(type>=0){
		                canvas.drawBitmap(resources.pieceBitmaps[type], null, bx,p);
		                canvas.drawBitmap(resources.bubbleBitmaps[type], null, r,p);
			       }
			    }
			    }
			}

			if (dropTicks > 0 && droppingBubbles != null) {
			     int a = 255 * dropTicks / dropDuration;
			     // The offset grows by half a radius per call: bubbleRadius 10, dropDuration 30
			     // and dropTicks 20 give an offset of 50 px and alpha 170.
			     int offset = (bubbleRadius * (dropDuration - dropTicks)) / 2;
			     p.setAlpha(a);

			    for (int i = 0; i < droppingBubbles.length; i++) {
			        Rect r = cellRects[droppingBubbles[i][0]][droppingBubbles[i][1]];
			        Rect bx = bubbleRects[droppingBubbles[i][0]][droppingBubbles[i][1]];
			        Rect r0 = new Rect(r.left, r.top + offset, r.right,
						r.bottom + offset);
			        Rect bx0 = new Rect(bx.left, bx.top + offset, bx.right, bx.bottom + offset);
			       int type = droppingBubbles[i][2];
			       if(type>=0){
		                canvas.drawBitmap(resources.pieceBitmaps[type], null, bx0,p);
		                canvas.drawBitmap(resources.bubbleBitmaps[type], null, r0, p);
			       }
			    }
			}
		}
	 	
	 	
	 	/**
	 	 * Result screen, drawn only in NEW_RECORD or GAME_OVER: a picture inside a box inset 11%
	 	 * across and 20% down, then three labelled rows of eight digits for score, bestScore and
	 	 * levelScore.
	 	 */
	 	private void drawScore(Canvas canvas){
	 		
	 		Bitmap bmp = null;
	 		
	 		if (activity.state == NEW_RECORD) 
				bmp = activity.resources.effectNewRecord;
			else if (activity.state == GAME_OVER) 
	  				bmp = activity.resources.effectFighting;
			else return;
		
				int borderH = (int)(screenWidth * 0.11);
			int borderV = (int)(screenHeight * 0.20);
		  Rect r = new Rect(borderH, borderV, screenWidth - borderH,
		                        screenHeight - borderV);
		   
		  // The picture takes 90% of the box width, centred by the 5% offset, with a 234:123
		  // aspect.
		  int w = (int)(r.width() * 0.9);
		  int h = w * 123 / 234 ;
		
		  int left = r.left + (int)(r.width() * 0.05);
		  int top = r.top;
		 
		  Rect r1 = new Rect(left, top, left + w, top + h);
		  canvas.drawBitmap(bmp, null, r1, null);	   
  
		  // Digit cells are an eleventh of the picture width; each label is three cells wide and
		  // its digits start at its right edge.
		  int fontw = w / 11;
		  int wordH = (int) (fontw * 1.5);
		  // label and digit rows start below the result image
		  int digitTop = r1.bottom + (int) (fontw * 1.25);
		  int wordTop = r1.bottom + fontw;
		  Rect tr = new Rect(left, wordTop, left + 3 * fontw, wordTop + wordH);
		  canvas.drawBitmap(resources.effectWordChengji, null, tr, null);
		  for (int q = 0; q < 8; q++) {
		      Rect dr = new Rect(tr.right + q * fontw, digitTop,
		                      tr.right + q * fontw + fontw, digitTop + fontw);
		      // Place value for position q, from 10^7 down to 1, so 1234 shows as 00001234 and
		      // larger values show only their last eight digits.
		      int pp = (int) Math.pow(10, 8 -q - 1);
		      int index = score / pp % 10;          
		      drawDigit(dr, canvas, index, null);
		  }
		   
		  // Each following row sits two digit cells lower.
		  digitTop += 2 * fontw;
		  wordTop += 2 * fontw;
		  tr = new Rect(left, wordTop, left + 3 * fontw, wordTop + wordH);
		  canvas.drawBitmap(resources.effectWordZuigao, null, tr, null);
		  for (int q = 0; q < 8; q++) {
		      Rect dr = new Rect(tr.right + q * fontw, digitTop,
		                      tr.right + q * fontw + fontw, digitTop + fontw);
		      int pp = (int) Math.pow(10, 8 -q - 1);
		      int index = bestScore / pp % 10;          
		      drawDigit(dr, canvas, index, null);
		  }	
		  
		  digitTop += 2 * fontw;
		  wordTop += 2 * fontw;
		  tr = new Rect(left, wordTop, left + 3 * fontw, wordTop + wordH);
		  canvas.drawBitmap(resources.effectWordLeiji, null, tr, null);
		  for (int q = 0; q < 8; q++) {
		      Rect dr = new Rect(tr.right + q * fontw, digitTop,
		                      tr.right + q * fontw + fontw, digitTop + fontw);
		      int pp = (int) Math.pow(10, 8 -q - 1);
		      int index = levelScore / pp % 10;          
		      drawDigit(dr, canvas, index, null);
		  }  
	 		
	 	}
	 	
	 	
	   /**
	    * Tiles sideBox1 squares along each frame rect, stepping by the square's side; a tile can
	    * overhang the end of its rect because only its starting edge is tested.
	    */
	   private void drawWalls(Canvas canvas){	      
	        Paint p=new Paint();

	        int x, y, h;
	     
	        x = topBar.left;
	        y = topBar.top;
	        h = topBar.height();
	        while(x < topBar.right){
	            canvas.drawBitmap(this.resources.sideBox1, null, new Rect(x, y, x + h, y + h), p);
	            x += h;
	       }

	        // A row of 5 px tiles marks the top edge of launchArea.
	        x = launchArea.left;
	        y = launchArea.top;
	        h = 5;
	        while(x < launchArea.right){
	            canvas.drawBitmap(this.resources.sideBox1, null, new Rect(x, y, x + h, y + h), p);
	            x += h;
	        }

	        // A translucent vertical gradient at alpha 80 covers launchArea; its ramp spans twice
	        // the area's height from its top, so only the first half of it shows.
	        p.setAlpha(80);
	        int[] colors = { Color.rgb(0, 0, 200), Color.rgb(200, 200, 200), Color.rgb(0, 100, 0) };
	        p.setShader(new LinearGradient(launchArea.centerX(), launchArea.top, launchArea.centerX(), 
	                                    launchArea.bottom + launchArea.height(),
	                                    colors, null, Shader.TileMode.REPEAT));
	        canvas.drawRect(launchArea, p);
	        p.setAlpha(255);
	        
	        
	        x = leftWall.left;
	        y = leftWall.top;
	        h = leftWall.width();
	        while(y < leftWall.bottom) {
	            canvas.drawBitmap(this.resources.sideBox1, null, new Rect(x, y, x + h, y + h), p);
	            y += h;
	        }

	        x = rightWall.left;
	        y = rightWall.top;
	        h = rightWall.width();
	           while(y < rightWall.bottom) {
	            canvas.drawBitmap(this.resources.sideBox1, null, new Rect(x, y, x + h, y + h), p);
	            y += h;
	        }

	        x = bottomBar.left;
	        y = bottomBar.top;
	        h = bottomBar.height();
	           while(x < bottomBar.right) {
	            canvas.drawBitmap(this.resources.sideBox1, null, new Rect(x, y, x + h, y + h), p);
	            x += h;
	        }
	    }
	
	    /**
	     * Sets the flags given to the three threads; called from surfaceCreated and resume.
	     */
	    private void startThreads() {
	    	    drawThread.drawing = true;
	        logicThread.active = true;
	        updateThread.active= true;
	        
	    }

		/**
		 * Draws the score popup and the banners, each fading with the count it has left.
		 */
		private void drawHud(Canvas canvas){			
			Paint p = new Paint();
			if (scoreFadeTicks > 0) {
				p.setAlpha(255 * scoreFadeTicks / scoreFadeDuration);
				Rect r = scoreRect;
				// The plus sign and each digit are squares as tall as scoreRect, laid left to
				// right, so "+50" takes three squares.
				int width = r.height();
				Rect dr = new Rect(r.left, r.top, r.left + width, r.bottom);
				canvas.drawBitmap(activity.resources.effectAddSign, null, dr, p);
				
	            String s = lastScore + "";
	            for (int q = 0; q < s.length(); q++) {
	                int index = Integer.parseInt(s.substring(q, q + 1));
	                Rect r2 = new Rect(r.left + width + q * width, r.top, 
	                                r.left + width + width + q * width, r.bottom);
					drawDigit(r2, canvas, index , p);
	            }
			}		

			if (levelUpTicks > 0) {
	            p.setAlpha(255 * levelUpTicks / levelUpDuration);
				canvas.drawBitmap(this.activity.resources.effectLevelUp, null, levelUpRect, p);
			}

			if (fullFailTicks > 0) {
	            p.setAlpha(255 * fullFailTicks / fullFailDuration);
				canvas.drawBitmap(this.activity.resources.effectFullFail, null, fullFailRect, p);
			}

			if (waterOverTicks > 0) {
	            p.setAlpha(255 * waterOverTicks / waterOverDuration);
				canvas.drawBitmap(this.activity.resources.effectWaterOver, null, waterOverRect, p);
			}

			if (goodTicks > 0) {
	            p.setAlpha(255 * goodTicks / goodDuration);
				canvas.drawBitmap(this.activity.resources.effectGood, null, goodRect, p);
			}
		}

		/**
		 * levelScore needed to pass the current stage: 10000 at stage 1, 30000 at stage 2, then
		 * stage * stage * 20000, so 180000 at stage 3.
		 */
		private int getLevelThreshold() {
            int thresh = stage * stage * 20000;
            
            if(stage == 1)
                    thresh = 10000;
            
            if(stage == 2)
                    thresh = 30000;
            
             return thresh;
        }
	
		/**
		 * Raises the stage by at most one per call, only when levelScore is strictly above the
		 * threshold, and stores it with setMaxLevelOpened. levelScore is not reset, so the next
		 * call compares the same running total with the higher threshold.
		 */
		private void checkLevelUp() {
			int criticalScore = getLevelThreshold();
	   
	        if(levelScore > criticalScore) {
	                stage++;
	                
	                GameUtils.setMaxLevelOpened(activity, stage);
	              levelUpTicks = levelUpDuration;
	                layoutRect(levelUpRect);
	        }
		}
	
	    /**
	     * Moves the ball one step along its direction, bounces it off the side walls and then lets
	     * snapBall decide whether it sticks.
	     */
	    private synchronized void moveFlyingBall()  {
	            if (flyingRect == null) {return;}
	            
	            int x1 = flyingCenter.x;
	            int y1 = flyingCenter.y;
	            int x2 = flyingRect.centerX();
	            int y2 = flyingRect.centerY();
	            // The position is recomputed from flyingCenter on every call: the target distance
	            // is the distance already covered plus a step of bubbleRadius / 2 capped at 5, and
	            // dx, dy are what is still missing to reach the direction times that distance.
	            // With direction (0.6, -0.8) and the ball at offset (3, -4), 5 px out, the target
	            // is 10 px at (6, -8), so dx is 3 and dy is -4.
	            float velocity = Math.min((int) (bubbleRadius * 0.5), 5);
	            float covered = (float)Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
	            velocity += covered;
	            int dx = (int) (dirX * velocity - (x2 - x1));
	            int dy = (int) (dirY * velocity - (y2 - y1));

	            flyingRect.left += dx;
	            flyingRect.right += dx;
	            flyingRect.top += dy;
	            flyingRect.bottom += dy;

	            // A side wall clamps the ball flush against it, flips dirX and starts a new leg
	            // from the new centre.
	            if (flyingRect.left < playRect.left) {
	                flyingRect.left = playRect.left;
	                flyingRect.right = playRect.left + bubbleRadius * 2;
	                dirX *= -1;
	                flyingCenter = new Point(flyingRect.centerX(), flyingRect.centerY());
	            }
	            if (flyingRect.right > playRect.right ) {
	            	flyingRect.right = playRect.right;
	            	flyingRect.left = playRect.right - bubbleRadius * 2;
	                dirX *= - 1;
	                flyingCenter = new Point(flyingRect.centerX(), flyingRect.centerY());
	            }
	            // The top wall clamps without bouncing; snapBall then sees a top within 1 px of
	            // playRect.top as reaching row 0.
	            if(flyingRect.top < playRect.top){
	            	flyingRect.top = playRect.top;
	            	flyingRect.bottom = playRect.top + bubbleRadius * 2;
	            }

	            flyingRectScaled = GameUtils.shrinkRect(flyingRect, 0.6f);
	            snapBall();
	            
	            // snapBall may have cleared flyingRect. Touching a side wall sets bounceTicks to 1,
	            // and tick() then skips movement for three calls (1, 2, 3, then back to 0).
	            if(flyingRect != null && (flyingRect.left == playRect.left || flyingRect.right == playRect.right))
	            	bounceTicks = 1;
	        
	    }
	
		
		boolean busy;
	    /**
	     * Fixes the flying ball into grid once it reaches the top or comes within one diameter of
	     * a bubble, scores the landing and ends the flight; returns whether the ball stopped. The
	     * grid array is locked while it is edited.
	     */
	    private synchronized boolean snapBall( ) {
	    	boolean connect = false;
	    	Point landingPoint=null;
	    	  synchronized(grid){
	              if (flyingRect != null) {
	              if (Math.abs(flyingRect.top - playRect.top) <= 1) {
	                  // Nearest slot of the shifted row 0, rounding to the closer one. With
	                  // bubbleRadius 10, playRect.left 0 and centre x 55: relLeft 35, col 1, off
	                  // 15, so slot 2, whose centre is at 60.
	                  int relLeft = flyingRect.centerX() - playRect.left - bubbleRadius * 2;
	                  int col = relLeft / (bubbleRadius * 2);
	                  int off = relLeft - bubbleRadius * col * 2;
	                  if (off > bubbleRadius) col += 1;
	                  // Clamped to colCount - 2 because the last slot of a shifted row never takes
	                  // a bubble.
	                  if (col >= colCount - 1) col = colCount - 2;
	                  // A taken slot sends the ball to a free neighbour chosen by findLandingCell;
	                  // with none free, landingPoint stays null and the ball is dropped.
	                  if (grid[0][col] >= 0) {
	                      landingPoint = findLandingCell(0, col);
	                      if (landingPoint != null) {
	                          grid[landingPoint.x][landingPoint.y] = flyingColor;
	                          connect = true;
	                      }
	                      else connect = true;
	                  }
	                  else {
	                      landingPoint = new Point(0, col);
	                      grid[0][col] = flyingColor;
	                      connect = true;
	                  }
	              }         
	              else connect = false;       
	              if (! connect) {
	                  int x1 = flyingRect.centerX();
	                  int y1 = flyingRect.centerY();
	                  // stop at the first bubble close enough to stick to
	                search:
	                for (int i = 0; i < rowCount; i++)
	                      for (int j = 0; j < colCount; j++) {
	                          if (grid[i][j] >= 0) {
	                              int x2 = cellRects[i][j].centerX();
	                              int y2 = cellRects[i][j].centerY();
	                              int len = (int)(Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1)));
	                              // Centres closer than one diameter count as contact; the
	                              // row-major scan stops at the first such bubble, which need not
	                              // be the nearest.
	                              if (len < bubbleRadius * 2) {
	                                landingPoint = findLandingCell(i, j);
	                               if (landingPoint != null) {
	                                    grid[landingPoint.x][landingPoint.y] = flyingColor;
	                                    connect = true;
	                               }
	                               else connect = true;
	                                break search;
	                              }
	                         }
	                     }
	              }
	              
	              if(connect){
	      			 // A ball with no free cell is dropped. Only if that happens inside launchArea
	      			 // is waterOverRect shown.
	      			 if (landingPoint == null) {
	       				if(launchArea.contains(flyingRect.centerX(), flyingRect.centerY())){
	       					showBanner(1);
	       				}
	       			 }
	       			else{
	       				landBall(landingPoint);
	       			}
	                  // The flight ends either way; busy is cleared before checkBoardState runs,
	                  // so a banner it starts can set busy again.
	                  flyingRect = null;
	                  flyingRectScaled = null;
	                  flyingColor = -1;
	                  busy = false;      
	                  checkBoardState();
	              }  
	              }
	          }
	    	  return connect;
	     }

	    
	    /**
	     * Runs after each landing. A full bottom screen row shows the banner in fullFailRect. An
	     * empty row 0 counts as a cleared board and adds level * 500 + 500 on top of lastScore, so
	     * level 2 adds 1500 and the popup shows the combined amount.
	     */
	    private void checkBoardState(){
	    	
	    	int maxCol = colCount;
	    	
	    	// The last screen row has index rowCount - 1. When rowCount is odd that index is even,
	    	// which makes it a shifted row with one usable slot fewer.
	    	if(rowCount % 2 == 1)
	    		maxCol--;
	    	
	    	boolean topEmpty = true;
	    	boolean bottomFull = true;
	    	
	    	// Both tests look only at the first maxCol slots of their rows.
	    	for (int i = 0; i < maxCol; i++) {
	    		if(grid[rowCount - 1][i] == -1) bottomFull = false;
	    		if(grid[0][i] >= 0) topEmpty = false;
	    	}
	    		
	    	// A full last row shows the fail banner, and updateAnimations later rebuilds the
	    	// board.
	    	if(bottomFull)
	    		showBanner(2);
	    	
	    	if(topEmpty){
	    		int increase = level * 500 + 500;
	    		lastScore += increase;
	            score += increase;
	            levelScore += increase;
	            
	            // Laid out again so the popup is wide enough for the larger lastScore.
	            layoutRect(scoreRect);
	            checkLevelUp();
	            
				// The good banner blocks shots until updateAnimations starts the new round.
				goodTicks = goodDuration;
				layoutRect(goodRect);
				busy = true;
	    	}
	    	
	    }
	 
	    /**
	     * level sets the round length and the key bestScore is kept under; totalScoreLevel is the
	     * key levelScore is kept under.
	     */
	    int level, bestScore, totalScoreLevel = 999999;
	   
	    /**
	     * Builds a new board and waiting ball and allows shots again, unless the round time has
	     * run out.
	     */
	    final void startNewRound(){	    	
	    	if(elapsedTicks < totalTicks){
	    		buildGrid();
	    		prepareShooter();
	    		busy = false;
	    	}
	    }

	    /**
	     * colorSet holds colorCount consecutive colour indices, wrapping after 6: a start of 5
	     * with 4 colours gives 5, 6, 0, 1. The first startRows screen rows are filled across
	     * startCols slots from a random slot; every other cell is -1.
	     */
	    private void buildGrid() {
	        colorSet = new int[colorCount];
	        // Random starting colour out of seven.
	        int ix = random.nextInt(7);
	        for(int i = 0; i < colorCount; i++) {
	            int cc = ix + i;
	            if (cc >= 7) cc -= 7;
	            colorSet[i] = cc;
	        }
	        
	        // Needs colCount greater than startCols, or nextInt gets a non-positive bound.
	        int startLeftColumn = random.nextInt(colCount - startCols);
	        // startRightColumn is at most colCount - 2, so the last slot, which even rows never
	        // use, is never seeded.
	        int startRightColumn = startLeftColumn + startCols - 1;
	        // Inset of bubbleRects on each side, 40% of the radius: with bubbleRadius 10 the piece
	        // is drawn 12 px wide inside a 20 px cell.
	        int shadow = (int) (bubbleRadius * 0.4);

	        grid = new int[rowCount][colCount];
	        cellRects = new Rect[rowCount][colCount];
	        bubbleRects = new Rect[rowCount][colCount];
	        
	        for(int row = 0; row < rowCount; row++) {
	            for(int col = 0; col < colCount; col++) {
	                if (row < startRows && col >= startLeftColumn && col <= startRightColumn)
	                        grid[row][col] = colorSet[random.nextInt(colorCount)];
	                else 
	                    grid[row][col] = -1;

	                // Slots are one diameter apart from playRect.left, rows rowHeight apart from
	                // playRect.top, and even rows shift right by a radius. With bubbleRadius 10,
	                // rowHeight 17 and playRect at (0, 100), cell (1, 2) starts at (40, 117) and
	                // cell (0, 2) at (50, 100).
	                int left = col * bubbleRadius * 2+ playRect.left;
	                int top = row * rowHeight+ playRect.top;
	        
	                if (row % 2 == 0) left += bubbleRadius;
	                
	                cellRects[row][col] = new Rect(left, top, left + bubbleRadius * 2, top + bubbleRadius * 2);
	                bubbleRects[row][col] = new Rect(left + shadow, top + shadow, left + bubbleRadius * 2 - shadow, top + bubbleRadius * 2 - shadow);	                
	            }
	        }
	    }
	  
	    /**
	     * Chooses the next colour from colorSet and puts the waiting ball in a random slot along
	     * the bottom of launchArea. launchArea is as wide as colCount diameters, so every slot
	     * fits inside it.
	     */
	    private void prepareShooter() {	    	
	        int ix = random.nextInt(colorCount);
	        nextColor = colorSet[ix];

	        int col = random.nextInt(colCount);
	        int left = launchArea.left + bubbleRadius * col * 2;
	        int top = launchArea.bottom - bubbleRadius * 2;
	        int right = launchArea.left + bubbleRadius * (col + 1) * 2;
	        int bottom = launchArea.bottom;

	        nextBubbleRect = new Rect(left, top,right, bottom);
	        nextBubbleScaled = GameUtils.shrinkRect(nextBubbleRect, 0.6f);
	    }
	    
	    /**
	     * Clears the threads' drawing and active flags but leaves running set, unlike stop; only a
	     * PLAYING game becomes PAUSED, so the result screens keep their state.
	     */
	    public final void pause() {
    	drawThread.drawing = false;
    	logicThread.active   = false;  
    	updateThread.active= false;
      if (activity.state == PLAYING)
		  activity.state = PAUSED;
    }
	    
	    
	    /**
	     * Sets up a new game: restores the best and accumulated scores, clamps the settings, sizes
	     * bubbles to the screen and builds the first board. colCount, the slot count across, is
	     * kept in 5..20, and colorCount in 3..7 to match the seven colours.
	     */
	    public final void startGame(int level, int colCount, int colorCount, int startRows, int startCols) {
	        this.level = level;
	        // bestScore is read under this level, levelScore under the shared totalScoreLevel key.
	        bestScore = GameUtils.getScore(activity,this.level);
	        levelScore = GameUtils.getScore(activity,totalScoreLevel);
	        score = 0;
	        lastScore = 0;
	        scoreFadeTicks = 0;
	        fullFailTicks = 0;
	        levelUpTicks = 0;
	        goodTicks = 0;
	        waterOverTicks = 0;	        
        
	        // Round length grows by 100 ticks per level: level 1 gives 700, level 5 gives 1100.
	        totalTicks = (this.level * 10 + 60) * 10;
	        elapsedTicks = 0;
	       
          	        
	        this.colCount = colCount;	        
	        this.colorCount = colorCount;
	        this.startCols = startCols;
	        this.startRows = startRows;
	        this.minCount = 10;
	  
	        if (this.colorCount > 7)
	        	this.colorCount= 7;
	      if (this.colorCount < 3) 
	    	  this.colorCount = 3;	    	
	      if (this.colCount < 5)
	    	  this.colCount = 5;
      if (this.colCount> 20) 
        this.colCount = 20;
			if (this.minCount< 3)
				this.minCount= 3;

      // bannerSize is the height of boardRect; everything else is laid out below it.
      int bannerSize = GameUtils.iconSize(screenWidth);
      boardRect = new Rect(0, 0, screenWidth, bannerSize);
      
	        // First guess fills the screen width: 320 px and 10 slots give radius 16 and rowHeight
	        // 27.
	        bubbleRadius = screenWidth / this.colCount / 2;
        rowHeight = (int)(bubbleRadius * Math.sqrt(3));
        // Layout is recomputed only when bubbles are at least 6 px and at least 6 screen rows fit.
        // Otherwise rowCount and every layout rect keep their earlier values.
        if (bubbleRadius >= 6) {
        
        // Rows that fit below the banner after reserving four radii for the first row and the
        // launch area: taking bannerSize as 48, (480 - 48 - 64) / 27 + 1 gives 14 rows.
        int h = (screenHeight - bannerSize - bubbleRadius*4) / rowHeight + 1;
        
        if (h >= 6) {
        this.rowCount = h;
        
        // startRows ends between 2 and rowCount - 2, and startCols ends below colCount, as
        // buildGrid's nextInt needs.
        if (this.startRows < 2) this.startRows = 2;
        if (this.startCols < 2) this.startCols = 2;
        if (this.startRows + 2 >= rowCount) this.startRows = rowCount - 2;
        if (this.startCols + 1 >= this.colCount) this.startCols = this.colCount - 1;
      
	      // With under 30 px of side margin the radius shrinks to free about 30 px: width 320,
	      // radius 16 and 10 slots leave 0, so the radius drops by 30 / 10 / 2 + 1 = 2 to 14 and
	      // rowHeight to 24. rowCount is not recomputed after this.
	      int spaceV = screenWidth - bubbleRadius * 2 * this.colCount;
	        if (spaceV < 30) {
	            int spaceV1 = 30 - spaceV;
	            spaceV1 = spaceV1 / this.colCount / 2 + 1;
	            bubbleRadius -= spaceV1;
	            rowHeight = (int)(bubbleRadius * Math.sqrt(3));
	        }


	        // The same is done for a vertical margin under 35 px; continuing the example, 480 - 48
	        // - 24 * 13 - 56 = 64, so nothing changes.
	        int spaceH = screenHeight - bannerSize - rowHeight * (rowCount - 1) - bubbleRadius * 4;
	        
	        if (spaceH < 35) {
	            int spaceH1 = 35 - spaceH;
	            spaceH1 = spaceH1 / rowCount / 2 + 1;
	            bubbleRadius -= spaceH1;
	            rowHeight = (int)(bubbleRadius * Math.sqrt(3));
	        }

	        spaceV = screenWidth - bubbleRadius * this.colCount * 2;
	        spaceH = screenHeight - bannerSize - rowHeight * (rowCount - 1)
	                - bubbleRadius * 4;
	        
	        // Half the side margin centres the grid, and the top offset h0 is the smaller of half
	        // the vertical margin and that, below the banner. In the example m is 20 and h0 is
	        // min(32, 20) + 48 = 68, so playRect spans x 20..300 and y 68..408, and launchArea
	        // runs down to 480 - 68 + 48 = 460.
	        int m = spaceV / 2;
	        int h0 = Math.min(spaceH / 2, m) + bannerSize;

	        playRect = new Rect(m, h0, m + bubbleRadius * 2 * this.colCount,
	                        h0 + bubbleRadius * 2 + rowHeight * (rowCount - 1));
	        
	        launchArea = new Rect(playRect.left, playRect.bottom, playRect.right, screenHeight - h0 + bannerSize);
	     
	        gridRect = new Rect(playRect.left, playRect.top, playRect.right, launchArea.bottom);

	        // The frame fills what is left: topBar between banner and grid, bottomBar under
	        // launchArea, and the walls beside gridRect; in the example the walls are 20 px wide
	        // and bottomBar 20 px high.
	        topBar = new Rect(0, bannerSize, screenWidth, h0);
	        bottomBar = new Rect(0, gridRect.bottom, screenWidth, screenHeight);
	        leftWall = new Rect(0, gridRect.top, gridRect.left, gridRect.bottom);
	        rightWall = new Rect(gridRect.right, gridRect.top, screenWidth, gridRect.bottom);
        }
        }
   
	        // buildGrid and prepareShooter read playRect and launchArea, which only the layout
	        // branch above sets.
	        buildGrid();
	        prepareShooter();
	      
	        busy = false;
	    }

	 
	    /**
	     * Draws one frame back to front: background, blue tint, grid, logo frame, waiting and
	     * flying balls, walls, pop and drop animations, the two progress bars, then the popup,
	     * banners and result screen on top.
	     */
	    public final void render(Canvas canvas) {
	    	Paint p=new Paint();
	    	Rect screenRect = new Rect(0, 0, screenWidth, screenHeight);
      	p.setColor(Color.BLUE);
	    	p.setAlpha(255);
	    	
      	// A null bgRect draws the whole bitmap stretched to the screen.
      	canvas.drawBitmap(this.resources.gameBackground, bgRect, screenRect, p);
      	
      	// The blue paint at alpha 100 tints the background.
      	p.setAlpha(100);
      	canvas.drawRect(screenRect, p);
      
      	drawGrid(canvas);    
      	
      ResourceBitmaps.drawGradientFrame(canvas, this.boardRect, this.resources.gameLogo);
 
      	if (nextColor >= 0 && nextBubbleRect != null) {
	                Paint px = new Paint();
	                canvas.drawBitmap(resources.pieceBitmaps[nextColor],null, nextBubbleScaled,px);
	                canvas.drawBitmap(resources.bubbleBitmaps[nextColor],null, nextBubbleRect,px);
	        }
	       if (flyingColor >= 0 && flyingRect != null) {
	                Paint px = new Paint();
	                canvas.drawBitmap(resources.pieceBitmaps[flyingColor],null, flyingRectScaled,px);
	                canvas.drawBitmap(resources.bubbleBitmaps[flyingColor],null, flyingRect,px);
	        }
	        
	        drawWalls(canvas);
	        
	        drawPopAnimation(canvas);

	        // Time bar in topBar: the yellow part is the remaining fraction of 90% of the bar
	        // width. Width 320, totalTicks 700 and elapsedTicks 350 give 144 px of a 288 px bar.
	        if (totalTicks > 10) {
	        	    int leftwidth =(int)( (topBar.width() * totalTicks - topBar.width() * elapsedTicks) /totalTicks * 0.9);
	        	    int wholeWidth =(int)(topBar.width() * 0.9);
	        	    int STICK_HEIGHT =(int)( topBar.height() * 0.6);
	            int LEFT = (int) (topBar.width() * 0.05);
	        	    int TOP = (int) (topBar.top + topBar.height() * 0.2);
	        	    
	        	    RectF fullBar = new RectF(LEFT, TOP, wholeWidth + LEFT, TOP + STICK_HEIGHT);
	                
	        	    RectF leftBar = new RectF(LEFT + 2, TOP + 2, leftwidth + LEFT - 2, TOP + STICK_HEIGHT - 2);
	                
	                
	                Paint hp = new Paint();
	                
	                hp.setColor(Color.RED);    
	                canvas.drawRoundRect(fullBar, 3, 3, hp);
	                
	                hp.setColor(Color.YELLOW);    
	                
	                canvas.drawRoundRect(leftBar, 2, 2, hp);
	        }
	        
	      
	        // Bar in bottomBar for levelScore against the current threshold: width 320, levelScore
	        // 5000 and threshold 10000 give 144 of 288 px.
	        int gx = getLevelThreshold();
	        if (gx > 0) {
	        		int leftWidth = (int) (bottomBar.width() * levelScore / gx * 0.9);
	            int fullWidth = (int)(bottomBar.width() * 0.9);
	        		int fullHeight = (int)(bottomBar.height() * 0.6);
	            int fullX = (int)(bottomBar.width() * 0.05);
	        		int fullY = (int)(bottomBar.top + bottomBar.height() * 0.2);
	        		
	        		
	            RectF fullRect = new RectF(fullX, fullY, fullWidth + fullX, fullY + fullHeight);
	                
	            RectF leftRect = new RectF(fullX + 2, fullY + 2, leftWidth + fullX - 2, fullY + fullHeight - 2);
	              
	                
	                Paint hp = new Paint();
	                
	                hp.setColor(Color.RED);    
	                canvas.drawRoundRect(fullRect, 3, 3, hp);
	                
	                hp.setColor(Color.YELLOW);    
	                canvas.drawRoundRect(leftRect, 2, 2, hp);
	            
	        }

	        drawHud(canvas);
	        drawScore(canvas);	        
    }

	    /**
	     * Clears the running flags as well as the ones pause clears.
	     */
	    public final void stop() {
	        drawThread.drawing = false;
	        logicThread.active   = false;  
	        updateThread.active= false;
	        
	        drawThread.running = false;
	        logicThread.running = false; 
	        updateThread.running = false;
	    }

	    /**
	     * Acts only from PAUSED, setting the thread flags again and returning to PLAYING.
	     */
	    public final void resume() {
	    	if(activity.state == PAUSED){
	    			startThreads();
         		activity.state = PLAYING;
	    	}
	    }

	    /**
	     * Counts down the pop fade, then the drop animation. When the pop fade ends with bubbles
	     * dropping, the drop phase starts and the sound plays; the drop counter is decremented in
	     * the same call, so it effectively starts at dropDuration - 1.
	     */
	    public final void updateFade() {
	    	
	    	
	        if (popFadeTicks > 0) {
	            popFadeTicks--;
	            if (popFadeTicks == 0) {
	                poppedBubbles = null;
	                if (droppingBubbles != null && droppingBubbles.length > 0) {
	                        dropTicks = dropDuration;
	                      
	                        activity.musicPlayer.playDone(activity.soundEnabled);
	                }
	            }
	        }
	        if(this.dropTicks > 0){
		        this.dropTicks--;
		        // The dropped bubbles are forgotten once their animation ends.
		        if (dropTicks == 0)
		            droppingBubbles = null;
	        }     
	    }


		/**
		 * Outside a bounce pause, moves the ball up to four steps per call; each step returns at
		 * once after snapBall has cleared flyingRect, so a landing ends the remaining steps. With
		 * bubbleRadius 10 the ball covers about 20 px per call.
		 */
		public final synchronized void tick() {
	        if(bounceTicks > 0){
        		bounceTicks++;
	        		if(bounceTicks == 4)
	        			bounceTicks = 0;
        	}else{
        		moveFlyingBall();
        		moveFlyingBall();
        		moveFlyingBall();
        		moveFlyingBall();
        	}
	    }

	    /**
	     * Calls of updateAnimations left during which onTouchEvent ignores taps.
	     */
	    int inputLockTicks;
		
	    /**
	     * Handles taps and drags; always returns true, so the view takes every event.
	     */
	    @Override
		public final boolean onTouchEvent(MotionEvent event) {
	    	
				if(event.getAction() == MotionEvent.ACTION_DOWN){
	    			if(this.inputLockTicks > 0) return true;		

					if (activity.state == PLAYING) {
						int x = (int) event.getX();
						int y = (int) event.getY();
	    			
						dragging = false;	    			
					
						if (activity.state == PLAYING && !busy && nextColor >= 0) {
							// A tap inside playRect fires the waiting ball towards the tap point.
							// Taps within 2 px of the ball's centre do not fire, but the sound
							// plays for any tap in playRect.
							if (playRect.contains(x, y)) {
								int bx = nextBubbleRect.centerX();
								int by = nextBubbleRect.centerY();
								
								float vx = x - bx;
								float vy = y - by;
							
							
								float dist = (float) Math.sqrt(vx * vx + vy * vy);	    								
								if (!(dist <= 2)) {
									busy = true;
									flyingCenter = new Point(bx, by);
									flyingRect = new Rect(nextBubbleRect.left,nextBubbleRect.top,nextBubbleRect.right,nextBubbleRect.bottom);
									flyingRectScaled = GameUtils.shrinkRect(flyingRect, 0.6f);									
									// Normalised to length 1: a tap 30 px right of and 40 px above
									// the ball's centre gives (0.6, -0.8).
									dirX = (x - bx) / dist;
									dirY = (y - by) / dist;
									flyingColor = nextColor;
									// The next ball is prepared at once, in a new random slot,
									// while this one flies.
									prepareShooter();	
								}	
								activity.musicPlayer.playCombo(activity.soundEnabled);
							}
		    				
							// A tap on the waiting ball starts a drag that ACTION_MOVE follows.
							if (launchArea.contains(x, y) ){
				    			if (nextBubbleRect != null){	    				
					    			if (nextBubbleRect.contains(x, y)){	    					
					    				dragging = true;	    					
					    			}
				    			}
		    				}	
	    				}
					}
					
					// Any tap on a result screen returns to level select.
					if (activity.state == NEW_RECORD) {
						pause();
						activity.state = 0;
						activity.handler.sendEmptyMessage(SHOW_LEVEL_SELECT);
		    		}					
					if (activity.state == GAME_OVER) {
						pause();
						activity.state = 0;
						activity.handler.sendEmptyMessage(SHOW_LEVEL_SELECT);
		    		}	
				}	
			
				if(event.getAction() == MotionEvent.ACTION_MOVE && activity.state == PLAYING){
	    			int x = (int) event.getX();
	    			int y = (int) event.getY();
				    			
					if (activity.state == PLAYING && dragging) {								
						if(nextBubbleRect != null){
							// The ball is centred under the finger but kept inside launchArea and
							// at least 5 px below its top, under the strip of tiles drawn there;
							// on launchArea x 20..300, a touch at x 10 puts its left edge at 20.
							nextBubbleRect.left = Math.min(launchArea.right - bubbleRadius * 2, Math.max(x - bubbleRadius, launchArea.left));
							nextBubbleRect.right = nextBubbleRect.left + bubbleRadius * 2;
							nextBubbleRect.top = Math.min(launchArea.bottom - bubbleRadius * 2, Math.max(y - bubbleRadius, launchArea.top + 5));
							nextBubbleRect.bottom = nextBubbleRect.top + bubbleRadius * 2;
							nextBubbleScaled = GameUtils.shrinkRect(nextBubbleRect, 0.6f);
						}
	    			}
	    		}
	        return true;
	    }		
		
		@Override
	    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	    	
	    }

	    @Override
	    public final void surfaceCreated(SurfaceHolder holder) {
	    	
	    	// Without a known screen size, bgRect keeps its earlier value.
	    	if (screenHeight > 0 && screenWidth > 0) {
	    		
	    		int bw = resources.gameBackground.getWidth();
	    		int bh = resources.gameBackground.getHeight();
	    		// This is the background width that matches the screen's aspect at full bitmap
	    		// height. A 320 x 480 screen and a 600 x 800 bitmap give 533; since 533 * 1.2 >=
	    		// 600, bgRect is null and the whole bitmap is stretched. Only a bitmap
	    		// more than 1.2 times wider is cropped to its left part.
	    		int sw = screenWidth * bh / screenHeight;
	    		
	    		if (sw * 1.2 >= bw) {
	    			bgRect = null;
	    		} else {
	    			bgRect = new Rect(0, 0, sw, bh);
	    			bgWidth = bw;
	    			bgDirection = 0;
	    		}
	    	}
	    	
	    	// The flags are set only after bgRect is ready.
	    	startThreads();
	    }

	    @Override
	    public final void surfaceDestroyed(SurfaceHolder holder) {
	       // Losing the surface clears the thread flags and pauses a game in play.
	       pause();
	    }
}
