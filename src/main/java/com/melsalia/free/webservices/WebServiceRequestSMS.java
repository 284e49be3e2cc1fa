/*
 * Talks to three remote endpoints for text messages and reports each outcome to the caller only as
 * a Handler Message whose what field is one of the four public codes. checkPrecio asks for the
 * price of one message to a number and returns price, balance and a post-pay flag in a Bundle.
 * Sending takes two chained requests: primerSMS submits destinations, message and seed and gets
 * back a code, and its callback passes that code to confirmSendingSMS, which finishes the send.
 * Both sending steps sign their parameters with a SHA-1 key and tag their messages with the
 * caller's numId as idMessage.
 */
package com.melsalia.free.webservices;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.mobile.WebServiceRequest;
import com.melsalia.free.mobile.WebServiceRequestTask;
import com.melsalia.free.utils.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

public class WebServiceRequestSMS {

	/**
	 * Outcome codes put in Message.what: the negative ones report failure and the positive ones
	 * success, with one pair for the price check and one for sending.
	 */
	public static final int NO_CHECK_PRICE=-1;
	public static final int OK_CHECK_PRICE=1;
	public static final int NO_SENDED_MESSAGE=-2;
	public static final int SENDED_MESSAGE=2;

	private static final String URL_CONSULTA_PRECIO="http://www.voip-provider.example/zona_privada/ws4/sms0.php";
	private static final String URL_ENVIA_SMS="http://www.voip-provider.example/zona_privada/ws4/sms1.php";
	private static final String URL_SEND_SMS_FINAL="http://www.voip-provider.example/zona_privada/ws4/sms2.php";
	
	
	/**
	 * Runs a GET request with the number and a message count of one, and answers through messager
	 * with one Message on every path: NO_CHECK_PRICE for a null or empty response, a first entry
	 * of "0", or fewer than four entries, otherwise OK_CHECK_PRICE with the Bundle.
	 */
	public static  void checkPrecio(final Activity activity,String tlf,final Handler messager,String beeNumber,String beePassword){
		
		HashMap<String,String> unencryptedData = new HashMap<String, String>();
		unencryptedData.put("telf", tlf);
		unencryptedData.put("numSMS", "1");
		HashMap<String,String> accountData = new HashMap<String, String>();
		accountData.put("bee",beeNumber);
		accountData.put("pass",beePassword);

		
		WebServiceRequest checkPrecio = new WebServiceRequest(URL_CONSULTA_PRECIO, accountData, unencryptedData, WebServiceRequest.PROTOCOL.HTTP, WebServiceRequest.METHOD.GET, false) {
			
			@Override
			public void run(ArrayList<String> response) {

				boolean isPostPay = false;

				Message finishMessage=new Message();
				//Parseamos la respuesta
				
				if (response!=null){
					if (response.size()>0){
					String price=response.get(0);
					// Default price kept in the Bundle when the parse below fails.
					Float priceFloat=Float.valueOf(0.08f);


					if (price.equals("0")){
						finishMessage.what=NO_CHECK_PRICE;
						messager.sendMessage(finishMessage);
						
					}else{
						
						// Index 3 serves both as the post-pay flag, true only when it is exactly
						// "1", and as the balance parsed below; for a response of ["0.09", a, b,
						// "1"] this gives isPostPay true, saldo 1.0 and price 0.09.
						if (response.size()>3) {
							if (response.get(3).equals("1"))
								isPostPay=true;
							
						String saldo=response.get(3);
						
						Float saldoFloat= 0f;
						finishMessage.what=OK_CHECK_PRICE;
						Bundle info=new Bundle();
						// A parse failure keeps the values set before it: if the balance fails,
						// price keeps its default too, since price is parsed second.
						try{
							saldoFloat=Float.parseFloat(saldo.trim());
							priceFloat=Float.parseFloat(price.trim());

						}catch(Exception e){
							
						}
						
						info.putFloat("saldo", saldoFloat);
						info.putFloat("price", priceFloat);
						info.putBoolean("isPostPay", isPostPay);
						finishMessage.setData(info);
						messager.sendMessage(finishMessage);
						}else{
							finishMessage.what=NO_CHECK_PRICE;
							messager.sendMessage(finishMessage);
						}
						
					}
					
					}else{
						
						finishMessage.what=NO_CHECK_PRICE;
						messager.sendMessage(finishMessage);
					}
					
			}else{
				finishMessage.what=NO_CHECK_PRICE;
				messager.sendMessage(finishMessage);
				
				
			}
			}
			
		};
		new WebServiceRequestTask().execute(checkPrecio);
		
	}

