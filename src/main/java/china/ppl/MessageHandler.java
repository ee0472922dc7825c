/*
 * Switches the activity between screens on the UI thread in response to integer messages, which
 * the menu threads post. 1001 shows the menu, 1004 help, 1005 about, 1006 scores and 1008 level
 * select. 1002 and 1003 start a level, and 1009 picks a background. Views are built lazily on
 * first use, with their assets loaded just before construction, and then reused. currentView and
 * helpOpener record which screen is showing so that leaving help can return to level select.
 */
package china.ppl;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

final class MessageHandler extends Handler {
	final PPLActivity activity;

	MessageHandler(PPLActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message message) {
		switch (message.what) {
		case 1001:
			if (this.activity.mainMenuView == null) {
				this.activity.resources.loadMenuAssets();
				this.activity.mainMenuView = new MainMenuView(this.activity);
			}
			// If help was opened from levelSelectView, returning goes back to it through 1008
			// rather than to the menu.
			if ((this.activity.helpOpener == this.activity.levelSelectView)
					&& (this.activity.levelSelectView != null)) {
				// sendEmptyMessage only queues 1008, so helpOpener is cleared and showAd runs
				// before the level-select switch happens.
				sendEmptyMessage(1008);
				this.activity.helpOpener = null;
			} else {
				this.activity.setContentView(this.activity.mainMenuView);
				this.activity.currentView = this.activity.mainMenuView;
			}
			this.activity.showAd();
			break;
		case 1006:
			// Unlike the other screens, the score view loads no assets before it is built.
			if (this.activity.scoreView == null) {
				this.activity.scoreView
						= new BoardView(this.activity);
			}
			this.activity.setContentView(this.activity.scoreView);
			this.activity.currentView = this.activity.scoreView;
			this.activity.showAd();
			break;
		case 1005:
			if (this.activity.aboutView == null) {
				this.activity.resources.loadAboutAssets();
				this.activity.aboutView = new GameView(this.activity);
			}
			this.activity.setContentView(this.activity.aboutView);
			this.activity.currentView = this.activity.aboutView;
			this.activity.showAd();
			break;
		case 1004:
			if (this.activity.helpView == null) {
				this.activity.resources.loadHelpAssets();
				this.activity.helpView = new HelpView(this.activity);
			}
			this.activity.setContentView(this.activity.helpView);
			// Remembers whether help was opened from levelSelectView, for use by 1001.
			if (this.activity.currentView == this.activity.levelSelectView)
				this.activity.helpOpener = this.activity.levelSelectView;
			else
				this.activity.helpOpener = null;
			this.activity.currentView = this.activity.helpView;
			this.activity.showAd();
			break;
		case 1003:
			this.activity.startLevel(1);
			this.activity.showAd();
			break;
		case 1002:
			// The level comes from the "gamelevel" extra and is clamped to 0–9, so 12 becomes 9
			// and -3 becomes 0. With no bundle the level stays 0.
			int level = 0;
			Bundle bundle = message.peekData();
			if (bundle != null) {
				level = bundle.getInt("gamelevel");
				if (level < 0)
					level = 0;
				if (level > 9)
					level = 9;
			}
			this.activity.startLevel(level);
			this.activity.showAd();
			break;
		case 1008:
			if (this.activity.levelSelectView == null) {
				this.activity.resources.loadSelectAssets();
				this.activity.levelSelectView = new GameView2(this.activity);
			}
			this.activity.setContentView(this.activity.levelSelectView);
			this.activity.currentView = this.activity.levelSelectView;
			this.activity.showAd();
			break;
		case 1009:
			// This is the only case that does not call showAd.
			this.activity.pickBackground();
			break;
		}
	}
}
