/*
 * Compares the options menus of two activity classes on the same test campus. menuTitles opens the
 * campus with the given class, lets the activity fill an in-memory menu through
 * onPrepareOptionsMenu, and returns the item titles in menu order. The controller is closed in
 * finally, so a failed assertion does not leave the activity open for the next test.
 */
package com.beltavio.android.lbs.activities.ezm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import com.beltavio.android.backend.BackendTestHost;
import com.beltavio.android.lbs.LbsTestSupport;
import com.beltavio.android.lbs.activities.BELTAVIOLbsBaseActivity;
import com.beltavio.android.lbs.activities.generic.GenericLbsApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.List;

/** The EZM variant of the map app offers positioning in its menu, which the generic app hides. */
@RunWith(RobolectricTestRunner.class)
public class MigrosAppTest {

    private static List<String> menuTitles(Class<? extends BELTAVIOLbsBaseActivity> appClass) throws Exception {
        ActivityController<? extends BELTAVIOLbsBaseActivity> controller = LbsTestSupport.openLbsCampus(appClass);
        try {
            // RoboMenu is Robolectric's in-memory Menu. Calling onPrepareOptionsMenu directly
            // fills it without showing any menu.
            Menu menu = new RoboMenu(RuntimeEnvironment.getApplication());
            controller.get().onPrepareOptionsMenu(menu);
            List<String> titles = new ArrayList<String>();
            for (int i = 0; i < menu.size(); i++) {
                titles.add(menu.getItem(i).getTitle().toString());
            }
            // Both apps are checked to be on the "Campus" category, so the two menus are compared
            // in the same state.
            assertEquals("Campus", controller.get().getCurrentCategory().getLabel());
            return titles;
        } finally {
            BackendTestHost.close(controller);
        }
    }

    @Test
    public void theEzmAppOffersPositioning() throws Exception {
        assertTrue(menuTitles(MigrosApp.class).contains("Positioning"));
    }

    @Test
    public void theGenericAppHidesIt() throws Exception {
        assertFalse(menuTitles(GenericLbsApp.class).contains("Positioning"));
    }
}