	/**
	 * First step of a send; the callback either chains to confirmSendingSMS or reports
	 * NO_SENDED_MESSAGE with idMessage set to numId.
	 */
	public static void primerSMS(final Activity activity,final String bee,final String pass,String destinContacts,final String miSemilla,String message,final Handler messager,final int numId){
		String msgEncoded=null;
		try {
			// The URL-encoded text only feeds the hash; the msg parameter carries the raw message.
			msgEncoded=URLEncoder.encode(message, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		HashMap<String,String> callData = new HashMap<String, String>();
		callData.put("bee",bee);
		callData.put("pass",pass);

		
		String hash="";
		try {
			// The key is SHA-1 over bee, pass, seed, encoded message and destinations concatenated
			// in that order, so changing any part or the order changes the key.
			hash=UtilsWebServices.createSHa1(bee+pass+miSemilla+msgEncoded+destinContacts);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		// Empty string when no prov_id preference is stored.
		String provId=SettingsHelper.getStringPreference(activity, "prov_id", "");

		
		HashMap<String,String> unencrypted = new HashMap<String, String>();
		unencrypted.put("dest",destinContacts );	
		unencrypted.put("sem", miSemilla);
		unencrypted.put("msg", message);
		
		unencrypted.put("key", hash);	
		unencrypted.put("utm_source", provId);	
		unencrypted.put("utm_medium", "SMS");	
		unencrypted.put("utm_content", "melsalia_sms");	
		unencrypted.put("utm_campaign", "android_sms");	
		
	
		
		unencrypted.put("lang", UtilsWebServices.getDisplayLanguage());


		WebServiceRequest primerSMS = new WebServiceRequest(URL_ENVIA_SMS, callData,unencrypted,WebServiceRequest.PROTOCOL.HTTP, WebServiceRequest.METHOD.GET, false) {
			
			@Override
			public void run(ArrayList<String> response) {

				Message finishMessage=new Message();
				
				if (response!=null){
					if (response.size()>0 && response.get(0)!=null && response.get(0).length()>0){
						
						Log.e("Hola", "la respuesta en el webService 1 ha sido "+response.get(0));						
						
						// A non-empty first entry that neither starts with "-" nor equals "0" is
						// taken as the confirmation code: "4821" moves on to the second step,
						// while "-1" or "0" ends as a failure. On success no message is sent here;
						// confirmSendingSMS sends it.
						if (!response.get(0).toString().startsWith("-") && !response.get(0).toString().equals("0")){
							confirmSendingSMS(bee,pass,miSemilla,response.get(0).toString(),messager,numId);
						}else{
							finishMessage.what=NO_SENDED_MESSAGE;
							Bundle info=new Bundle();
							info.putInt("idMessage", numId);
							finishMessage.setData(info);
							messager.sendMessage(finishMessage);
							
						}
					}else{
						finishMessage.what=NO_SENDED_MESSAGE;
						Bundle info=new Bundle();
						info.putInt("idMessage", numId);
						finishMessage.setData(info);
						messager.sendMessage(finishMessage);
						
						
					}
			}else{
				finishMessage.what=NO_SENDED_MESSAGE;
				Bundle info=new Bundle();
				info.putInt("idMessage", numId);
				finishMessage.setData(info);
				messager.sendMessage(finishMessage);

				
			}
			}
			
		};
		new WebServiceRequestTask().execute(primerSMS);
		
	}

	/**
	 * Second step: signs bee, pass, seed and code with SHA-1 and reports SENDED_MESSAGE only when
	 * the first response entry is exactly "1", otherwise NO_SENDED_MESSAGE, both carrying numId as
	 * idMessage.
	 */
	public static void confirmSendingSMS(String bee,String pass,String semilla,String codigo,final Handler messager,final int numId){

		String hash="";
		try {
			hash=UtilsWebServices.createSHa1(bee+pass+semilla+codigo);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		HashMap<String,String> callData = new HashMap<String, String>();
		callData.put("bee",bee);
		callData.put("pass",pass);
		
		HashMap<String,String> unencrypted = new HashMap<String, String>();
		unencrypted.put("sem",semilla );
		unencrypted.put("cod", codigo);
		unencrypted.put("key", hash);
		
		WebServiceRequest segundoSMS = new WebServiceRequest(URL_SEND_SMS_FINAL, callData,unencrypted,WebServiceRequest.PROTOCOL.HTTP, WebServiceRequest.METHOD.GET, false) {
			
			@Override
			public void run(ArrayList<String> response) {

				Message finishMessage=new Message();
				
				if (response!=null){
					if (response.size()>0 && response.get(0)!=null){
						
						Log.e("Hola", "la respuesta en el webService 2 ha sido "+response.get(0));						
						
						if (response.get(0).toString().equals("1")){
							
							Log.e("Hola", "esta enviado");
							
							finishMessage.what=SENDED_MESSAGE;
							Bundle info=new Bundle();
							info.putInt("idMessage", numId);
							finishMessage.setData(info);
							messager.sendMessage(finishMessage);
						}else{
							finishMessage.what=NO_SENDED_MESSAGE;
							Bundle info=new Bundle();
							info.putInt("idMessage", numId);
							finishMessage.setData(info);
							messager.sendMessage(finishMessage);
							
						}
					}else{
						finishMessage.what=NO_SENDED_MESSAGE;
						Bundle info=new Bundle();
						info.putInt("idMessage", numId);
						finishMessage.setData(info);
						messager.sendMessage(finishMessage);
						
						
					}
			}else{
				finishMessage.what=NO_SENDED_MESSAGE;
				Bundle info=new Bundle();
				info.putInt("idMessage", numId);
				finishMessage.setData(info);
				messager.sendMessage(finishMessage);

				
			}
			}
			
		};
		new WebServiceRequestTask().execute(segundoSMS);
		
		
	}
	
	

}
