/*
 * Static helpers for UI code: building a progress dialog, formatting short elapsed times,
 * converting between pixels and dp, highlighting search matches, sizing views, showing or hiding
 * the soft keyboard, showing toasts and styling a search view. The toast helpers feed into each
 * other: showToast(Context, Exception) picks a message source by exception type, and the i18n
 * variants resolve keys through this package's Resources class before reaching the String toast.
 */
package com.obtazo.nemo.util;

import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.res.Configuration;
import android.os.IBinder;
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.obtazo.nemo.R;
import com.obtazo.nemo.chat.ChattingActivity;
import com.obtazo.nemo.client.AsyncException;
import com.obtazo.nemo.model.DomainException;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;
import com.obtazo.nemo.widget.SearchViewFormatter;

import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class NemoUIs {
    // create
    public static Dialog createProgressDialog(Context context, boolean isCancelable, int stringResId) {
        LayoutInflater li = LayoutInflater.from(context);
        // Inflated with no parent because the dialog builder takes the view through setView.
        View view = li.inflate(R.layout.dialog_progress, null);
        ((TextView) view.findViewById(R.id.loadingDialogText)).setText(stringResId);
        return CustomAlertDialogBuilder.create(context)
                .setView(view)
                .setCancelable(isCancelable)
                .create();
    }

    public static String formatShortDuration(long now, long time) {
        // The absolute difference makes past and future times format alike. Integer division
        // truncates: a 90000 ms gap is under an hour, so it becomes 90000 / 60000 = 1 and prints
        // "1m".
        long diff = Math.abs(now - time);
        String value;
        if (diff < DateUtils.MINUTE_IN_MILLIS) {
            diff /= DateUtils.SECOND_IN_MILLIS;
            value = diff + "s";
        } else if (diff < DateUtils.HOUR_IN_MILLIS) {
            diff /= DateUtils.MINUTE_IN_MILLIS;
            value = diff + "m";
        } else if (diff < DateUtils.DAY_IN_MILLIS) {
            diff /= DateUtils.HOUR_IN_MILLIS;
            value = diff + "h";
        } else {
            // At a day or more the gap is dropped and the time itself is shown as its abbreviated
            // month name and two-digit day of month, using US locale names.
            StringBuffer sb = new StringBuffer();
            Date date = new Date(time);
            Formatter f = new Formatter(sb, Locale.US);
            f.format("%tb %td", date, date);
            f.close();
            value = sb.toString();
        }
        return value;
    }

    public static float getDensity(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.density;
    }

    public static int getDp(Context context, int pixel) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Divides by density and rounds, e.g. 300 px at density 2.0 gives 150.
        return Math.round(pixel / metrics.density);
    }

    public static Spannable getHighlightedSpannable(String source, String query) {
        Spannable spannable = new SpannableString(source);
        if (!StringUtils.isBlank(query)) {
            // Both the source and the query are lowercased here, so matching ignores case.
            String sourceLowerCase = source.toLowerCase(Locale.getDefault());
            query = query.toLowerCase(Locale.getDefault());
            // Example: source "Hello hello", query "hello": from offset 0 a match at 0 is spanned
            // to 5, from offset 5 a match at 6 is spanned to 11, and from offset 10 indexOf
            // returns -1 and the loop ends.
            for (int i = 0; i < sourceLowerCase.length(); i += query.length()) {
                int start = sourceLowerCase.indexOf(query, i);
                if (start == -1)
                    break;
                // The colour is a fully opaque ARGB value; with this span flag, text later
                // inserted at the start of a match takes the colour while text inserted at its end
                // does not.
                spannable.setSpan(new ForegroundColorSpan(0xFF37ACA7), start, start + query.length(),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }

    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display.getHeight();
    }

    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display.getWidth();
    }

    public static int getScreenWidthInDp(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        // Display metrics give the width in pixels, which getDp turns into dp.
        return NemoUIs.getDp(context, dm.widthPixels);
    }

    // keyboard tasks
    public static void hideKeyboard(Context context, IBinder token) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Service.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(token, 0);
    }

    public static boolean isChattingActivity(Context context) {
        return context instanceof ChattingActivity;
    }

    public static boolean isLandscapeMode(Context context) {
        Configuration config = context.getResources().getConfiguration();
        return config.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    // display view
    public static void resizeView(View view, int widthDp, int heightDp) {
        // Expects the view to already have layout params; both dp sizes go through toPixel before
        // the params are set back.
        ViewGroup.LayoutParams param = view.getLayoutParams();
        param.width = toPixel(view.getContext(), widthDp);
        param.height = toPixel(view.getContext(), heightDp);
        view.setLayoutParams(param);
    }

    public static void showToast(Context context, int strId) {
        // A null context shows nothing rather than failing.
        if (context != null) {
            Toast.makeText(context, strId, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showToast(Context context, String message) {
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showToast(Context context, Exception e) {
        // A DomainException is shown from its i18n key and values, an AsyncException from its
        // string resource id, and anything else from its own message.
        if (e instanceof DomainException) {
            showToastFromI18nKey(context, ((DomainException) e).getI18nKey(), ((DomainException) e).getI18nValues());
        } else if (e instanceof AsyncException) {
            showToast(context, ((AsyncException) e).getErrorMessageResId());
        } else {
            showToast(context, e.getMessage());
        }
    }

    public static void showToastFromI18nKey(Context context, String i18nKey) {

        showToastFromI18nKey(context, i18nKey, null);
    }

    public static void showToastFromI18nKey(Context context, String i18nKey, Object[] i18nValues) {
        // A key with no matching string resource yields null here, and then no toast is shown.
        String message = Resources.getString(context, i18nKey, i18nValues);
        if (message != null) {
            showToast(context, message);
        }
    }

    public static void toggleKeyboard(Context context, IBinder token) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Service.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard open until it is closed explicitly; no hide flags are
        // passed.
        imm.toggleSoftInputFromWindow(token, InputMethodManager.SHOW_FORCED, 0);
    }

    public static int toPixel(Context context, int dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Multiplies by density and rounds, e.g. 48 dp at density 1.5 gives 72 px; getDp is the
        // inverse.
        return Math.round(metrics.density * dp);
    }

    public static void formatSearchView(SearchView searchView, int hint) {
        // hint is a string resource id, resolved through the search view's own context.
        new SearchViewFormatter().setSearchHintText(searchView.getContext().getString(hint))
                .setSearchHintColorResource(R.color.pp_white_hint)
                .setSearchTextColorResource(android.R.color.white).setSearchIconResource(R.drawable.action_icon_search, true)
                .setSearchBackGroundResource(R.drawable.search_edit_text_normal)
                .setSearchCloseIconResource(R.drawable.btn_close_search_view).format(searchView);
    }
}
