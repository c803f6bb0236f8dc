package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;

import com.raltator.ffnmanager.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * State the screen's helpers share: the activity on screen, its context, the SDK level, the stop
 * flag of a running batch and the screen's error reporter, with the helpers that read the screen.
 */
public class AppBase {
    public static Activity activity;
    public static Context appContext;
    public static int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * Set when the user stops a running batch; the batch loops clear it when they stop.
     */
    public static boolean stopRequested = false;
    public static ErrorReporter errorReporter;

    /**
     * The tags of the checked row images of the listing: "select_<kind>_dir_<id or path>" for
     * folders, "icon_<kind>_file_<id|name or path>" for files.
     */
    public String[] getCheckedFileNames() {
        ArrayList<String> names = new ArrayList<>();
        TableLayout table = (TableLayout) activity.findViewById(R.id.DirsFiles);
        for (int i = 0; i < table.getChildCount(); i++) {
            View row = table.getChildAt(i);
            if (!(row instanceof ViewGroup)) {
                continue;
            }
            for (int j = 0; j < ((ViewGroup) row).getChildCount(); j++) {
                View child = ((ViewGroup) row).getChildAt(j);
                if (child instanceof CheckableImageView && ((CheckableImageView) child).checked) {
                    Object tag = child.getTag();
                    names.add(tag instanceof TextHolder ? ((TextHolder) tag).value : String.valueOf(tag));
                }
            }
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * The server's "yyyy-MM-dd" date in the device's medium date format; other text is shown as
     * it came.
     */
    public static String formatDate(String date) {
        try {
            return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
        } catch (Exception e) {
            return date;
        }
    }

    public static boolean isTablet() {
        return (appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int dpToPx(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getScreenWidth() {
        return displayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return displayMetrics().heightPixels;
    }

    private static DisplayMetrics displayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }
}
