/*
 * Hosts the game as a single activity that switches its content view between screen views and
 * records the current one in currentView. The screens report through one shared handler, and
 * onKeyDown sends the back key to that handler according to which view is current. One bitmap
 * store and one sound manager are created in onCreate and shared by everything. The board view and
 * its assets are built lazily, on the first level start. An image picked from the gallery is saved
 * as a preference and reloaded as the common background.
 */
package china.ppl;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.mobwin.AdView;

public class PPLActivity extends Activity implements com.tencent.mobwin.a {

    // AD Related _______________________________________________________________________________
    AdView adView;
    View adContainer;
    // _____________________________________________________________________________ AD Related

    public int state = 0;
    boolean soundEnabled = false;

    View currentView;
    View helpOpener;
    PanelView startView;
    MainMenuView mainMenuView;
    BubbleGameView boardView;
    HelpView helpView;
    GameView2 levelSelectView;
    BoardView scoreView;
    GameView aboutView;
    
    SoundManager musicPlayer;

    public int timesFinished;

    ResourceBitmaps resources;

    Handler handler = new MessageHandler(this);

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {

        // Only a successful result is handled, so a cancelled pick leaves the stored path and the
        // background unchanged. Code 1009 matches the request sent by pickBackground.
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case 1009:
                    Uri uri = data.getData();
                    ContentResolver cr = this.getContentResolver();
                    Cursor cursor = cr.query(uri, null, null, null,
                            null);
                    // Reads the file path from the media data column of the first row and saves it
                    // under "background_pic". It then reloads, so every screen background points
                    // at the new bitmap.
                    cursor.moveToFirst();
                    String imgPath = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Images.Media.DATA));
                    cursor.close();

                    GameUtils.putPrefString(this, "background_pic", imgPath);
                    resources.loadBackground();

                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created first, because loading the splash assets and building the panel view both need
        // it.
        resources = new ResourceBitmaps(this);
        timesFinished = GameUtils.getTimesFinished(this);
        resources.loadSplashAssets();
        
        startView = new PanelView(this, handler, resources);
        setContentView(startView);
        
        musicPlayer = new SoundManager(this);        
        // 广告显示
        showAd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        musicPlayer.stopMusic();

        // boardView is still null if no level was ever started, hence the check.
        if (boardView != null)
            boardView.stop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed on the board, help, level select, about and score views. Any other
        // view, or no current view, falls through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (currentView != null)) {

            if (currentView == helpView) {
                handler.sendEmptyMessage(1001);
                return true;
            } else if (currentView == boardView) {
                // On the board, play is paused before message 1008 is sent. The other listed
                // screens only send 1001.
                if (boardView != null)
                    boardView.pause();
                handler.sendEmptyMessage(1008);                
                return true;
            } else if (currentView == levelSelectView) {
                handler.sendEmptyMessage(1001);
                return true;
            } else if (currentView == aboutView) {
                handler.sendEmptyMessage(1001);
                return true;
            } else if (currentView == scoreView) {
                handler.sendEmptyMessage(1001);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Music is paused here whether or not sound is enabled.
        musicPlayer.pauseMusic();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public final void startLevel(int levelId) {
        // The game bitmaps and the board view are built once, on the first level start, and reused
        // after that.
        if (boardView == null) {
            resources.loadGameAssets();
            boardView = new BubbleGameView(this, handler, resources);
        }

        // Setting PLAYING here lets onWindowFocusChanged pause and resume the board from now on.
        state = BubbleGameView.PLAYING;
        if(soundEnabled){
        musicPlayer.shuffleMusic();
        musicPlayer.playMusic();
        }
        // Levels 0 to 8 each pass their own four numbers. Any other id uses level 0's set but
        // keeps its own id, so 12 gives startGame(12, 5, 3, 3, 3).
        switch (levelId) {
  	    case 0:
  		boardView.startGame(levelId, 5, 3, 3, 3);
  		break;
  	    case 1:
  		boardView.startGame(levelId, 6, 3, 4, 4);
  		break;
  	    case 2:
  		boardView.startGame(levelId, 6, 4, 4, 4);
  		break;
  	    case 3:
  		boardView.startGame(levelId, 6, 5, 4, 4);
  		break;
  	    case 4:
  		boardView.startGame(levelId, 7, 5, 5, 5);
  		break;
  	    case 5:
  		boardView.startGame(levelId, 7, 6, 5, 5);
  		break;
  	    case 6:
  		boardView.startGame(levelId, 7, 6, 5, 6);
  		break;
  	    case 7:
  		boardView.startGame(levelId, 8, 7, 6, 6);
  		break;
  	    case 8:
  		boardView.startGame(levelId, 8, 7, 8, 7);
  		break;
  	    default:
  		boardView.startGame(levelId, 5, 3, 3, 3);
  		break;
  	}

        // currentView is updated so that the back key is routed for the board.
        setContentView(boardView);
        currentView = boardView;
    }

    public final void showAd() {
        // 创建广告View
        adView = new AdView(this);

        // Passes this activity to the ad view before the view is added.
        adView.a(this);

        // 将adView添加到屏幕
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        // The ad is laid over the current content, sized to itself and anchored to the top.
        params.gravity = Gravity.TOP;
        addContentView(adView, params);

        // adContainer refers to the same object as adView.
        adContainer = adView;
	adContainer.setVisibility(View.VISIBLE);// 使AdView展示

    }

    public final void pickBackground() {

        // Opens a picker over external-storage images. The chosen item comes back to
        // onActivityResult under request code 1009.
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 1009);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Play is paused on focus loss only while state is PLAYING. It is resumed on focus gain
        // only when state is PAUSED. Music follows focus only when sound is enabled.
        if ((!hasFocus) && (state == BubbleGameView.PLAYING) && (boardView != null)) {
            boardView.pause();
        }
        if (hasFocus && (state == BubbleGameView.PAUSED) && (boardView != null)) {
            boardView.resume();
        }
        
        if(!hasFocus){
            if(soundEnabled)
        	musicPlayer.pauseMusic();
        }else{
            if(soundEnabled)
        	musicPlayer.playMusic();
        }
    }
}
