/*
 * A dashboard screen whose tiles launch other activities. It also shows a background image and an
 * action bar with share and default menus. onCreate inflates the layout, fills the classic-items
 * stub, sets up the action bar according to isDefaultLayout, and hands the background image to
 * BackgroundImageLoader. On API 14 and up it first adds a texture-size probe view while the
 * loader's limits are unset. A click on a child of the ScrollableDashboardLayout uses the child's
 * index to pick entries from parallel title and class arrays and launch that activity. Lifecycle
 * callbacks forward to LifecycleHooks, and onDestroy detaches drawables from the whole root view
 * tree.
 */
package com.belvivo;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.andromo.widget.ScrollableDashboardLayout;

import junit.framework.Assert;

public class Dashboard_000 extends SherlockActivity implements View.OnClickListener, DashboardListener {

    /**
     * Static, so every instance of this activity shares it; here it is only used to read the
     * "classic" flag.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    int activityIndex = -1;    //  -1 means: not yet determined.
    /**
     * When true, onCreate shows a plain title with the app name; when false, it applies the
     * classic configuration, and onStart refreshes the bar using activityIndex.
     */
    private boolean isDefaultLayout = true;
    private boolean classicEnabled = true;
    /**
     * Gates the call that passes the RootView layout to LifecycleHooks.initRootView.
     */
    private boolean rootLayoutEnabled = true;
    /**
     * Kept so unbindDrawables can clear its drawables; it is nulled there, so the clearing happens
     * once.
     */
    private ImageView backgroundImage;
    /**
     * Controls whether the share menu and its provider are added before the default menu.
     */
    private boolean shareEnabled = true;

    /**
     * Height that keeps the drawable's proportions at the given width. Example: a 400x300 image at
     * width 800 gives 300*800/400 = 600.
     */
    private int getMaintainAspectHeight(Drawable image, int viewWidth) {
                // viewAspectRatio = viewWidth/viewHeight
                //     viewWidth = viewHeight * viewAspectRatio
            // imageAspectRatio = imageWidth/imageHeight
            // imageHeight = imageWidth/imageAspectRatio
        float intrinsicWidth = image.getIntrinsicWidth();
        int imageHeight = image.getIntrinsicHeight();
        // The intrinsic width is a float, so the arithmetic is done in float and only the result
        // is truncated to int.
        return (int) ((float) imageHeight * viewWidth / intrinsicWidth);
    }

    /**
     * Width that keeps the drawable's proportions at the given height. Example: a 400x300 image at
     * height 600 gives 600*400/300 = 800.
     */
    private int getMaintainAspectWidth(Drawable image, int viewHeight) {
            // viewAspectRatio = viewWidth/viewHeight
            //     viewHeight = viewWidth/viewAspectRatio
        // imageAspectRatio = imageWidth/imageHeight
        // imageWidth = imageHeight * imageAspectRatio
        float intrinsicWidth = image.getIntrinsicWidth();
        int imageHeight = image.getIntrinsicHeight();
        return (int) (viewHeight * intrinsicWidth / imageHeight);
    }

