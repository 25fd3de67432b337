/*
 * Recolors Android UI pieces such as the status bar, navigation drawer, toolbars, context action
 * bar, menus, buttons, text fields, seek bars and progress bars, and loads or clears ImageView
 * content. Most icon recoloring goes through tintDrawable, whose returned wrapper each caller sets
 * back on the view. Many methods return quietly on a null view, while setViewSize,
 * setViewBackgroundColor, the status bar setters and setDatePickerDialogHeaderBgColor expect
 * non-null arguments. Apart from the log tag, no state is kept.
 */
package at.drei.cloud.util;

import android.app.DatePickerDialog;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import at.drei.cloud.R;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.lang.reflect.Field;

public class UiUtils {
    private static final String LOG_TAG = UiUtils.class.getSimpleName();

    /**
     * Edits the view's current LayoutParams, so the view must already have them, as after
     * inflation or addView; setLayoutParams then requests a new layout.
     */
    public static void setViewSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    public static void setViewBackgroundColor(View view, int color) {
        // The tinted wrapper replaces the view's existing background.
        view.setBackground(tintDrawable(view.getBackground(), color));
    }

    public static void setStatusBarBgColor(AppCompatActivity activity, int color){
        // Window.setStatusBarColor exists from API 21, so older devices keep their status bar
        // unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        Window window = activity.getWindow();
        window.setStatusBarColor(color);
    }

    public static void setStatusBarBgTransparent(AppCompatActivity activity){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        Window window = activity.getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    public static void setStatusBarTextColor(AppCompatActivity activity, boolean dark) {
        // Only dark == false does anything, and only on API 23+; there the decor view's whole
        // system UI visibility is set to the light-status-bar flag alone, dropping other flags,
        // and a later call with dark == true never clears it.
        if(dark) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = activity.getWindow();
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    public static void setDrawerStatusBarBgColor(DrawerLayout drawerLayout, int color) {
        if(drawerLayout != null) {
            drawerLayout.setStatusBarBackgroundColor(color);
        }
    }

    public static void setDrawerToggleIconColor(ActionBarDrawerToggle drawerToggle, int color) {
        if(drawerToggle != null) {
            drawerToggle.getDrawerArrowDrawable().setColor(color);
        }
    }

    public static void setDrawerHeaderBgColor(View header, int color) {
        if(header != null) {
            header.setBackgroundColor(color);
        }
    }

    public static void setDrawerHeaderIconTextColor(View header, int color) {
        if(header == null) return;
        ((TextView)header.findViewById(R.id.view_name)).setTextColor(color);
        ((TextView)header.findViewById(R.id.view_email)).setTextColor(color);
    }

    public static void setDrawerNavIconTextColor(NavigationView navigationView, int color) {
        if(navigationView == null) return;
        // ColorStateList takes the first state set that matches, so order matters: a disabled
        // checked item gets the disabled color, and the empty default set must stay last because
        // it matches everything.
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_enabled}, // disabled
                new int[] { android.R.attr.state_checked}, // checked
                new int[] { }  // default
        };

        // icons
        int[] iconColors = new int[] {
                -603979776,
                color,
                -1979711488
        };
        // Only the checked state takes the given color; the disabled and default entries are fixed
        // ARGB values, separate for icons and text.
        ColorStateList iconColorStateList = new ColorStateList(states, iconColors);
        navigationView.setItemIconTintList(iconColorStateList);

        int[] textColors = new int[] {
                -973078528,
                color,
                -570425344
        };
        ColorStateList textColorStateList = new ColorStateList(states, textColors);
        navigationView.setItemTextColor(textColorStateList);
    }

    public static void setToolbarBgColor(Toolbar toolbar, int color) {
        if(toolbar != null) {
            toolbar.setBackgroundColor(color);
        }
    }

    public static void setToolBarIconTextColor(Toolbar toolbar, int color) {
        if(toolbar == null) return;
        // Icons that were never set are skipped; the tinted result is set back because the wrapper
        // may be a new Drawable.
        Drawable navigationIcon = toolbar.getNavigationIcon();
        if(navigationIcon != null)
            toolbar.setNavigationIcon(tintDrawable(navigationIcon, color));
        Drawable overFlowIcon = toolbar.getOverflowIcon();
        if(overFlowIcon != null)
            toolbar.setOverflowIcon(tintDrawable(overFlowIcon, color));
        toolbar.setTitleTextColor(color);
    }

