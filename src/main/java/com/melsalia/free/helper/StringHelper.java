/*
 * Text helpers: a currency-code-to-symbol lookup, and a conversion of a name into phone-keypad
 * digits that first lowercases it and folds accented Latin letters to plain ones.
 */
package com.melsalia.free.helper;

import android.content.Context;
import android.util.Log;

import com.melsalia.free.R;

import java.util.HashMap;

public class StringHelper {
	
	/**
	 * Tag used in log messages.
	 */
	private static final String THIS_FILE = "StringHelper.java";
	
	HashMap<String,Integer> mapa = new HashMap<String,Integer>();
	
	
	/**
	 * The map is rebuilt on each call, and AED's symbol is read from app resources. A code that is
	 * unknown or null yields the euro sign.
	 */
	public static String getUnicodeCoin(String code, Context contexto){
		
		HashMap<String, String> monedas = new HashMap<String, String>();
		
		monedas.put("USD","$");
		monedas.put("EUR","\u20ac");
		monedas.put("GBP","\u00a3");
		monedas.put("AED", contexto.getString(R.string.AED_symbol));
		monedas.put("JPY","\u00a5");
		monedas.put("PLN","z\u0142");
		monedas.put("BRL","R$");
		monedas.put("SEK","kr");
		monedas.put("DKK","kr");
		monedas.put("HKD","HK$");
		monedas.put("CHF","CHF");
		monedas.put("NOK","kr");
		monedas.put("CAD","C$");
		monedas.put("AUD","$");
		monedas.put("KRW","\u20A9");
		monedas.put("TWD","NT$");
		
		
		if(monedas.get(code)==null){
			return "\u20ac";
		}else
			return monedas.get(code);
		

	}
	
	/**
	 * Maps each letter to its keypad digit and a space to 0, and drops digits and other
	 * characters. For example, "José Li" becomes "jose li" and then 5673054. A null or empty name
	 * returns "".
	 */
	public static String NameToNumber(String name){
		
		String namenumber="";
		
		if(name==null || name.equals("")){
			return "";
		}else{
		
			name=name.toLowerCase();
			
			// If folding fails, the error is logged and the lowercased name is used as it is.
			try{
				name = removeDiacritic(name);
			}catch(Exception e){
				Log.e(THIS_FILE, "ERROR AL ELIMINAR ACENTOS DE UN NOMBRE");
			}
			name = name.trim();
			char c;
			for(int i=0;i<name.length();i++){
				
				c = name.charAt(i);
				
				switch(c){
					case ' ':
						namenumber = namenumber.concat("0");
					    break;
					case 'a':
					case 'b':
					case 'c':
						namenumber = namenumber.concat("2");
						break;
					case 'd':
					case 'e':
					case 'f':
						namenumber = namenumber.concat("3");
					    break;
					case 'g':
					case 'h':
					case 'i':
						namenumber = namenumber.concat("4");
					    break;
					case 'j':
					case 'k':
					case 'l':
						namenumber = namenumber.concat("5");
					    break;
					case 'm':
					case 'n':
					case 'o':
						namenumber = namenumber.concat("6");
					    break;
					case 'p':
					case 'q':
					case 'r':
					case 's':
						namenumber = namenumber.concat("7");
					    break;
					case 't':
					case 'u':
					case 'v':
						namenumber = namenumber.concat("8");
					    break;
					case 'w':
					case 'x':
					case 'y':
					case 'z':
						namenumber = namenumber.concat("9");
					    break;
					
					
				}
				
			}
			
			namenumber = namenumber.trim();
			
			
			return namenumber;
			
		}
		
	}

	// Replacement characters for U+00C0..U+017F, indexed by (char - U+00C0)
	private final static String DIACRITICS_MAP = "AAAAAAACEEEEIIIIDNOOOOO\u00d7\u00d8UUUUYI\u00dfaaaaaaaceeeeiiii\u00f0nooooo\u00f7\u00f8uuuuy\u00feyAaAaAaCcCcCcCcDdDdEeEeEeEeEeGgGgGgGgHhHhIiIiIiIiIiJjJjKkkLlLlLlLlLlNnNnNnnNnOoOoOoOoRrRrRrSsSsSsSsTtTtTtUuUuUuUuUuUuWwYyYZzZzZzF";

	 /**
	  * Replaces each character from U+00C0 to U+017F with the map entry at (char - U+00C0) and
	  * copies others unchanged, so the output keeps the input's length. For example, é (U+00E9)
	  * reads index 41, which is 'e'.
	  */
	 public static String removeDiacritic(String source)
	 {
	  char one;
	  char[] vysl = new char[source.length()];
	  
	  for (int i = 0; i < source.length(); i++)
	  {
	   one = source.charAt(i);
	   if (one >= '\u00C0' && one <= '\u017f')
	   {
	    one = DIACRITICS_MAP.charAt(one - '\u00C0');
	   }
	   vysl[i] = one;
	  }
	  return new String(vysl);
	 }
	 
}