    /**
     * Rescales the bitmap layer with id layerIndex (an id, not a position) to fill the screen
     * width or height while keeping its aspect ratio. Horizontal fill is checked first, so a layer
     * with FILL gravity is scaled by width. A layer with neither fill flag is left as is.
     */
    private void restoreLayerAspectRatio(
            LayerDrawable layerBackground, int layerIndex) {
        boolean zoomX = false;
        boolean zoomY = false;
        // The layer with this id has to be a BitmapDrawable, since the cast and getGravity depend
        // on it.
        BitmapDrawable layer = (BitmapDrawable) layerBackground.findDrawableByLayerId(layerIndex);
        int gravity = layer.getGravity();

        // check whether the layer fills horizontally or vertically
        zoomX = (gravity & Gravity.FILL_HORIZONTAL ) == Gravity.FILL_HORIZONTAL;
        zoomY = (gravity & Gravity.FILL_VERTICAL ) == Gravity.FILL_VERTICAL;
        int scaledWidth = 0;
        int scaledHeight = 0;
        if ( zoomX ) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            scaledWidth = metrics.widthPixels;
            scaledHeight = getMaintainAspectHeight(layer, scaledWidth);
            setLayerBitmapScaled(layerBackground, layerIndex, layer.getBitmap(), scaledWidth, scaledHeight, gravity);
        } else if ( zoomY ) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            ActionBar actionBar = getSupportActionBar();
            if ( actionBar != null ) {
                int actionBarHeight = actionBar.getHeight();
                // The target height is the screen height minus the action bar; without an action
                // bar nothing is scaled.
                scaledHeight = metrics.heightPixels - actionBarHeight;
                scaledWidth = getMaintainAspectWidth(layer, scaledHeight);
                setLayerBitmapScaled(layerBackground, layerIndex, layer.getBitmap(), scaledWidth, scaledHeight, gravity);
            }
        }
    }



    private void setLayerBitmapScaled(LayerDrawable layerBackground, int layerIndex, Bitmap bitmap, int scaledWidth, int scaledHeight, int gravity) {
        // Filtering is on (true) for smoother scaling; the new drawable keeps the old gravity and
        // replaces the layer under the same id.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        if ( scaledBitmap != null ) {
            BitmapDrawable newDrawable = new BitmapDrawable(getResources(), scaledBitmap);
            newDrawable.setGravity(gravity);
            layerBackground.setDrawableByLayerId(layerIndex, newDrawable);
        }
    }

    /**
     * Walks the view tree depth-first, detaching each background's callback. It recurses into
     * every child before removing them all from the group. Removing first would empty the child
     * list before the recursion could reach them.
     */
    private void unbindDrawables(View view)
    {
        if ( backgroundImage != null ) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
        if (view.getBackground() != null)
        {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup)
        {
            // Children are not removed until the loop ends, so the index stays valid against
            // getChildCount.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * Same class-names array that onClick indexes by tile position.
     */
    public int getClassNamesArrayResId() { return(R.array.activity_000_classes); }

    @Override
    public String[] getClassNamesArray(Context context) {
        Resources resources = context.getResources();
        return( resources.getStringArray(R.array.activity_000_classes) );
    }

    @Override
    public void onBackPressed() {
        LifecycleHooks.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Only direct children of a ScrollableDashboardLayout count; the index is then taken from
        // the layout with id dashboard_layout.
        if (view != null && view.getParent() instanceof ScrollableDashboardLayout) {
            String[] activityTitles = getResources().getStringArray(R.array.activity_000_titles);
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            ScrollableDashboardLayout layout = (ScrollableDashboardLayout) findViewById(R.id.dashboard_layout);
            // Titles and classes are parallel arrays indexed by tile order. Example: the third
            // tile has position 2 and launches classes[2] with titles[2].
            int position = layout.indexOfChild(view);
            Assert.assertTrue("Calculated item position too large for number of items in activity_classes array.", position < activityClasses.length);
            String title = activityTitles[position];
            if (position < activityClasses.length) {
                ActivityLauncher.launch(this, activityClasses[position], title);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dashboard_000_layout);

        //  Load R.layout.andromo_dashboard_classic_items_000 into the ViewStub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.classic);
        // Replaces the stub with the classic items layout. NO_ID lets the inflated root keep its
        // own id. If nothing comes back, the stub is hidden.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.andromo_dashboard_classic_items_000);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility( View.GONE);
            }
        }

        // On API 10 and below, overrides the opening transition with a slide animation.
        if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1 ) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }

        ActionBar actionBar = getSupportActionBar();
        if ( actionBar != null ) {
            if ( isDefaultLayout ) {
                ActionBarHelper.configure(actionBar, true, false);
                ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
                actionBar.setHomeButtonEnabled(false);
            } else {
                // The index is resolved once and reused by onStart's refreshActionBar.
                if ( activityIndex == -1 ) {
                    activityIndex = ActionBarHelper.getActivityIndex(this);
                }
                ActionBarHelper.configure(actionBar, false, activityHelper.readFlag(this, "classic") );
                ActionBarHelper.configureClassic(this, actionBar, activityIndex);
            }
        }

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if ( backgroundImage != null ) {
            boolean determineMax = true;
            // On API 14+, a MaxTextureSizeView is added to the content view while either static
            // limit is 0 or less. Once both are set, later instances skip the probe. Older
            // versions get a fixed 1024 by 1024 limit.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {    // Build.VERSION_CODES.ICE_CREAM_SANDWICH=14
                determineMax = BackgroundImageLoader.maxWidth <= 0 || BackgroundImageLoader.maxHeight <= 0;
                if ( determineMax ) {
                    ViewGroup v = (ViewGroup) findViewById(android.R.id.content);
                    if ( v != null ) {
                        MaxTextureSizeView mtszView = new MaxTextureSizeView(this);
                        v.addView(mtszView);
                    }

                }
            } else {
                BackgroundImageLoader.maxWidth = BackgroundImageLoader.maxHeight = 1024;
            }
            BackgroundImageLoader.load(backgroundImage, getResources(), R.drawable.dashboard_000_background_image );
        }

        if ( rootLayoutEnabled ) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.RootView);
            LifecycleHooks.initRootView(this,layout);
        }

        // Runs on every creation, after views and the action bar are set up.
        AppInitializer.initialize(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog id 0 comes from DialogFactory; any other id falls through to the framework.
        switch (id) {
            case 0:
                dialog = DialogFactory.createDialog(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        // The share menu is inflated before the default menu, so its items come first. The
        // provider stores its history in share_history.xml and gets the intent from
        // ShareIntentBuilder.
        if ( shareEnabled ) {
            inflater.inflate(R.menu.dashboard_options_menu, menu);
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    actionProvider.setShareIntent(ShareIntentBuilder.build(this));
                }
            }
        }

        inflater.inflate(R.menu.default_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        LifecycleHooks.onDestroy(this);
        super.onDestroy();
        // Runs after super.onDestroy, releasing drawable callbacks and child views from RootView
        // down; System.gc then asks for a collection.
        unbindDrawables(findViewById(R.id.RootView));
        System.gc();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The helper gets the item first; only unhandled items reach the superclass.
        return ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        LifecycleHooks.onPause(this);
        super.onPause();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    /**
     * Hooks run after super in onResume, onStart and onStop, but before super in onPause,
     * onDestroy and onBackPressed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LifecycleHooks.onResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The default layout has a fixed title, so only the classic bar is refreshed, using the
        // index set in onCreate.
        if ( !isDefaultLayout ) {
            ActionBarHelper.refreshActionBar(getSupportActionBar(), activityIndex);
        }
        LifecycleHooks.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LifecycleHooks.onStop(this);
    }
}
