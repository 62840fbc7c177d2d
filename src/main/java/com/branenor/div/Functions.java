/*
 * Static helpers for the rest of the app: screen size in pixels from the default display, SHA-256
 * hex hashing of text, an ID-based comparison of two card lists, dp-to-pixel conversion, and date
 * conversion to and from text. The only shared state is the two public static formats below. Every
 * caller that passes them to dateToString or stringToDate uses the same instances, which
 * SimpleDateFormat does not make thread-safe. servertimeToLocaleDate builds its own format, so
 * changing its time zone never touches the shared ones.
 */
package com.branenor.div;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import com.branenor.domain.BusinessCard;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class Functions {
    /**
     * Both formats use "HH", the 24-hour field. SimpleDateFormat is not thread-safe, so these shared
     * instances must not be used from several threads at once.
     */
    public static SimpleDateFormat sqlFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
    public static SimpleDateFormat apiFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Each call queries the display again through getScreenSize and keeps only the x (width)
     * component, in pixels.
     */
    public static int getScreenWidth(Application app) {
        return getScreenSize(app).x;
    } //end getScreenWidth();

    public static int getScreenHeight(Application app) {
        return getScreenSize(app).y;
    } //end getScreenHeight();

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private static Point getScreenSize(Application app) {
        // The window service is fetched from the application context, so the result is the default
        // display's size rather than that of any one window.
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();

        Point size = new Point();
        // getSize fills the Point in place with pixel dimensions, x for width and y for height.
        display.getSize(size);

        return size;
    } //end getScreenSize();

    @SuppressLint("NewApi")
    public static String stringToHash(String incText) {
        MessageDigest digest;
        String result = "";
        try {
            digest = MessageDigest.getInstance("SHA-256");
            // getBytes() with no argument encodes with the platform default charset, so identical
            // text hashes identically only under the same charset.
            byte[] hash = digest.digest(incText.getBytes());
            // A SHA-256 digest is always 32 bytes, so the hex string is 64 characters long.
            result = bin2hex(hash);
        } catch (NoSuchAlgorithmException ex) {

        }
        // Stays the empty string when the runtime has no SHA-256 provider.
        return result;
    } //end stringToHash();

    /**
     * Returns true only when both lists are non-null, have equal size, and each card in orgList
     * has a card with the same bcID somewhere in newList. Membership is checked one way and
     * repeats are not counted, so IDs [1, 1] against [1, 2] yield true.
     */
    public static boolean compareArrayWithArray(ArrayList<BusinessCard> orgList, ArrayList<BusinessCard> newList) {
        boolean foundId = false;

        if (orgList == null || newList == null) {
            return false;
        } //end if

        if (orgList.size() != newList.size()) {
            return false;
        } //end if

        for (BusinessCard card : orgList) {
            for (BusinessCard sCard : newList) {
                if (card.getBcId() == sCard.getBcId()) {
                    foundId = true;
                    break;
                } //end if
            } // end for

            if (!foundId) {
                return false;
            } //end if

            // Reset for the next outer card, otherwise one earlier match would let every later
            // card pass.
            foundId = false;
        } //end for

        return true;
    } //end compareArrayWithArray();

    private static String bin2hex(byte[] data) {
        // BigInteger with signum 1 reads the bytes as a positive number, and the width of two hex
        // digits per byte keeps leading zeros. For example, bytes {0x00, 0x0f} give 15, formatted
        // with "%04x" as "000f".
        return String.format("%0" + (data.length * 2) + "x", new BigInteger(1, data));
    } //end bin2hex()

    /**
     * Treats length as a dp value and returns pixels truncated toward zero. For example, 10 dp at
     * a density of 1.5 gives 15.0 and then 15.
     */
    public static int intToDp(int length, Context con) {
        int returnHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, length, con.getResources().getDisplayMetrics()));
        return returnHeight;
    }

    /**
     * A null date yields "" instead of throwing.
     */
    public static String dateToString(Date date, SimpleDateFormat format) {
        if (date != null) {
            return format.format(date).toString();
        } else {
            return "";
        }
    } //end dateToString()

    /**
     * Returns null for null, empty or unparseable input, so callers must check for null.
     */
    public static Date stringToDate(String dString, SimpleDateFormat format) {
        Date date = null;
        if (dString != null && !dString.equals("")) {
            try {
                date = format.parse(dString);
            } catch (ParseException e) {

            }
        }
        return date;
    } //end stringToDate()

    @SuppressLint("SimpleDateFormat")
    public static String servertimeToLocaleDate(String serverTime) {
        String finalDateTime = null;
        // A fresh instance is used so that setting its time zone cannot change the shared
        // apiFormat, which has the same pattern.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date myDate;
        try {
            myDate = sdf.parse(serverTime);
        } catch (ParseException e) {
            return null;
        }

        // The parsed Date is an absolute instant, so switching the zone on the same formatter
        // before formatting is all the conversion needs.
        sdf.setTimeZone(TimeZone.getDefault());
        finalDateTime = sdf.format(myDate);
        return finalDateTime;
    } //end servertimeToLocaleDate();
}
