package com.branenor.div;

import android.text.TextUtils;
import android.util.Patterns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Validation {

    /**
     * Password validation.
     *
     * @param password
     * @return true if the password is valid otherwise false
     */
    public static final boolean isPasswordValid(String password) {
        // Lookahead anchored at the start, so find() succeeds if any uppercase A-Z occurs
        // anywhere.
        String regex = "^(?=.*[A-Z])";    //at least 1 uppercase letter
        // Requires one character from the listed set and, through (?=\S+$), no whitespace in the
        // whole string.
        String regex1 = "^(?=.*[\u00bd_!\"#\u00a4%&/()=?\u00b4'^~*\\-<>\\.,:;`|\u00be\u00a7])(?=\\S+$)"; //at least 1 special characters  && no white spaces
        Matcher matcher, matcher1;
        Pattern pattern = Pattern.compile(regex, 0);
        Pattern pattern1 = Pattern.compile(regex1, 0);

        matcher = pattern.matcher(password);
        matcher1 = pattern1.matcher(password);

        // Length is counted in UTF-16 chars, 6 to 32 inclusive. getBytes uses the platform default
        // charset.
        boolean isValid = (password.length() >= 6 && password.length() <= 32 && matcher.find() && matcher1.find() && validUTF8(password.getBytes()));
        return isValid;

    } //end isPasswordValid()

    /**
     * UTF-8 validation.
     *
     * @param input
     * @return true if input is valid UTF-8 otherwise false
     */
    private static boolean validUTF8(byte[] input) {
        int i = 0;
        // Check for BOM
        if (input.length >= 3 && (input[0] & 0xFF) == 0xEF
                && (input[1] & 0xFF) == 0xBB & (input[2] & 0xFF) == 0xBF) {
            i = 3;
        }

        int end;
        for (int j = input.length; i < j; ++i) {
            // The byte is sign-extended, but the masks below only look at the low bits, so the
            // tests still hold.
            int octet = input[i];
            if ((octet & 0x80) == 0) {
                continue; // ASCII
            }

            // Check for UTF-8 leading byte
            if ((octet & 0xE0) == 0xC0) {
                end = i + 1;
            } else if ((octet & 0xF0) == 0xE0) {
                end = i + 2;
            } else if ((octet & 0xF8) == 0xF0) {
                end = i + 3;
            } else {
                return false;
            }

            // A truncated sequence at the end of input reads past the array and throws
            // ArrayIndexOutOfBoundsException instead of returning false.
            while (i < end) {
                i++;
                octet = input[i];
                if ((octet & 0xC0) != 0x80) {
                    // Not a valid trailing byte
                    return false;
                }
            }
        }
        return true;
    } //end validUTF8()

    /**
     * Email address validation with Patterns.EMAIL_ADDRESS.
     *
     * @param target
     * @return true if the address is valid otherwise false
     */
    public static final boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    } //end isValidEmail()


    /**
     * Check if it is a valid mailadress.
     * @param target
     * @return true if the address is valid otherwise false
     */
    public static final boolean validEmail(String target) {
        boolean isValid = true;

        if(TextUtils.isEmpty(target) || target.length() < 5 || target.length()  > 254) {
            return false;
        }

        String tempString  = "";
        int indexAt = 0;
        int indexDot = 0;

        if(target.contains("@")) {
            indexAt = target.indexOf("@");
            if (indexAt < 1) {
                return false;
            }
            tempString = target.substring(indexAt);
            if(!tempString.contains(".")) {
                return false;
            }
            indexDot = tempString.indexOf(".");

            if(((tempString.length() -1) <= indexDot)) {
                return false;
            }
        } else {
            isValid = false;
        }

        return  isValid;
    } //end validEmail();
} //end validation;
