/*
 * Converts phone numbers between raw user or contact strings, E.164 form and national form, and
 * builds the country list for a country picker. Parsing and formatting go through PhoneNumberUtil,
 * while the string helpers strip separators, "00" or "+" prefixes, and SIP-style ":" and "@"
 * parts. The country list is built once into two static maps numbered by position, and the name
 * list, getCountryCode and getRegionIndex all use that numbering. numberWithoutPrefix reads the
 * stored region code through SettingsHelper. Parse failures are swallowed and reported as null.
 */
package com.melsalia.free.mobile;

import android.content.Context;

import com.beeztel.phonenumbers.NumberParseException;
import com.beeztel.phonenumbers.PhoneNumberUtil;
import com.beeztel.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneNumberHelper {

	
	/**
	 * Cleans the input with getPhoneNumberFromString and parses it with region_code as the default
	 * region for numbers that have no country code. It then formats the result as E.164, so
	 * "612345678" with "ES" gives "+34612345678". A NumberParseException leaves the result null,
	 * so null means the input could not be parsed.
	 */
	public static String getFullPhoneNumber(String phone_number, String region_code) {
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String fullPhoneNumber = null;
		try {
			fullPhoneNumber = phoneUtil.format(phoneUtil.parse(getPhoneNumberFromString(phone_number), region_code), PhoneNumberUtil.PhoneNumberFormat.E164);
		} catch (NumberParseException e) {
		}
		return fullPhoneNumber;
	}
	
	/**
	 * Returns the international number as digits, with no "+" or "00". A raw input longer than
	 * three characters that starts with "00" only has those two characters cut, so "0034612345678"
	 * gives "34612345678". Otherwise the E.164 form loses its "+", so "+34612345678" gives
	 * "34612345678". The result is null when neither branch applies.
	 */
	public static String getFullCleanPhoneNumber(String phone_number, String region_code) {
		String fullPhoneNumber = getFullPhoneNumber(phone_number, region_code);
		String full_phone_number = null;
		if (phone_number != null && phone_number.length()>3 && phone_number.substring(0,2).equals("00")) {
			full_phone_number = phone_number.substring(2);
		}
		else if (fullPhoneNumber != null) {
			full_phone_number = fullPhoneNumber.substring(1);
		}
		return full_phone_number;
	}

    
    /**
     * Gives the calling code of a region as text, for example "ES" gives "34".
     */
    public static String getCountryCodeFromRegionCode(String region_code){
    	PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    	return Integer.toString(phoneUtil.getCountryCodeForRegion(region_code));
    }
    
    /**
     * The region code is also used as the language code, so the country name is rendered in that
     * language when Java knows one by that code, for example "DE" gives "Deutschland".
     */
    public static String getCountryNameFromRegionCode(String region_code){
    	return new Locale("", region_code).getDisplayCountry(new Locale(region_code));
    }
    
    
    /**
     * These are parallel maps keyed by position 0..n-1, holding the region code and its display
     * label at the same index. They are built lazily and shared by every lookup method below.
     */
    private static HashMap<Integer, String> supportedRegionsCodes;
    private static HashMap<Integer, String> supportedRegionsNames;
    
    private static void getSupportedRegionsFromApp(){
    	// If both maps already exist with matching sizes, the list is cached and the build below
    	// is skipped.
    	if (supportedRegionsCodes != null && supportedRegionsNames != null && supportedRegionsCodes.size() == supportedRegionsNames.size()) {
        	return;
    	}
    	PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    	// Keyed by region code. Putting the same key again overwrites it, so "AR" and "select"
    	// each end up as a single entry however many times the loop sets them.
    	HashMap<String, String> supportedRegionsHashMap = new HashMap<String, String>();
    	Set<String> supportedRegions = phoneUtil.getSupportedRegions();
    	supportedRegionsCodes = new HashMap<Integer, String>();
    	supportedRegionsNames = new HashMap<Integer, String>();
 
    	for (String code: supportedRegions) {
        	supportedRegionsHashMap.put(code,getCountryNameFromRegionCode(code));
        	supportedRegionsHashMap.put("AR","Argentina");

        	// Takes the first two characters of the default locale string, so "es_ES" gives "es".
        	// Both cases are compared below.
        	String language = Locale.getDefault().toString().substring(0, 2);

            if (language.equals("ES") || language.equals("es")) {
            	// The "select" entry holds the localized prompt that appears as a picker choice,
            	// with English used for any other language.
            	supportedRegionsHashMap.put("select"," Selecciona tu país");	
            }	
		else if (language.equals("FR") || language.equals("fr")) {
			supportedRegionsHashMap.put("select"," Indiquez votre pays");	
		} 		
		else if (language.equals("IT") || language.equals("it")) {
        	supportedRegionsHashMap.put("select"," Seleziona il tuo Paese");
		} 
		else if (language.equals("PT") || language.equals("pt")) {
			supportedRegionsHashMap.put("select"," Selecione seu país");	
        }	
		else if (language.equals("DE") || language.equals("de")) {
			supportedRegionsHashMap.put("select"," Wählen Sie Ihr Land");	
        }
		else {
			supportedRegionsHashMap.put("select"," Select your country");
		}
        }
    	// The indices assigned below follow the iteration order of the map returned by
    	// MapUtil.sortByValue.
    	supportedRegionsHashMap=(HashMap<String, String>) MapUtil.sortByValue(supportedRegionsHashMap);
    	int i=0;
    	for(String name:supportedRegionsHashMap.keySet()){
    		// The entry at index 0 keeps its bare label. Every later entry gets its calling code
    		// appended, so a label "France" for "FR" becomes "France (+33)".
    		if(i==0){
    			supportedRegionsCodes.put(i, name);
    			supportedRegionsNames.put(i++, supportedRegionsHashMap.get(name));
    		}
    		else {
    			supportedRegionsCodes.put(i, name);
    			supportedRegionsNames.put(i++, supportedRegionsHashMap.get(name)+" (+"+phoneUtil.getCountryCodeForRegion(name)+")");
    		}
    	}

    }
    
    /**
     * Lists the labels in index order 0..size-1, so a position picked from this list can be passed
     * to getCountryCode to get its region code.
     */
    public static ArrayList<String> getSupportedRegionsNames(){
    	getSupportedRegionsFromApp();
    	ArrayList<String> supportedRegionsArrayList= new ArrayList<String>();
        for(int i=0; i < supportedRegionsNames.size(); i++) {
        	supportedRegionsArrayList.add(supportedRegionsNames.get(i));
        }
        return supportedRegionsArrayList;
    }
    
    /**
     * Returns the region code at picker position i, or null when i has no entry.
     */
    public static String getCountryCode(Integer i){
    	getSupportedRegionsFromApp();
        return supportedRegionsCodes.get(i);
    }
    
    public static String getCountryCodeFromPrefix(String prefix){
    	int i=0;
    	getSupportedRegionsFromApp();
        for(String regionCode : supportedRegionsNames.values()) {
            if (regionCode.contains(prefix)) {
                System.out.println(i + " WWW: " + regionCode + " " + supportedRegionsCodes.get(i));
            }
            i++;
        }
        for(String regionCode : supportedRegionsCodes.values()) {{
            System.out.println("WWW: " + regionCode);
        }}
        
        return supportedRegionsCodes.get("h");
    }
    
    /**
     * Does a case-insensitive linear search, so "es" finds the index holding "ES", and returns -1
     * when the code is absent. It is the inverse of getCountryCode.
     */
    public static int getRegionIndex(String regionCode) {
    	getSupportedRegionsFromApp();
        for(int i=0; i < supportedRegionsCodes.size(); i++) {
        	if (supportedRegionsCodes.get(i).toUpperCase().equals(regionCode.toUpperCase()))
        		return i;
        }
        return -1;
    }
    
    /**
     * True exactly when getFullPhoneNumber can parse and format the number under the region.
     */
    public static boolean checkPhoneNumber(String phone_number, String region_code) {
		return getFullPhoneNumber(phone_number, region_code) != null;
	}

    /**
     * Get a PhoneNumber object to get the Country Code
     */
    public static Phonenumber.PhoneNumber getPhoneNumberFromNumber(String phone) {
        Phonenumber.PhoneNumber phoneNumber = null;
        // Inputs shorter than two characters return null without parsing, because the check below
        // reads charAt(1).
        if(phone != null && phone.length()>1){
            if (phone.charAt(0) != '+' && (phone.charAt(0)!= '0' || phone.charAt(1)!= '0')) {
                phone = '+' + phone; // Treat the number as international if it has no "+" or "00"
            }
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            try {
                // "ES" is only the fallback region. After the "+" is added above, most inputs
                // carry their own country code, so "34612345678" parses as "+34612345678". A parse
                // failure leaves the result null.
                phoneNumber = phoneUtil.parse(phone, "ES");
            } catch (NumberParseException e) {
            }
        }
        return phoneNumber;
    }

    public static String getRegionCode(String number) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumber = getPhoneNumberFromNumber(number);
        String regionCode = null;
        try {
            // When getPhoneNumberFromNumber returns null, this call throws NullPointerException
            // and the catch turns it into a null result. Otherwise the calling code maps to a
            // region, for example 34 gives "ES".
            regionCode = phoneUtil.getRegionCodeForCountryCode(phoneNumber.getCountryCode());
        }
        catch (NullPointerException e) {}
        return regionCode;
    }

    /**
     * Get the country calling code of a region code as a String
     */
    public static String getPhoneCodeFromPrefix(String supportedRegion) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        return Integer.toString(phoneUtil.getCountryCodeForRegion(supportedRegion));
    }

    /**
     * Return the NATIONAL phone number without country code
     */
    public static String getNationalPhoneNumber(String number){
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String nationalnumber;
        Phonenumber.PhoneNumber phoneNumber = getPhoneNumberFromNumber(number);
        // Formats the number in national form and then removes spaces and hyphens, so "612 34 56
        // 78" becomes "612345678". The result is null when the number could not be parsed.
        if (phoneNumber != null)
            nationalnumber = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL).replace(" ", "").replace("-","");
        else {nationalnumber = null;}
        return (nationalnumber);
    }

    /**
     * Check if an email is valid or not
     * @param email
     * @return "is valid or not"
     */
    public static boolean isEmail(String email) {
        Pattern p = Pattern.compile("[a-zA-Z0-9]+[.[a-zA-Z0-9_-]+]*@[a-z0-9][\\w\\.-]*[a-z0-9]\\.[a-z][a-z\\.]*[a-z]$");
        Matcher m = p.matcher(email);
        return m.find();
    }

    public static String getPhoneNumberFromString(String number_string) {

        if (number_string != null) {
            number_string.replace(" ", "").replace("-", "").replace("+", "00").replace("(", "").replace(")", "");
            // Keeps the text after the last ':' and then, below, the text before the first '@', so
            // "sip:612345678@host" becomes "612345678". Input with neither character comes back
            // unchanged.
            int twopoint = number_string.lastIndexOf(':');
            if (twopoint >= 0) {
                number_string = number_string.substring(twopoint + 1);
            }
            int at = number_string.indexOf('@');
            if (at >= 0) {
                number_string = number_string.substring(0, at);
            }
        }
        return number_string;
    }

	public static String getPhoneNumberWithoutZerosAndCharacters(String number_string) {

		if (number_string != null) {
			// Removes spaces, hyphens, "+" and parentheses, then a leading "00" when more than two
			// characters remain. Both "+34 (612) 345-678" and "0034612345678" give "34612345678".
			number_string = number_string.replace(" ", "").replace("-", "").replace("+", "").replace("(", "").replace(")", "");
			if (number_string.length()>2 && number_string.startsWith("00")) {
				number_string = number_string.substring(2, number_string.length());
			}
		}
		return number_string;
	}
    
    public static String cleanNumberFromString(String numberString) {

    	String numb = "";

    	if (numberString != null) {
	    	///QUITAMOS ESPACIOS, + IZQUIERDA ETC
	    	numberString = numberString.replace("+", "00");
	    	for(int i = 0; i < numberString.length(); i++){
	    	    Character c= numberString.charAt(i);
	    	    if (Character.isDigit(c)){
	    	    	numb = numb.concat(""+c);
	    	    }
	    	}
    	}
    	return numb;
    }
    
    public static String cleanNumberToSearch(String number_string){
    	 // Strips a leading "555" and then a leading "00", each only when at least one character
    	 // remains after it, so "5550034612" becomes "34612".
    	 if(number_string.startsWith("555") && number_string.length() > 3) {
    		 number_string=number_string.substring(3, number_string.length());
         }
         if(number_string.startsWith("00") && number_string.length() > 2) {
            number_string=number_string.substring(2, number_string.length());
         }
         return number_string;
    }
    
	public static String numberWithoutPrefix(String number_with_prefix, Context context) {

      	// A nine-digit dummy national number: its full clean form minus its own length gives the
      	// length of the stored region's calling code.
      	String telefono_falso="666666666";
  		String region_code = SettingsHelper.getStringPreference(context, SettingsHelper.REGION_CODE, "");
  		String fullPhoneNumber=getFullCleanPhoneNumber(telefono_falso, region_code);
  		
  		// For region "ES", the dummy gives "34666666666", and 11 minus 9 makes corte 2. This
  		// requires REGION_CODE to hold a region under which the dummy number parses.
  		int corte=fullPhoneNumber.length()-telefono_falso.length();
  		
  		String number_without_prefix=cleanNumberToSearch(number_with_prefix);
  		
  		// Cuts the calling code only when the cleaned input starts with it, so "0034612345678"
  		// becomes "34612345678" and then "612345678". The cleaned input must be at least corte
  		// characters long.
  		if (number_without_prefix.substring(0,corte).equals(fullPhoneNumber.substring(0,corte)))
  			number_without_prefix = number_without_prefix.substring(corte);
  		
  		return number_without_prefix;
  	}
	
}
