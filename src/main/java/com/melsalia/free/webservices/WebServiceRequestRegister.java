/*
 * Builds and sends the phone-registration web service requests: asking for a verification call or
 * SMS, checking the code the user received, a check that can carry a WhatsApp flag, and a call-me
 * request. Each public method fills two string maps with the phone number, email, campaign and
 * language fields, wraps them in an anonymous WebServiceRequest whose run(response) reacts to the
 * reply lines, and hands it to a new WebServiceRequestTask. The send methods answer a "-1" reply
 * with a CAPTCHA dialog whose confirm button calls the same method again with the typed text, so
 * the exchange repeats until the server accepts or the user cancels, which finishes the activity.
 * The verify methods show an animated progress dialog while waiting and, on a reply of two or more
 * lines, store the first two as the "bee_number" and "bee_password" preferences.
 */
package com.melsalia.free.webservices;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.melsalia.free.R;
import com.melsalia.free.mobile.PhoneNumberHelper;
import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.mobile.WebServiceRequest;
import com.melsalia.free.mobile.WebServiceRequestHelper;
import com.melsalia.free.mobile.WebServiceRequestTask;
import com.melsalia.free.register.Info;

import java.util.ArrayList;
import java.util.HashMap;

public class WebServiceRequestRegister {

	// Web service urls
	private static String URL_SEND_SMS = "http://www.voip-provider.example/zona_privada/ws4/send_sms.php";
	/**
	 * Endpoint used by sendCallVerify to have the server place the verification call.
	 */
	private static String URL_SEND_CALL_VERIFY = "http://www.voip-provider.example/zona_privada/ws4/send_call_cod.php";
	/**
	 * Used by verifyCodeCallRequest for both call and SMS codes; the two are told apart only by
	 * the call_phone field.
	 */
	private static String URL_VERIFY_CODE_CALL = "http://www.voip-provider.example/zona_privada/ws4/valida_sms_cp.php";
	/**
	 * Used only by verifyWhatsAppCodeRequest.
	 */
	private static final String URL_WHA_REGISTER = "http://www.voip-provider.example/zona_privada/ws4/valida_sms_wac.php";
	/**
	 * Used only by callRequest.
	 */
	private static String URL_CALL = "http://www.voip-provider.example/zona_privada/ws4/llamame.php";
	
	/**
	 * Ask the web service to verify your phone number via outgoing phone call.
	 * A response of 1 means correct, 2 sends a no-login broadcast and -1 asks for a CAPTCHA.
	 * @param activity
	 * @param fullPhoneNumber: complete phone number (we send also a version without the international prefix)
	 * @param captcha: CAPTCHA
	 * @param block: True if you are looking for a number on hold - Case normal False
	 * @param email
	 */
	
