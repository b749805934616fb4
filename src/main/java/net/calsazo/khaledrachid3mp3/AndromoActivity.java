/*
 * Gives every screen the same lifecycle. onCreate calls the subclass's setContentView() first,
 * then either hides the action bar or decides whether it shows Up. onPostCreate reads the toolbar
 * theme, may tint the status bar, and passes the colours to onToolbarSwatchReady. It then posts
 * onDelayedAdLoad to run after the work already queued. The abstract questions steer each step,
 * and Up turns the parent class names into an activity to bring forward.
 */
package net.calsazo.khaledrachid3mp3;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens. onCreate lays out the screen through setContentView() and sets up
 * the action bar; once the screen is built it hands the bar's colours (from the theme's
 * toolbar_theme) to onToolbarSwatchReady, then posts onDelayedAdLoad. Up goes to the first parent
 * class that is not this screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether the current theme's navigation style is a given one (e.g. "material"). */
    public static class ThemeHelper {
        public boolean isEnabled(Context context, String style) {
            // The styled attributes are recycled whatever happens, hence the finally block. A
            // theme without navigation_style yields null, and style.equals(null) gives false.
            TypedArray values = context.obtainStyledAttributes(new int[] {R.attr.navigation_style});
            try {
                return style.equals(values.getString(0));
            } finally {
                values.recycle();
            }
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the screen wants the status bar coloured like its toolbar. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Class names (simple or full) of the screens above this one. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar bar = getSupportActionBar();
        // A screen whose toolbar is disabled gets its bar hidden. Otherwise Up shows only for a
        // detail screen whose parent is reachable.
        if (bar != null && !isToolbarEnabled()) {
            bar.hide();
        } else if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(isDetailActivity() && isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarTheme = DisplayUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        // A result of 0 skips both the status bar tint and onToolbarSwatchReady.
        if (toolbarTheme != 0) {
            int background = DisplayUtils.getThemeBackgroundColor(this, toolbarTheme);
            // Window.setStatusBarColor exists only from Lollipop on, so older devices keep their
            // default status bar.
            if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(background);
            }
            onToolbarSwatchReady(background, DisplayUtils.getContrastColor(background));
        }
        // Posting to the decor view delays the ad hook until the queued layout work has run. The
        // isFinishing check skips it when finish() was called in the meantime.
        getWindow().getDecorView().post(() -> {
            if (!isFinishing()) {
                onDelayedAdLoad();
            }
        });
    }

    /** Called once the toolbar's background colour and a text colour that reads on it are known. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /** Called once after the screen is shown, for a banner that was not ready at onCreate. */
    public void onDelayedAdLoad() {
    }

    public void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** The end of a screen's onCreateOptionsMenu(Menu): shows the menu when showMenu is true. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // Returns false whenever showMenu is false, even after the superclass built the menu.
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        for (String name : getParentClassNamesArray()) {
            // A name without a dot is treated as simple and prefixed with the app's package name,
            // e.g. "MainActivity" becomes getPackageName() + ".MainActivity".
            String className = name.contains(".") ? name : getPackageName() + "." + name;
            // The screen's own class is skipped so Up never restarts it. The first other name
            // wins, and CLEAR_TOP with SINGLE_TOP reuses that parent if it is already in the
            // stack.
            if (!className.equals(getClass().getName())) {
                startActivity(new Intent().setClassName(this, className)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                break;
            }
        }
        // Runs in every case, so with an empty or self-only parent list Up just closes the screen.
        finish();
        return true;
    }
}
