/*
 * Checks a phone number with libphonenumber and normalises it to "+<country calling
 * code><number>". The result is a map holding VALIDATED as "true" or "false" and PHONE_NUMBER as
 * the number that was last tried. The default region comes from the SIM's country ISO code, and
 * its calling code is looked up in the CountryCodes string-array resource. If parsing with that
 * region gives an invalid number, the calling code is prepended and the number parsed again. If
 * that also fails, the code takes the most accurate last known location, reverse-geocodes it to a
 * country, and tries that country's calling code.
 */
package com.branenor.div;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.branenor.flextownapp.R;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class PhoneValidator {

    /**
     * Keys of the returned map; both values are stored as strings.
     */
    public static String VALIDATED = "is.number.valid";
    public static String PHONE_NUMBER = "this.number";

    public static HashMap<String, String> checkPhoneNumber(String phone, Context con, final Location location) {
        return null;
    } //end checkPhoneNumber()

    public static HashMap<String, String> checkPhoneNumber(String phone, Context con) {
        HashMap<String, String> result = new HashMap<String, String>();
        PhoneNumberUtil phoneUtil = null;
        phoneUtil = PhoneNumberUtil.getInstance();

        String tempPhone = phone;
        Phonenumber.PhoneNumber phNumberProto = null;

        // Element 0 is the upper-cased SIM ISO code and element 1 its calling code, or "" when the
        // resource has no entry for it.
        String[] currentCountry = GetCountryZipCode(con);

        String countryId = currentCountry[0];
        String countryZip = currentCountry[1];

        try {
            // If this throws, phNumberProto stays null and the final else returns "false" with the
            // raw input.
            phNumberProto = phoneUtil.parse(tempPhone, countryId);
        } catch (NumberParseException e) {

        }

        if (phNumberProto != null) {
            Boolean firstTry = phoneUtil.isValidNumber(phNumberProto);
            Boolean secondTry = false;
            if (!firstTry) {
                // For example, with calling code 47 and input 12345678, this gives +4712345678.
                tempPhone = "+" + countryZip + phone;
                try {
                    // If this parse throws, phNumberProto still holds the first, invalid parse, so
                    // the check below fails and the location fallback runs.
                    phNumberProto = phoneUtil.parse(tempPhone, currentCountry[0]);
                } catch (NumberParseException e) {

                }

                if (phNumberProto != null) {
                    if (phoneUtil.isValidNumber(phNumberProto)) {
                        result.put(VALIDATED, "true");
                        result.put(PHONE_NUMBER, tempPhone);
                    } else {
                        secondTry = true;
                        result.put(VALIDATED, "false");
                        result.put(PHONE_NUMBER, tempPhone);
                    }
                } else {
                    secondTry = true;
                    result.put(VALIDATED, "false");
                    result.put(PHONE_NUMBER, tempPhone);
                }

                // Runs only when both the SIM-region attempts failed. Its outcome overwrites the
                // "false" entries written just above, except where a NumberParseException is
                // swallowed, in which case they remain.
                if (secondTry) {
                    // Acquire a reference to the system Location Manager
                    LocationManager locationManager = (LocationManager) con.getSystemService(Context.LOCATION_SERVICE);

                    // Define a listener that responds to location updates
                    LocationListener locationLstn = new LocationListener() {
                        public void onLocationChanged(Location locationTemp) {
                        }

                        public void onStatusChanged(String provider, int status, Bundle extras) {
                        }

                        public void onProviderEnabled(String provider) {
                        }

                        public void onProviderDisabled(String provider) {
                        }
                    };

                    Criteria crta = new Criteria();

                    // Coarse accuracy is enough, because only the country of the position is used.
                    crta.setAccuracy(Criteria.ACCURACY_COARSE);
                    crta.setAltitudeRequired(false);
                    crta.setBearingRequired(false);
                    crta.setCostAllowed(true);

                    // Register the listener with the Location Manager to receive location updates
                    String provider = locationManager.getBestProvider(crta, true);
                    if (provider != null) {
                        // Asks for updates at a 1 ms minimum interval with no minimum distance.
                        // The listener ignores every callback, and the position actually used
                        // comes from getLastKnownLocation below. Without location permission the
                        // platform throws SecurityException here, and this method does not catch
                        // it.
                        locationManager.requestLocationUpdates(provider, 1, 0, locationLstn);
                    }

                    Location lastKnownLocation = getLastKnownLocation(locationManager);

                    Geocoder gCode = new Geocoder(con);

                    List<Address> possibleLocs;
                    try {
                        possibleLocs = null;
                        if (lastKnownLocation != null) {
                            // Reverse geocoding may use the network; an IOException leads to
                            // "false" with the SIM-prefixed number.
                            possibleLocs = gCode.getFromLocation(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude(), 1);
                        } //end if

                        if (possibleLocs != null && possibleLocs.size() > 0) {
                            // If the geocoded country is not in the resource, the calling code is
                            // "" and the number becomes "+" followed by the raw input.
                            String possibleZipCode = getCountryZipByCountryId(con, possibleLocs.get(0).getCountryCode());
                            tempPhone = "+" + possibleZipCode + phone;

                            try {
                                phNumberProto = phoneUtil.parse(tempPhone, possibleLocs.get(0).getCountryCode());
                                if (phNumberProto != null) {
                                    if (phoneUtil.isValidNumber(phNumberProto)) {
                                        result.put(VALIDATED, "true");
                                        result.put(PHONE_NUMBER, tempPhone);
                                    } else {
                                        result.put(VALIDATED, "false");
                                        result.put(PHONE_NUMBER, tempPhone);
                                    }
                                } else {
                                    result.put(VALIDATED, "false");
                                    result.put(PHONE_NUMBER, tempPhone);
                                }
                            } catch (NumberParseException e) {

                            }
                        } else {
                            result.put(VALIDATED, "false");
                            result.put(PHONE_NUMBER, tempPhone);
                        }
                    } catch (IOException e) {
                        result.put(VALIDATED, "false");
                        result.put(PHONE_NUMBER, tempPhone);
                    }

                    // Unregisters the no-op listener before returning, so that no updates keep
                    // arriving for it.
                    locationManager.removeUpdates(locationLstn);
                } //end if
            } else {
                // A valid first parse is rebuilt from its parts. For example, country code 47 and
                // national number 12345678 give +4712345678, whatever formatting the input had.
                tempPhone = "+" + phNumberProto.getCountryCode() + phNumberProto.getNationalNumber();
                result.put(VALIDATED, "true");
                result.put(PHONE_NUMBER, tempPhone);
            }
        } else {
            // Reached only when the first parse threw; the unmodified input is returned.
            result.put(VALIDATED, "false");
            result.put(PHONE_NUMBER, tempPhone);
        } //end if

        return result;
    } //end checkPhoneNumber();

    /**
     * Looks at every enabled provider and returns the last known fix with the smallest accuracy
     * radius, or null if no provider has a fix.
     */
    private static Location getLastKnownLocation(LocationManager myMan) {
        LocationManager mLocationManager = myMan;
        List<String> providers = mLocationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = mLocationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            // getAccuracy is a radius in metres, so smaller means more precise.
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        return bestLocation;
    } //end getLastKnownLocation()

    public static String[] GetCountryZipCode(Context con) {
        TelephonyManager manager = (TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE);
        // The ISO code is upper-cased because the resource entries are compared against it exactly
        // after trimming.
        String CountryID = manager.getSimCountryIso().toUpperCase(Locale.getDefault());
        String CountryZipCode = getCountryZipByCountryId(con, CountryID);

        return new String[]{CountryID, CountryZipCode};
    } //end GetCountryZipCode()

    /**
     * Each resource entry is split on commas, with field 0 as the calling code and field 1 as the
     * ISO code. The first entry whose trimmed ISO code equals the trimmed countryId wins. The
     * result is "" when nothing matches or countryId is null.
     */
    public static String getCountryZipByCountryId(Context con, String countryId) {
        String CountryZipCode = "";
        String[] rl = con.getResources().getStringArray(R.array.CountryCodes);
        for (int i = 0; i < rl.length; i++) {
            String[] g = rl[i].split(",");
            if (countryId != null && g[1].trim().equals(countryId.trim())) {
                CountryZipCode = g[0];
                break;
            } //end if
        } //end for

        return CountryZipCode;
    } //end getCountryZipByCountryId();
} //end PhoneValidator();
