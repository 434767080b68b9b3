/*
 * Builds an ordered list of suggested countries for the current user, with no repeats. Its sources
 * are the telephony network country, a stored signup country name, the default locale, and a
 * reverse-geocoded stored location. The constructor reads the country_codes resource array and
 * keeps a set of lowercase abbreviations, which every source is checked against. load and fastload
 * clear everything, collect matching abbreviations into an insertion-ordered map, and then let
 * prepare expand each one into three parallel lists of code, abbreviation and full name. The
 * getters return those same lists, and the next load refills them.
 */
package com.zendenix.jink.components;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.telephony.TelephonyManager;

import com.zendenix.jink.R;
import com.zendenix.jink.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class SuggestCountry {
	
    private TelephonyManager telephonyManager;
    private String[] mCountryStrings ;
    private HashSet<String> mWordSet;
    private Context mContext;
    private List<String> mCountryCodes;             //Country Code
    private List<String> mAbbrCountryNames;         //Country AbbreviationName Text
    private List<String> mFullCountryNames;         //Country FullName Text
    /**
     * Keys and values are the same lowercase abbreviation. Re-putting an existing key keeps its
     * first position, so earlier sources rank higher and repeats collapse.
     */
    private LinkedHashMap mCountryArray;

    public SuggestCountry(Context context) {
        mContext = context;
        telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Each entry is read as comma-separated code, abbreviation and full name, at indexes 0, 1
        // and 2.
        this.mCountryStrings = context.getResources().getStringArray(R.array.country_codes);
        this.mWordSet = new HashSet<String>();
        for (String element : mCountryStrings) {
            // An entry with fewer than two fields throws here, and prepare needs three.
            String abbreviationCountryName = element.split(",")[1].toLowerCase();
            mWordSet.add(abbreviationCountryName);
        }

        this.mCountryCodes = new ArrayList<String>();
        this.mAbbrCountryNames = new ArrayList<String>();
        this.mFullCountryNames = new ArrayList<String>();
        this.mCountryArray = new LinkedHashMap<String, String>();
    }


    /**
     * Same as load but skips the stored signup country and the geocoder lookup, so only telephony
     * and locale feed the list.
     */
    public void fastload() {

        clear();
        loadFromNetworkISO();
        loadFromLocale();
        prepare();
    }

    /**
     * The order of the source calls sets the suggestion order: network, signup, locale, then
     * location.
     */
    public void load() {

        clear();
        loadFromNetworkISO();
        loadFromSignUp();
        loadFromLocale();
        loadFromGPSLocation();
        prepare();
    }

    public List<String> getCountryCodes() {

        return mCountryCodes;
    }

    public List<String> getAbbrCountryNames() {

        return mAbbrCountryNames;
    }

    public List<String> getCountryNames() {

        return mFullCountryNames;
    }



    /**
     * Both loaders call this first, so a reload replaces the lists the getters handed out instead
     * of appending to them.
     */
    private void clear() {
        this.mCountryCodes.clear();
        this.mAbbrCountryNames.clear();
        this.mFullCountryNames.clear();
        this.mCountryArray.clear();
    }

    /**
     * Fill the suggestion lists from the collected country names, in the order they were added
     */
    private void prepare() {

        for (Object suggestString : mCountryArray.values()) {
            // Scans every array entry for each suggestion. Every entry sharing that abbreviation
            // is added, which keeps the three lists the same length and index-aligned.
            for (String result : mCountryStrings) {
                if(String.valueOf(suggestString).equals(result.split(",")[1].toLowerCase())) {
                    mCountryCodes.add(result.split(",")[0]);
                    mAbbrCountryNames.add(result.split(",")[1]);
                    mFullCountryNames.add(result.split(",")[2]);
                }
            }
        }
    }

    /**
     * Get current user's country name at the time of signup
     */
    private boolean loadFromSignUp() {
    	
    	boolean loaded = false;
    	
        String signUpCountryName = Utils.getDataHelper().readString("currentUserCountryName", null);
        // The name is lowercased before the lookup so it matches the lowercase set whatever its
        // stored case.
        if(signUpCountryName != null && mWordSet.contains(signUpCountryName.toLowerCase())) {
            mCountryArray.put(signUpCountryName.toLowerCase(), signUpCountryName.toLowerCase());
            loaded = true;
        }
        
        return loaded;
    }

    /**
     * Get the Country to currently reside in ISO-3166 alpha-2 format.
     */
    private boolean loadFromNetworkISO() {
    	
    	boolean loaded = false;
    	
        String networkCountryIso = telephonyManager.getNetworkCountryIso();
        if(mWordSet.contains(networkCountryIso)) {
            mCountryArray.put(networkCountryIso.toLowerCase(), networkCountryIso.toLowerCase());
            loaded = true;
        }
        
        return loaded;
    }

    /**
     * Get the Country to currently registered in the device language
     */
    private boolean loadFromLocale() {

    	boolean loaded = false;
    	
        // Locale country codes are uppercase, hence the lowercasing before the lookup.
        String localeCountryName = Locale.getDefault().getCountry();
        if(mWordSet.contains(localeCountryName.toLowerCase())) {
            mCountryArray.put(localeCountryName.toLowerCase(), localeCountryName.toLowerCase());
            loaded = true;
        }
        
        return loaded;
    }

    /**
     * Get the country the last known location lies in.
     */
    private boolean loadFromGPSLocation() {
    	
    	boolean loaded = false;
    	
        String shortName = findCountryCodeFromGPS();
        // Skips both failure results: null for an unknown code, and empty when nothing was found.
        if (shortName != null && !shortName.equals("")) {
            mCountryArray.put(shortName, shortName);
            loaded = true;
        }
        
        return loaded;
    }
    

    /**
     * Reverse-geocode the stored location to a known lowercase country code.
     * Returns "" when nothing is found and null when the code is not a known country.
     */
    private String findCountryCodeFromGPS() {

        Geocoder coder = new Geocoder(mContext);
        List<Address> address = null;
        String result = "";
        try {
            Location location = Utils.getDataHelper().getLocation();
            if(location != null) {
                // Asks for at most one address and uses only the first.
                address = coder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if(address.size() > 0){
                    String countryCode = address.get(0).getCountryCode();
                    // A null country code throws at toLowerCase, and the catch below leaves result
                    // empty.
                    result = (mWordSet.contains(countryCode.toLowerCase()))? countryCode.toLowerCase(): null;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A geocoder I/O failure is reported the same way as finding nothing.
            result = "";
        } catch (NullPointerException e) {
            //Do nothing
        }

        return result;
    }
}
