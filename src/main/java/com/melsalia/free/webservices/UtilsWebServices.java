package com.melsalia.free.webservices;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.melsalia.free.utils.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class UtilsWebServices {
	
	
	/*
	 * Obtiene el idioma que se est√° usando en el telefono. Este se pasa al ws.
	 */
	public static String getDisplayLanguage(){
		return Locale.getDefault().toString();
	}
	
	/**
	 * Este metodo crea un sha1 de una cadena, en hexadecimal y codificado en Base64.
	 * 
	 * @param cadena
	 *            cadena.
	 * @return sha1 creado por la funcion, o null si falla la codificacion
	 */
	public static String createSHa1(String cadena) throws NoSuchAlgorithmException {
		String sha1 = "";
		try {
			byte[] buffer = cadena.getBytes();
			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.update(buffer);
			byte[] digest = md.digest();

			for (byte digestByte : digest) {
				int b = digestByte & 0xff;
				if (Integer.toHexString(b).length() == 1)
					sha1 += "0";
				
				sha1 += Integer.toHexString(b);
			}
			
			sha1 = Base64.encodeBytes(sha1.getBytes());
			sha1 = new String(sha1.getBytes(),"UTF-8");
			

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		return sha1;

	}  
	 public static String getImeiFromUser(Context contexto){
		 String imei = "";
		 TelephonyManager tlfManager;
		 tlfManager = (TelephonyManager) contexto.getSystemService(Context.TELEPHONY_SERVICE);
		 if(tlfManager != null){
			 imei = tlfManager.getDeviceId();
		 }
		 return imei;
	 }
}
