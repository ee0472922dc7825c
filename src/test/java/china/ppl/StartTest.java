package china.ppl;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashLeadsToMainMenu() throws Exception {
        PPLActivity activity = Robolectric.setupActivity(PPLActivity.class);
        assertTrue(activity.findViewById(android.R.id.content) != null);
        activity.startView.surfaceCreated(activity.startView.getHolder());
        long end = System.currentTimeMillis() + 3000;
        while (activity.currentView == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(activity.currentView instanceof MainMenuView);
    }
}
