/*
 * Stateless static helpers for screen-unit conversion, MD5 hex digests, connectivity and
 * app-version lookups, shrinking text until it fits a box, pulling a number out of formatted text,
 * showing a toast with one highlighted substring, resolving color resources and marking a view as
 * having transient state.
 */
package com.melvarex.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.melvarex.marslhebdo.R;
import com.melvarex.widget.OpenSansTextView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

    /**
     * The float result is truncated, not rounded. For example, 3dp at density 1.33 gives 3.99,
     * which returns 3.
     */
    public static int convertDpIntoItsEquivalentPx(Context context, int dp){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * The string is encoded with the platform default charset. The result is 32 lowercase hex
     * characters, or "" if the MD5 algorithm is unavailable.
     */
    public static String md5(String s) {
        String     md5 = "";
        final MessageDigest digest;

        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            // Create Hex String
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF turns a signed byte such as -1 into 255 ("ff"). The loop below
                // pads single digits, so byte 10 becomes "0a".
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2) {
                    h = "0" + h;
                }

                hexString.append(h);
            }

            md5 = hexString.toString();
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5;
    }

    public static boolean isNetworkReachable(Context _context) {
        boolean networkAccess = false;

        ConnectivityManager mManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo currentNetworkInfo = mManager.getActiveNetworkInfo();

        // Only the CONNECTED state counts. No active network, or a network still CONNECTING,
        // returns false.
        if(currentNetworkInfo != null
                && currentNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
            networkAccess = true;
        }

        return networkAccess;
    }

    /**
     * Returns "" when there is no PackageManager or the package lookup fails.
     */
    public static String getAppVersionNameFromManifest(Context context){
        String appVersionName="";
        PackageManager packageManager =  context.getPackageManager();

        if (packageManager != null){
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                appVersionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return appVersionName;
    }

    /**
     * The search starts with the text size equal to the box height. It halves the size while the
     * layout is more than twice the box height, and otherwise steps down 0.5 until both height and
     * widest line fit. The returned size is 0.5 below the first size that fit. textPaintSizer is
     * left set to that last tested size.
     */
    public static float minimalTextSizeForTextView(int width, int height, TextPaint textPaintSizer, CharSequence text){
        float currentTextSize = height;

        int i_end;
        int resultingHeight;
        int resultingWidth;
        int i;

        do {
            textPaintSizer.setTextSize(currentTextSize);

            StaticLayout measuringLayout = new StaticLayout(text, textPaintSizer, width, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
            resultingHeight = measuringLayout.getHeight();
            resultingWidth = 0;

            for (i = 0, i_end = measuringLayout.getLineCount() ; i < i_end ; ++i){
                resultingWidth = (int) Math.max(resultingWidth, measuringLayout.getLineWidth(i));
            }

            if (resultingHeight > 2 * height)
                currentTextSize *= 0.5;
            else if (resultingHeight > height || resultingWidth > width)
                currentTextSize -= 0.5;
        } while (resultingHeight > height || resultingWidth > width);

        return currentTextSize - 0.5f;
    }

    /**
     * The comma is treated as a decimal point and every other non-digit character is stripped. For
     * example, "1 234,56 €" becomes "1234.56". If no digits remain, parseFloat throws
     * NumberFormatException.
     */
    public static float extractFloatFromString(String stringNumber) {
        return Float.parseFloat(stringNumber.replace(",", ".").replaceAll("[^.0-9]+", "")) ;
    }

    /**
     * textToHighlight must occur in text, since setSpan rejects the -1 that indexOf returns when
     * it is absent. Only the first occurrence is colored.
     */
    public static void showToastWithHighlightedText(Context context, String text, String textToHighlight) {
        Toast toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_LONG);
        // create a text view
        TextView textView = new OpenSansTextView(context);
        textView.setBackgroundColor(Color.DKGRAY);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(14);
        textView.setPadding(10, 10, 10, 10);
        // Initialize a new SpannableString from string
        SpannableString spannableString = new SpannableString(text);

        // Initialize a new ForegroundColorSpan with the primary color
        int colorPrimary = getColorWrapper(context, R.color.primary);
        ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(colorPrimary);
        // Apply the color span to the highlighted part of the text
        int startSpan = text.indexOf(textToHighlight);
        spannableString.setSpan(
                foregroundSpan, // la couleur
                startSpan,
                startSpan + textToHighlight.length(),
                0);

        // Set the text contents
        textView.setText(spannableString, TextView.BufferType.SPANNABLE);

        // The custom view replaces the toast's default layout, so the message is shown by the
        // OpenSans TextView with its gray background.
        toast.setView(textView);
        toast.show();

    }

    @SuppressLint("NewApi")
    public static int getColorWrapper(Context context, int id) {
        return context.getResources().getColor(id);
    }

    @SuppressLint("NewApi")
    public static void setViewHasTransientState(View animatedView){
        // setHasTransientState exists only from API 16, so on older versions this call does
        // nothing.
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.JELLY_BEAN){
            animatedView.setHasTransientState(true);
        }
    }

}
