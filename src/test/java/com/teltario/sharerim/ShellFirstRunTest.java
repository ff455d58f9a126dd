/*
 * Launches Main through ShellMainTest.launch and checks two first-run screens: the changelog
 * dialog, found by its "changelog" fragment tag, and ShareRimTutorialActivity. Each is shown on
 * the first launch but not on a second launch in the same test, so what the first launch stored
 * carries over. The tutorial test also walks its four pages with the arrow views and closes it
 * with downtext.
 */
package com.teltario.sharerim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** First run: the tutorial and the what's-new dialog, each shown once. */
@RunWith(RobolectricTestRunner.class)
public class ShellFirstRunTest {
    private Application app;

    @Before
    public void setUp() {
        // Drops any default handler left by an earlier test in this JVM.
        Thread.setDefaultUncaughtExceptionHandler(null);
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void whatsNewShowsOncePerVersion() {
        Main main = ShellMainTest.launch(app);
        DialogFragment changelog = (DialogFragment) main.getFragmentManager().findFragmentByTag("changelog");
        assertNotNull(changelog);
        ((AlertDialog) changelog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted before Main is launched again.
        ShadowLooper.idleMainLooper();

        Main again = ShellMainTest.launch(app);
        // The second launch shows no changelog.
        assertNull(again.getFragmentManager().findFragmentByTag("changelog"));
    }

    @Test
    public void tutorialWalksFourPagesOnFirstRunOnly() throws Exception {
        Main main = ShellMainTest.launch(app);
        Intent tutorial = ShellMainTest.started(main, ShareRimTutorialActivity.class.getName());
        assertNotNull(tutorial);

        ShareRimTutorialActivity activity = Robolectric.buildActivity(ShareRimTutorialActivity.class, tutorial).setup().get();
        // pageViews is private, so reflection reads the page views whose arrows are clicked.
        java.lang.reflect.Field field = ShareRimTutorialActivity.class.getDeclaredField("pageViews");
        field.setAccessible(true);
        java.util.List<View> pages = (java.util.List<View>) field.get(activity);
        assertEquals(4, activity.viewPager.getAdapter().getCount());
        // Each right arrow moves one page on: 0 to 1, 1 to 2, 2 to 3.
        for (int page = 0; page < 3; page++) {
            assertEquals(page, activity.getCurrentPage());
            pages.get(page).findViewById(R.id.imv_right).performClick();
        }
        assertEquals(3, activity.getCurrentPage());
        // The left arrow on the last page goes back to page 2.
        pages.get(3).findViewById(R.id.imv_left).performClick();
        assertEquals(2, activity.getCurrentPage());
        // Returns to the last page, where downtext finishes the tutorial.
        activity.viewPager.setCurrentItem(3);
        pages.get(3).findViewById(R.id.downtext).performClick();
        assertTrue(activity.isFinishing());

        Main again = ShellMainTest.launch(app);
        // The second launch starts no tutorial.
        assertNull(ShellMainTest.started(again, ShareRimTutorialActivity.class.getName()));
    }
}