	public static void sendCallVerify(final Activity activity, final String fullPhoneNumber, final String captcha, final boolean block, final String email) {
		// With a null activity nothing is sent, so no broadcast or dialog follows.
		if(activity != null) {
			
			HashMap<String, String> phoneNumberData = new HashMap<String, String>();
			phoneNumberData.put("telf", fullPhoneNumber);
			// The server receives both the full number and the form PhoneNumberHelper returns
			// without the international prefix.
			phoneNumberData.put("telf2", PhoneNumberHelper.getNationalPhoneNumber(fullPhoneNumber));
			// A null captcha leaves the key out entirely; a retry from the dialog always passes a
			// string, which may be empty if the user typed nothing.
			if(captcha != null) {
				phoneNumberData.put("captcha", captcha);
			}

			// If no "prov_id" preference is stored, utm_source is sent as an empty string.
			String provId = SettingsHelper.getStringPreference(activity, "prov_id", "");
			HashMap<String, String> unencryptedData = new HashMap<String, String>();
			unencryptedData.put("email", email);
			unencryptedData.put("utm_source", provId);
			unencryptedData.put("utm_medium", "SMS");
			unencryptedData.put("utm_content", "melsalia_sms");
			unencryptedData.put("utm_campaign", "ap_sms_reg");
			unencryptedData.put("lang", UtilsWebServices.getDisplayLanguage());
			// The bloqueo key is only present when block is true; otherwise it is omitted rather
			// than sent as "0".
			if(block) {
				unencryptedData.put("bloqueo", "1");
			}
			
			WebServiceRequest sendCallRequest = new WebServiceRequest(URL_SEND_CALL_VERIFY, phoneNumberData, unencryptedData, WebServiceRequest.PROTOCOL.HTTP, WebServiceRequest.METHOD.GET, false) {

				@Override
				public void run(ArrayList<String> response) {
					// A reply counts only if its first line is non-empty; an empty list, a null or
					// an empty first line takes the final else and broadcasts noLogin. The trim
					// comes after this check, so a first line of spaces passes here, matches no
					// code and also broadcasts noLogin.
					if(response != null && response.size()>0 && response.get(0)!= null && response.get(0).length()>0) {
						Log.e("Hola", "sendSmsRequest().run() // Response: "+response.get(0).trim());
						// A "1" reply only logs; the caller is left waiting for the incoming call.
						if(response.get(0).trim().equals("1")) {
							Log.e("Hola", "todo correcto // Response: "+response.get(0).trim());
						}
						else if(response.get(0).trim().equals("2")) {
							// "2" and any unrecognised reply send the same noLogin broadcast, so
							// receivers cannot tell them apart.
							activity.sendBroadcast(new Intent("com.melsalia.free.noLogin"));
						}
						else if(response.get(0).trim().equals("-1")) {
							// mostrar popup con captcha
							if(captcha != null) {
								// A non-null captcha means this "-1" rejected a code the user
								// already typed, so the error toast appears only on retries, not
								// on the first prompt.
								Toast.makeText(activity, activity.getString(R.string.captcha_error), Toast.LENGTH_LONG).show();
							}
							LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
							View layout = inflater.inflate(R.layout.captcha, null);
							final ImageView imageCaptcha = (ImageView)layout.findViewById(R.id.imageCaptcha);
							ProgressBar progressBar = (ProgressBar)layout.findViewById(R.id.progressCaptcha);
							final EditText editCaptcha = (EditText)layout.findViewById(R.id.editCaptcha);
							// The image is kept hidden here and handed to getCaptchaImage together
							// with the progress bar, with the phone number and email it fetches
							// for.
							imageCaptcha.setVisibility(View.INVISIBLE);
							WebServiceRequestHelper.getCaptchaImage(activity, fullPhoneNumber, email, imageCaptcha, progressBar);
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setView(layout);
							// setCancelable(false) blocks the back button, so the user must either
							// submit a code or press cancel.
							builder.setCancelable(false).setPositiveButton(activity.getString(R.string.captcha_button),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											// The retry reissues the whole request with the same
											// number, block flag and email; a wrong entry yields
											// another "-1" and another dialog.
											sendCallVerify(activity, fullPhoneNumber, editCaptcha.getText().toString().trim(), block, email);
											dialog.dismiss();
										}
									})
									.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
											// Cancelling finishes the activity, abandoning
											// registration from this screen.
											activity.finish();
										}
									});
							AlertDialog alertDialog = builder.create();
							alertDialog.show();
						}
						else {
							activity.sendBroadcast(new Intent("com.melsalia.free.noLogin"));
						}
					}
					else {
						activity.sendBroadcast(new Intent("com.melsalia.free.noLogin"));
					}
				}
				
			};
			
			// A new task is created for every call, including each CAPTCHA retry.
			WebServiceRequestTask task = new WebServiceRequestTask();
			task.execute(sendCallRequest);
		}
	}
	
	/**
	 * Ask the web service to verify the phone code
	 * @param activity
	 * @param fullPhoneNumber
	 * @param email
	 * @param code
	 * @param successRunnable
	 * @param isSMS
	 */
	public static void verifyCodeCallRequest(final Activity activity, final String fullPhoneNumber, final String email, final String code, final Runnable successRunnable, final boolean isSMS) {
		
		// The progress dialog is shown before sending and dismissed in run() whatever the reply.
		final AlertDialog dialog = new AlertDialog.Builder(activity).create();
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.general_progress_layout, null);
		dialog.setView(layout);
		final ImageView imgView = (ImageView)layout.findViewById(R.id.beeLoader);
		// Starting the frame animation is posted so it runs once the view is attached; the cast
		// requires the beeLoader background to be an AnimationDrawable.
		imgView.post(new Runnable() {

			@Override
			public void run() {
				AnimationDrawable frameAnimation = (AnimationDrawable) imgView.getBackground();
				frameAnimation.start();
			}
			
		});
		dialog.show();

		HashMap<String, String> verifyCodeData = new HashMap<String, String>();
		verifyCodeData.put("telf", fullPhoneNumber);
		verifyCodeData.put("email", email);
		verifyCodeData.put("cod", code);

		HashMap<String, String> unencryptedData = new HashMap<String, String>();
		unencryptedData.put("lang", UtilsWebServices.getDisplayLanguage());
		// Call codes add call_phone; SMS codes omit it and go to the same URL.
		if(!isSMS) {
			unencryptedData.put("call_phone", "1");
		}
		
		WebServiceRequest verifyCodeRequest = new WebServiceRequest(URL_VERIFY_CODE_CALL, verifyCodeData, unencryptedData, WebServiceRequest.PROTOCOL.HTTP, WebServiceRequest.METHOD.GET, true) {

			@Override
			public void run(ArrayList<String> response) {
				
				// The isShowing check avoids dismissing a dialog that was already closed.
				if(dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				
				// Success needs at least two lines: a reply ["123", "abc"] stores bee_number "123"
				// and bee_password "abc", then runs successRunnable; a one-line reply shows the
				// error toast.
				if(response != null && response.size()>1 && response.get(0)!= null && response.get(0).length()>0) {
					String beeNumber = response.get(0).trim();
					String beePassword = response.get(1).trim();
					SettingsHelper.setPreference(activity, "bee_number", beeNumber);
					SettingsHelper.setPreference(activity, "bee_password", beePassword);
					
					// successRunnable is only used here, so it must be non-null whenever a
					// two-line reply can arrive.
					successRunnable.run();
				}
				else {
					Toast.makeText(activity, activity.getString(R.string.verification_code_error), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		WebServiceRequestTask task = new WebServiceRequestTask();
		task.execute(verifyCodeRequest);
	}

	
	/**
	 * Send a SMS to the phone number with the CAPTCHA
	 * @param activity
	 * @param fullPhoneNumber
	 * @param msisdn
	 * @param email
	 * @param captcha: CAPTCHA
	 * @param block: True if you are looking for a number on hold - Case normal False
	 */
	
	public static void sendSmsRequest(final Activity activity, final String fullPhoneNumber, final String msisdn, final String email, final String captcha, final boolean block)  {
		
		HashMap<String, String> phoneNumberData = new HashMap<String, String>();
		phoneNumberData.put("telf", fullPhoneNumber);
		phoneNumberData.put("telf2", PhoneNumberHelper.getNationalPhoneNumber(fullPhoneNumber));
		// The msisdn argument travels under the "tok" key.
		phoneNumberData.put("tok", msisdn);
		// Here email goes in the first map, whereas sendCallVerify puts it in the second.
		phoneNumberData.put("email", email);
		if(captcha != null) {
			phoneNumberData.put("captcha", captcha);
		}
		
		String provId = SettingsHelper.getStringPreference(activity, "prov_id", "");
		HashMap<String, String> unencryptedData = new HashMap<String, String>();
		unencryptedData.put("utm_source", provId);
		unencryptedData.put("utm_medium", "SMS");
		unencryptedData.put("utm_content", "melsalia_sms");
		unencryptedData.put("utm_campaign", "ap_sms_reg");
		unencryptedData.put("lang", UtilsWebServices.getDisplayLanguage());
		if(block) {
			unencryptedData.put("bloqueo", "1");
		}
		
		WebServiceRequest sendSMSRequest = new WebServiceRequest(URL_SEND_SMS, phoneNumberData, unencryptedData, WebServiceRequest.PROTOCOL.HTTP, WebServiceRequest.METHOD.GET, false) {

			@Override
			public void run(ArrayList<String> response) {
				if(response != null && response.size()>0 && response.get(0)!= null && response.get(0).length()>0) {
					// "1" needs no action; the SMS is on its way.
					if(response.get(0).trim().equals("1")) {
						// ok -> do nothing
					}
					else if(response.get(0).trim().equals("2")) {
						// "2" shows a wait message here, while sendCallVerify turns the same code
						// into a noLogin broadcast.
						Toast.makeText(activity, activity.getString(R.string.send_code_wait), Toast.LENGTH_LONG).show();
					}
					else if(response.get(0).trim().equals("-1")) {
						if(captcha != null) {
							Toast.makeText(activity, activity.getString(R.string.captcha_error), Toast.LENGTH_LONG).show();
						}
						LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
						View layout = inflater.inflate(R.layout.captcha, null);
						final ImageView imageCaptcha = (ImageView)layout.findViewById(R.id.imageCaptcha);
						ProgressBar progressBar = (ProgressBar)layout.findViewById(R.id.progressCaptcha);
						final EditText editCaptcha = (EditText)layout.findViewById(R.id.editCaptcha);
						imageCaptcha.setVisibility(View.INVISIBLE);
						WebServiceRequestHelper.getCaptchaImage(activity, fullPhoneNumber, email, imageCaptcha, progressBar);
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setView(layout);
						builder.setCancelable(false).setPositiveButton(activity.getString(R.string.captcha_button),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// Same retry as in sendCallVerify, keeping msisdn, email
										// and block unchanged.
										sendSmsRequest(activity, fullPhoneNumber, msisdn, email, editCaptcha.getText().toString().trim(), block);								
										dialog.dismiss();
									}
								})
								.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
										activity.finish();
									}
								});
						AlertDialog alertDialog = builder.create();
						alertDialog.show();
					}
					else {
						// Unrecognised codes and empty replies both end in the same send-error
						// toast.
						Toast.makeText(activity, activity.getString(R.string.send_code_error), Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(activity, activity.getString(R.string.send_code_error), Toast.LENGTH_LONG).show();
				}
			}
			
		};
		
		WebServiceRequestTask task = new WebServiceRequestTask();
		task.execute(sendSMSRequest);
	}


	/**
	 * Ask the web service to verify the phone code
	 * @param activity
	 * @param fullPhoneNumber
	 * @param msisdn
	 * @param email
	 * @param captcha
	 * @param wa
	 */
	
	public static void verifyWhatsAppCodeRequest(final Activity activity, final String fullPhoneNumber, final String msisdn, final String email, final String captcha, final boolean wa)  {
		
		final AlertDialog dialog = new AlertDialog.Builder(activity).create();
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.general_progress_layout, null);
		dialog.setView(layout);

		final ImageView imgView = (ImageView)layout.findViewById(R.id.beeLoader);
		imgView.post(new Runnable() {

			@Override
			public void run() {
				AnimationDrawable frameAnimation = (AnimationDrawable) imgView.getBackground();
				frameAnimation.start();
			}

		});
		dialog.show();
		
		HashMap<String, String> phoneNumberData = new HashMap<String, String>();
		phoneNumberData.put("telf", fullPhoneNumber);
		phoneNumberData.put("telf2", PhoneNumberHelper.getNationalPhoneNumber(fullPhoneNumber));
		phoneNumberData.put("tok", msisdn);
		phoneNumberData.put("email", email);
		if(captcha != null) {
			phoneNumberData.put("captcha", captcha);
		}
		
		String provId = SettingsHelper.getStringPreference(activity, "prov_id", "");
		HashMap<String, String> unencryptedData = new HashMap<String, String>();
		unencryptedData.put("utm_source", provId);
		unencryptedData.put("utm_medium", "SMS");
		unencryptedData.put("utm_content", "melsalia_sms");
		unencryptedData.put("utm_campaign", "ap_sms_reg");
		unencryptedData.put("lang", UtilsWebServices.getDisplayLanguage());
		// The "wa" field is added only when wa is true; otherwise the request matches a plain
		// SMS-code check apart from the URL.
		if(wa) {
			unencryptedData.put("wa", "3");
		}
		
		WebServiceRequest verifyWhatsAppRequest = new WebServiceRequest(URL_WHA_REGISTER, phoneNumberData, unencryptedData, WebServiceRequest.PROTOCOL.HTTP, WebServiceRequest.METHOD.GET, true) {

			@Override
			public void run(ArrayList<String> response) {
				
				if(dialog != null && dialog.isShowing()) {
					// An IllegalArgumentException from dismiss is caught and logged so the reply
					// is still processed.
					try{
						dialog.dismiss();
					}
					catch(IllegalArgumentException e) {
						Log.e("Hola", "problem with dialog dimiss WebServiceRequest 410");
					}
				}
				
				// Same two-line rule as verifyCodeCallRequest: the first line becomes bee_number,
				// the second bee_password.
				if(response != null && response.size()>1 && response.get(0)!= null && response.get(0).length()>0) {
					String beeNumber = response.get(0).trim();
					String beePassword = response.get(1).trim();
					SettingsHelper.setPreference(activity, "bee_number", beeNumber);
					SettingsHelper.setPreference(activity, "bee_password", beePassword);

					Intent accountIntent = new Intent(activity, Info.class);
					// FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing Info instance in the task
					// forward instead of stacking a new one.
					accountIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					activity.startActivity(accountIntent);
				}
				else {
					Toast.makeText(activity, activity.getString(R.string.verification_code_error), Toast.LENGTH_SHORT).show();
				}
			}
			
		};
		
		WebServiceRequestTask task = new WebServiceRequestTask();
		task.execute(verifyWhatsAppRequest);
	}

	/**
	 * Sends only the number and email; no captcha, campaign or language fields are added, and the
	 * callback shows nothing to the user.
	 */
	public static void callRequest(final Activity activity, String phoneNumber, String email) {
		
		HashMap<String, String> callData = new HashMap<String, String>();
		callData.put("telf", phoneNumber);
		callData.put("email", email);
		
		// The second map is passed as null here, unlike every other request in this class.
		WebServiceRequest callRequest = new WebServiceRequest(URL_CALL, callData, null, WebServiceRequest.PROTOCOL.HTTP, WebServiceRequest.METHOD.GET, false) {

			@Override
			public void run(ArrayList<String> response) {
				if(response != null && response.size()>0) {
					String token = response.get(0);
				}
			}
		};
		
		WebServiceRequestTask task = new WebServiceRequestTask();
		task.execute(callRequest);
	}

}