    public static void setContextActionBarBgColor(ActionBarContextView actionBarContextView, int color) {
        if(actionBarContextView != null) {
            actionBarContextView.setBackgroundColor(color);
        }
    }

    public static void setContextActionBarIconTextColor(ActionBarContextView actionBarContextView, int color) {
        if(actionBarContextView == null) return;
        // The close button and title are looked up by id inside the context bar and skipped when
        // absent.
        ImageView closeButton = actionBarContextView.findViewById(R.id.action_mode_close_button);
        if(closeButton != null)
            closeButton.setImageDrawable(tintDrawable(closeButton.getDrawable(), color));
        TextView title = actionBarContextView.findViewById(R.id.action_bar_title);
        if(title != null)
            title.setTextColor(color);
    }

    public static void setToolBarViewBgColor(View toolbarView, int color) {
        if(toolbarView != null) {
            toolbarView.setBackgroundColor(color);
        }
    }

    public static void setToolbarMenuIconColor(Menu menu, int color) {
        if(menu == null) return;

        int colorDraw = color;
        // Enabled items get the color itself; disabled ones get a variant from
        // ColorUtils.manipulateColor, with factor 100 when isDarkColor reports the color dark and
        // 0.01 otherwise.
        if (ColorUtils.isDarkColor(color)) {
            colorDraw = ColorUtils.manipulateColor(color, 100f);
        } else {
            colorDraw = ColorUtils.manipulateColor(color, .01f);
        }

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            tintMenuIcon(item, item.isEnabled() ? color : colorDraw);
        }
    }

    public static void setToolbarMenuItemIconColor(MenuItem menuItem, int color) {
        if(menuItem != null) {
            tintMenuIcon(menuItem, color);
        }
    }

    private static void tintMenuIcon(MenuItem item, int color) {
        if(item != null) {
            item.setIcon(tintDrawable(item.getIcon(), color));
        }
    }

    /**
     * Text and hint colors are set before the reflective part, so they stay applied if that part
     * throws.
     */
    public static void setToolbarEditTextTextColor(EditText editText, int color) {
        if(editText == null) return;
        editText.setTextColor(color);
        editText.setHintTextColor(color);

        // tint cursor and selection handles via reflection on the TextView editor
        try {
            // Reflection reads private TextView and editor fields; a missing field, blocked access
            // or a null editor throws, the catch only logs, and fields set before the throw keep
            // their new values.
            Drawable cursorDrawable = getEditTextDrawable(editText, "mCursorDrawableRes", color);
            Drawable handleLeftDrawable = getEditTextDrawable(editText, "mTextSelectHandleLeftRes", color);
            Drawable handleRightDrawable = getEditTextDrawable(editText, "mTextSelectHandleRightRes", color);
            Field mEditorField = TextView.class.getDeclaredField("mEditor");
            mEditorField.setAccessible(true);
            Object mEditor = mEditorField.get(editText);
            Field mCursorDrawableField = mEditor.getClass().getDeclaredField("mCursorDrawable");
            mCursorDrawableField.setAccessible(true);
            // The editor's mCursorDrawable field holds the cursor drawables; the selection
            // handles are stored in their own editor fields.
            mCursorDrawableField.set(mEditor, new Drawable[]{cursorDrawable,
                    getEditTextDrawable(editText, "mCursorDrawableRes", color)});
            Field mSelectHandleLeftField = mEditor.getClass().getDeclaredField("mSelectHandleLeft");
            mSelectHandleLeftField.setAccessible(true);
            mSelectHandleLeftField.set(mEditor, handleLeftDrawable);
            Field mSelectHandleRightField = mEditor.getClass().getDeclaredField("mSelectHandleRight");
            mSelectHandleRightField.setAccessible(true);
            mSelectHandleRightField.set(mEditor, handleRightDrawable);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Styling of ToolBar EditText failed!", ex);
        }
    }

    /**
     * resId names a private TextView field holding a resource id; the drawable loaded from it is
     * colored with SRC_IN, which keeps its alpha and replaces its color.
     */
    private static Drawable getEditTextDrawable(EditText editText, String resId, int color) throws Exception {
        Resources res = editText.getContext().getResources();
        Field field = TextView.class.getDeclaredField(resId);
        field.setAccessible(true);
        Drawable drawable = res.getDrawable(field.getInt(editText));
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    public static void setToolbarTextViewTextColor(TextView textView, int color){
        if(textView != null) {
            textView.setTextColor(color);
        }
    }

    public static void setToolbarImageViewTintColor(ImageView imageView, int color){
        if(imageView != null) {
            imageView.setImageDrawable(tintDrawable(imageView.getDrawable(), color));
        }
    }

    public static void setButtonBgColor(Button button, int color) {
        if(button != null) {
            // MULTIPLY blends the color with the existing background, so the background must be
            // non-null and the result depends on it: a white background shows the color exactly, a
            // darker one darkens it.
            button.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
    }

    public static void setButtonTextColor(Button button, int color) {
        if(button != null) {
            button.setTextColor(color);
        }
    }

    public static void setTextViewTextColor(TextView textView, int color) {
        if(textView != null) {
            textView.setTextColor(color);
        }
    }

    public static void setImageViewColor(ImageView imageView, int color) {
        if(imageView != null) {
            imageView.setImageDrawable(tintDrawable(imageView.getDrawable(), color));
        }
    }

    public static void setFabBgColor(FloatingActionButton floatingActionButton, int color) {
        if(floatingActionButton != null) {
            ColorStateList colorStateList = ColorStateList.valueOf(color);
            // Tints the background with one color for every state.
            floatingActionButton.setBackgroundTintList(colorStateList);
        }
    }

    public static void setEditTextBgColor(EditText editText, int color) {
        if(editText != null) {
            int[][] states = new int[][] {
                    new int[] { android.R.attr.state_focused}, // focused
                    new int[] { }  // default
            };
            // Focused fields use the given color; every other state uses one fixed ARGB value.
            int[] colors = new int[] {
                    color,
                    -1979711488
            };
            ColorStateList colorStateList = new ColorStateList(states, colors);
            ViewCompat.setBackgroundTintList(editText, colorStateList);
        }
    }

    public static void setDatePickerDialogHeaderBgColor(DatePickerDialog dialog, int color) {
        // The header id is resolved at runtime from the platform's resources; when no view has
        // that id, the null check leaves the dialog unchanged. The dialog itself must be non-null.
        int id = Resources.getSystem().getIdentifier("date_picker_header", "id", "android");
        View headerBg = dialog.findViewById(id);
        if(headerBg != null)
            headerBg.setBackgroundColor(color);
    }

    public static void setSeekBarColor(SeekBar seekBar, int color) {
        if(seekBar == null) return;
        // One SRC_ATOP filter is shared by track and thumb, painting the color over their opaque
        // pixels; both drawables must exist.
        PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        seekBar.getProgressDrawable().setColorFilter(porterDuffColorFilter);
        seekBar.getThumb().setColorFilter(porterDuffColorFilter);
    }

    public static void setProgressBarColor(ProgressBar progressBar, boolean setProgressColor, int color) {
        if(progressBar == null) return;
        PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        progressBar.getIndeterminateDrawable().setColorFilter(porterDuffColorFilter);
        // The indeterminate drawable is always colored; the progress drawable only when
        // setProgressColor is true.
        if(setProgressColor)
            progressBar.getProgressDrawable().setColorFilter(porterDuffColorFilter);
    }

    public static void setProgressSpinnerColor(ProgressBar progressBar, int color) {
        if(progressBar == null) return;
        // Unlike setProgressBarColor, this swaps in tinted wrappers for both drawables instead of
        // setting filters on them.
        progressBar.setIndeterminateDrawable(tintDrawable(progressBar.getIndeterminateDrawable(), color));
        progressBar.setProgressDrawable(tintDrawable(progressBar.getProgressDrawable(), color));
    }

    public static void loadImage(ImageView imageView, File imageFile) {
        if(imageView != null && imageFile != null) {
            // Decodes the whole file at full size on the calling thread; if decoding fails, the
            // null result clears the view.
            Bitmap imageBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            imageView.setImageBitmap(imageBitmap);
        }
    }

    public static void loadImage(ImageView imageView, Bitmap image) {
        // A null image is ignored here, whereas unloadImage clears the view.
        if(imageView != null && image != null) {
            imageView.setImageBitmap(image);
        }
    }

    public static void loadImage(ImageView imageView, Drawable image) {
        if(imageView != null && image != null) {
            imageView.setImageDrawable(image);
        }
    }

    public static void unloadImage(ImageView imageView) {
        if(imageView != null) {
            imageView.setImageDrawable(null);
        }
    }

    private static Drawable tintDrawable(Drawable drawable, int color) {
        // DrawableCompat.wrap makes setTint work across API levels and may return a different
        // object, which is why every caller stores the returned drawable.
        Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrappedDrawable, color);
        return wrappedDrawable;
    }
}
