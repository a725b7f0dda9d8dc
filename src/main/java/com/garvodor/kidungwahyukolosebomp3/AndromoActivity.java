package com.garvodor.kidungwahyukolosebomp3;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view, makes the toolbar the action bar and shows the
 * Up arrow when a parent screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Sets this screen's layout.
     */
    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * The screen has built its views by now, so it gets the toolbar's colours here.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            Drawable background = toolbar.getBackground();
            int toolbarTheme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            onToolbarSwatchReady(
                    background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1,
                    toolbarTheme != 0 ? ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, toolbarTheme)) : -1);
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Finishes the options menu once the screen has inflated its own items; the base adds none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called with the toolbar's background colour (-1 when it has none) and its theme's
     * foreground colour once the toolbar is set up.
     */
    protected void onToolbarSwatchReady(int defaultColor, int primaryColor) {
    }

    /**
     * Called when ads may be loaded after the screen has started.
     */
    public void onDelayedAdLoad() {
    }

    static class ParentChecker {

        /**
         * True when a parent named in the screen's parent class names, other than the screen
         * itself, exists in this app.
         */
        boolean isReachable(AndromoActivity activity, String navigationStyle) {
            String packagePrefix = activity.getPackageName() + ".";
            for (String name : activity.getParentClassNamesArray()) {
                String className = packagePrefix + name;
                if (!className.equals(activity.getClass().getName())) {
                    try {
                        Class.forName(className);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // Not part of this app.
                    }
                }
            }
            return false;
        }
    }
}
