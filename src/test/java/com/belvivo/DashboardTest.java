/*
 * Checks the dashboard activity under Robolectric: its title, one tile per entry of
 * activity_000_titles, the background image, the root view being emptied on destroy, tile clicks
 * and the options menu. launch builds and sets up a fresh Dashboard_000 before every test. It also
 * keeps the titles array and the tile container that the tests compare against.
 */
package com.belvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.ActionProviderWrapper;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private ActivityController<Dashboard_000> controller;
    private Dashboard_000 activity;
    private String[] titles;
    private ViewGroup tiles;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(Dashboard_000.class).setup();
        activity = controller.get();
        titles = activity.getResources().getStringArray(R.array.activity_000_titles);
        tiles = (ViewGroup) activity.findViewById(R.id.dashboard_layout);
    }

    @Test
    public void launchShowsTitleTilesAndBackground() {
        assertEquals("Belvivo", activity.getSupportActionBar().getTitle());
        // The layout must hold exactly one tile per title, in the order of the array.
        assertEquals(titles.length, tiles.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) tiles.getChildAt(i)).getText().toString());
        }
        assertNotNull(((ImageView) activity.findViewById(R.id.background_image)).getDrawable());
    }

    @Test
    public void destroyEmptiesRootView() {
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.RootView);
        // The root is fetched before teardown, and pause and stop come before destroy as in a real
        // lifecycle; destroying must leave the root with no children.
        controller.pause().stop().destroy();
        assertEquals(0, root.getChildCount());
    }

    @Test
    public void tilesStartTheirActivitiesWithTheirTitles() {
        String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
        // Only the first two tiles are clicked. Each click must start the class at the same index
        // of activity_000_classes and pass that tile's title as the TITLE extra.
        for (int i = 0; i < 2; i++) {
            tiles.getChildAt(i).performClick();
            // getNextStartedActivity consumes the request, so each pass of the loop sees only its
            // own click.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(classes[i], started.getComponent().getClassName());
            assertEquals(titles[i], started.getStringExtra("com.belvivo.extra.TITLE"));
        }
    }

    @Test
    public void optionsMenuSharesTheAppAndItsDefaultItemShowsDialog0() throws Exception {
        // A bare MenuBuilder takes the place of the menu the framework would pass, so the
        // activity's items can be inspected.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem share = menu.getItem(0);
        assertEquals(R.id.share, share.getItemId());
        // The share item's provider is an ActionBarSherlock wrapper, and unwrap gives the provider
        // inside it.
        assertTrue(((ActionProviderWrapper) share.getActionProvider()).unwrap() instanceof ShareActionProvider);
        // ActivityChooserModel is reached by reflection. The test expects the model for
        // share_history.xml to hold the app's share intent, with the app name as its subject.
        Object model = ReflectionHelpers.callStaticMethod(
                Class.forName("com.actionbarsherlock.widget.ActivityChooserModel"), "get",
                ClassParameter.from(Context.class, activity),
                ClassParameter.from(String.class, "share_history.xml"));
        Intent shared = ReflectionHelpers.callInstanceMethod(model, "getIntent");
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Belvivo", shared.getStringExtra(Intent.EXTRA_SUBJECT));

        MenuItem about = menu.findItem(R.id.about);
        // Selecting the about item must return true and leave a dialog showing.
        assertTrue(activity.onOptionsItemSelected(about));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unknownOptionsItemIsNotHandled() {
        MenuBuilder menu = new MenuBuilder(activity);
        // An item id that the activity does not know must come back unhandled.
        assertFalse(activity.onOptionsItemSelected(menu.add(0, 1, 0, "other")));
    }
}
