/*
 * Runs an email sign-up form. createView inflates the shared login layout, shows its
 * email-registration block, and wires the birthdate, gender and country pickers, the terms
 * checkbox and the join area. A join tap checks that the terms are accepted and that the fields
 * pass their rules, then sends the form as URL parameters through ServerRequestSolver, with this
 * fragment as the listener. The reply arrives in connectionSucceeded. It turns server error codes
 * into alerts or, on success, stores the new profile and the login in SpSession and leaves the
 * screen. The email and password are kept in fields between the tap and the reply.
 */
package com.zentaro.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentaro.datamodel.Profile;
import com.zentaro.main.R;
import com.zentaro.main.ResourceHelper;
import com.zentaro.main.SpSession;
import com.zentaro.main.Zentaro;
import com.zentaro.main.ZentaroApplication;
import com.zentaro.net.ConnectionRequest;
import com.zentaro.net.ConnectionResponse;
import com.zentaro.net.ServerRequestSolver;
import com.zentaro.net.URLEngine;
import com.zentaro.ui.ImageLoader;
import com.zentaro.utils.MD5;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONObject;

public class SignUpEmail extends BaseFragment {
	
	/** Log tag. */
	public static final String TAG = "SignUpEmail";
	// errors
	private static final int ERROR_USER_ALREADY_EXISTS = 1003;
	private static final int ERROR_WRONG_USERNAME = 1032;
	private EditText loginField = null;
	private EditText firstNameField = null;
	private EditText lastNameField = null;
	private EditText passwordField = null;
	/**
	 * When set before createView runs, these prefill the email and first-name fields. External
	 * session values applied later in createView replace them.
	 */
	private String prefilledName = null;
	private String prefilledEmail = null;
	private EditText birthdateField = null;
	private EditText genderField = null;
	/**
	 * Gender code sent as the "gender" parameter. It stays 0 until an entry is picked in the
	 * gender selector, so a hidden or untouched gender field sends "0".
	 */
	private int genderKey = 0;
	private EditText countryField = null;
	/**
	 * Captured on each join tap and read again in connectionSucceeded, because the server reply
	 * carries neither the email nor the password. The plain password is needed for
	 * SpSession.saveLogin, while the request itself carries only its MD5 hash.
	 */
	private String loginEmail;
	private String loginPassword;
	private View rlRMMail;
	TextView termsLink;
	CheckBox termsCheckBox;
	TextView joinButton;


	/**
	 * Shows a one-button alert whose title and message are looked up as i18n keys. Callers pass ""
	 * as the title for server errors, so those alerts show only a message. The progress dialog is
	 * closed first only when dismissProgress is true.
	 */
	private void showWrongInput(boolean dismissProgress, String msgPrefix, String value) {
		if (dismissProgress)
			dismissProgressDialog();
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle(ResourceHelper.singleton().optI18nString(msgPrefix));
		dialog.setMessage(ResourceHelper.singleton().optI18nString(value));
		dialog.setCancelable(true);
		dialog.setNegativeButton(ResourceHelper.singleton().optI18nString("okBtnKey"), new AlertDialog.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();	
		    }
		});

		AlertDialog alert = dialog.create();
		alert.show();
	}

	/**
	 * Handles the register reply. The body must be JSON with "errorCode" and "description", and on
	 * success also a string "id". If a key is missing, the JSON is malformed or a cast fails,
	 * control falls into the catch block and a generic save error is shown.
	 */
	@Override
	public void connectionSucceeded(ConnectionResponse response) {
		super.connectionSucceeded(response);
		
		try {
			String data = response.getTextData();
			JSONObject json = new JSONObject(data);
			int errorCode = json.getInt("errorCode");
			String description = json.getString("description");
			if (errorCode == ERROR_USER_ALREADY_EXISTS) {
				Log.w(TAG, "error:"+errorCode + " desc: " + description);
				showWrongInput(false, "", "app_message_username_exist");
				// An existing account sends the user on to the sign-in screen right after the
				// alert is shown.
				SpSession.transitionToSignIn(getActivity());
			} else if (errorCode == ERROR_WRONG_USERNAME) {
				Log.w(TAG, "error:"+errorCode + " desc: " + description);
				showWrongInput(false, "", "app_message_username_wrong");
			} else if (errorCode != 0){
				Log.e(TAG, "error:"+errorCode + " desc: " + description);
				showWrongInput(false, "", "app_message_error_connection_problem");
			} else {
				
				// Success path. The new profile is built from the server id and the email typed at
				// join time, then set, written and marked active in SpSession before the login is
				// saved.
				Profile profile = new Profile();
				profile.setId((String) json.get("id"));
				profile.setUsername(loginEmail);
				SpSession.singleton().setProfile(getActivity(), profile);
				SpSession.singleton().writeUser((ZentaroApplication)getActivity().getApplication(), profile);
				SpSession.singleton().setSessionActive(true);
				SpSession.saveLogin(getActivity(), "mail", loginEmail, loginPassword);
				
				SpSession.singleton().updateSessionActive(getActivity());
				
				// hide keyboard
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			    // The password field's window token is used to close the keyboard, so that field
			    // must already be attached, which createView guarantees.
			    imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
				
				final Intent intent = new Intent();
				intent.putExtra("result", "registered");
				// RESULT_OK with result="registered" tells a calling activity that sign-up
				// finished.
				getActivity().setResult(Activity.RESULT_OK, intent);
				// Opened in place inside the main activity (a gated screen), it only leaves itself.
				if (getActivity() instanceof Zentaro) getActivity().getSupportFragmentManager().popBackStack(); else getActivity().finish();
			}
		} catch (Exception e) {
			Log.e(TAG, "connectionSucceed");
			showSaveError("unknownMsgKey");	
		}
	}
	/**
	 * Builds a list dialog from the i18n "countries" array. The chosen entry's text is written
	 * into the country field, and that text is sent as the country parameter.
	 */
	public Dialog createCountrySelector() {
		ArrayList<String> countries = ResourceHelper.singleton().getI18nArray("countries");
	    final String[] items = new String[countries.size()];
	    countries.toArray(items);

	    // Creating and Building the Dialog 
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setTitle(ResourceHelper.singleton().getI18nString("app_register_signup_nationality"))
	           .setItems(items, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int which) {
	            	   countryField.setText(items[which]);
	               }
	    });
	    return builder.create();	    
	}
	public Dialog createGenderSelector() {
		ArrayList<String> countries = ResourceHelper.singleton().getI18nArray("gender");
		// A missing "gender" array becomes an empty list, so the dialog opens with no entries
		// instead of failing on the size call.
		if (countries == null) countries = new ArrayList<String> ();
	    final String[] items = new String[countries.size()];
	    countries.toArray(items);

	    // Creating and Building the Dialog 
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setTitle(ResourceHelper.singleton().getI18nString("app_register_signup_gender"))
	           .setItems(items, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int which) {
	            	   genderField.setText(items[which]);
	            	   // the first entry maps to key 2, every other entry to key 1
	            	   genderKey = which == 0 ? 2 : 1;
	               }
	    });
	    return builder.create();	    
	}
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The same login layout holds several blocks, so only the email-registration block is made
		// visible here.
		final View root = inflater.inflate(R.layout.login, container,
				false);
		root.findViewById(R.id.llRegisterEmail).setVisibility(View.VISIBLE);
		
	    ImageLoader.loadResourceImage("register_bg", (ImageView)root.findViewById(R.id.ivBackground));
	    ImageLoader.loadResourceImage("register_logo", (ImageView)root.findViewById(R.id.ivLogo));
	    
		passwordField = (EditText) root
				.findViewById(R.id.RMlogin_password);
		loginField = (EditText)root.findViewById(R.id.RMlogin_email_text);
		firstNameField = (EditText)root.findViewById(R.id.RMlogin_first_name);
		lastNameField = (EditText)root.findViewById(R.id.RMlogin_last_name);
		birthdateField = (EditText)root.findViewById(R.id.RMlogin_birthday);
		// The birthdate, gender and country fields act as buttons that open pickers. The chosen
		// value is written back into each field's text.
		birthdateField.setClickable(true);
		birthdateField.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				DatePickerFragment newFragment = new DatePickerFragment();
				newFragment.setTextView(birthdateField);
			    newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
			}			
		});
	    
		genderField = (EditText)root.findViewById(R.id.RMlogin_gender);
		genderField.setClickable(true);
		genderField.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Dialog dlg = createGenderSelector();
				dlg.show();
			}			
		});
		countryField = (EditText)root.findViewById(R.id.RMlogin_country);
		countryField.setClickable(true);
		countryField.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Dialog dlg = createCountrySelector();
				dlg.show();
			}			
		});
		// The three extended fields show only when the native_registration_extended resource flag
		// is true. When hidden, they still send their empty or default values.
		int flagVisibility = View.GONE;
		if (ResourceHelper.singleton().optBooleanResource(
				"native_registration_extended")) {
			flagVisibility = View.VISIBLE;
		}
		birthdateField.setVisibility(flagVisibility);
		genderField.setVisibility(flagVisibility);
		countryField.setVisibility(flagVisibility);
		
		termsLink = (TextView)root.findViewById(R.id.tvRMTermsConditions);
		termsLink.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the terms URL in whatever app handles ACTION_VIEW. If the URL is empty,
				// missing or has no handler, the error is only logged.
				String url = ResourceHelper.singleton().getI18nString("console_general_settings_termsofservice_url");
				if ((url != null) && (url.length() > 0)) {
					try {
				        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				        startActivity(intent);
					}
					catch (ActivityNotFoundException e) {
						Log.e(TAG, "Activity can be find for url: " + url, e);
					}
				}
				else {
					Log.e(TAG, "Undefined 'console_general_settings_termsofservice_url'");
				}
			}
		});
		
		termsCheckBox = (CheckBox)root.findViewById(R.id.cbRMTermsConditions);
		termsCheckBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				updateCBTermsState();
			}
		});
		joinButton = (TextView)root.findViewById(R.id.tvRMLoginMail);
		// Prefilled values are applied before the session values below, which override them when
		// present.
		if (prefilledEmail != null) loginField.setText(prefilledEmail);
		if (prefilledName != null) firstNameField.setText(prefilledName);
		rlRMMail = root.findViewById(R.id.rlRMMail);
		rlRMMail.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						//check checkbox
						CheckBox cb = ((CheckBox)root.findViewById(R.id.cbRMTermsConditions));
						// Join is refused with an alert until the terms checkbox is ticked. The
						// field checks that follow run only after that.
						if (!cb.isChecked())
						{
							showWrongInput(false, "", "app_message_terms_acceptance");
						}
						else
						{
							loginEmail = loginField.getText().toString();
							// The typed email is stored in the session, so the block near the end
							// of createView puts it back into the field the next time the view is
							// built.
							SpSession.singleton().setExternalEmail(loginEmail);
							String firstName = firstNameField.getText().toString();
							String lastName = lastNameField.getText().toString();
							loginPassword = passwordField.getText().toString();
							String birthdate = birthdateField.getText().toString();
							// Only an 8-character birthdate is rearranged: the last two
							// characters, then the middle four, then the first two. For example,
							// "12345678" becomes "78345612". Any other length is sent unchanged.
							if (birthdate.length() == 8) {
								birthdate = birthdate.substring(6) + birthdate.substring(2, 6) + birthdate.substring(0, 2);
							}
							
							// The checks run in a fixed order: names of at least 2 characters,
							// then a password of at least 4, then an email containing both "@" and
							// ".". Only the first failing rule is reported.
							if ((firstName == null) || (firstName.length() < 2)
								|| (lastName == null) || (lastName.length() < 2)) {
						            showWrongInput(false, "app_message_username_wrong", "app_message_first_lastname_size_min");
							}
							else if ((loginPassword == null) || (loginPassword.length() < 4)) {
								showWrongInput(false, "app_message_username_wrong", "app_message_password_size_min");
							}
							else if ((loginEmail == null) || (loginEmail.indexOf("@") == -1) || (loginEmail.indexOf(".") == -1)) {
								showWrongInput(false, "app_message_username_wrong", "app_message_email_missing_character");
							}
							else {
							
								showLoadingProgressDialog(getActivity());
			
								Hashtable<String, String> parameters = new Hashtable<String, String>();
								parameters.put("username", loginEmail);
								parameters.put("firstName", firstName);
								parameters.put("lastName", lastName);
								// Only the MD5 hash of the password goes into the request.
								parameters.put("password", MD5.getHashFromString(loginPassword));
								parameters.put("gender", Integer.toString(genderKey));
								parameters.put("country", countryField.getText().toString());					           
								parameters.put("birthday", birthdate);
								String externalID = SpSession.singleton().getExternalID();
								// A Facebook-style id is sent only when the session holds an
								// external id, for example from an earlier external login.
								if (externalID != null) {
									parameters.put("fbid", externalID);
								}
					                    
								String requestURL = URLEngine.parseURL(getResources().getString(R.string.Register), parameters);
				
								// Passing this fragment as the listener routes the server reply to
								// connectionSucceeded.
								ConnectionRequest request = new ConnectionRequest(1, requestURL, SignUpEmail.this);
				
								ServerRequestSolver.singleton().request(request, 0);
							}
							
						}
					}

		});
	    
		// The external name is written into the first-name field, despite the local variable's
		// name.
		SpSession sSingleton = SpSession.singleton();
		String lastName = sSingleton.getExternalName();		
		if (lastName != null) {
			firstNameField.setText(lastName);
		}
		String email = sSingleton.getExternalEmail();
		if (email != null) {
			loginField.setText(email);
		}
	    
		// Sets the join area's background to match the checkbox's starting state.
		updateCBTermsState();
	    
		return root;
	}
	
	/**
	 * The join area's background reflects the checkbox: the "on" drawable when ticked, "_off"
	 * otherwise. It reads termsCheckBox and rlRMMail, so it must not run before createView has
	 * assigned them.
	 */
	public void updateCBTermsState() {
		if (termsCheckBox.isChecked()) {
			rlRMMail.setBackgroundResource(R.drawable.register_tab_mail);			
		}
		else {
			rlRMMail.setBackgroundResource(R.drawable.register_tab_mail_off);						
		}		
	}
	
	/**
	 * Re-applies translated hints and labels to every field, so a language change shows on the
	 * next view update.
	 */
	@Override
	public void updateView() {
	    super.updateView();
	    
	    ResourceHelper.singleton().updateTextHintTranslation(firstNameField, "app_register_signup_firstname");	    
	    ResourceHelper.singleton().updateTextHintTranslation(lastNameField, "app_register_signup_lastname");	    
	    ResourceHelper.singleton().updateTextHintTranslation(loginField, "app_register_signup_email");	    	    
	    ResourceHelper.singleton().updateTextHintTranslation(passwordField, "app_register_signup_password");	    
	    ResourceHelper.singleton().updateTextHintTranslation(birthdateField, "app_register_signup_birthday");	    	    
	    ResourceHelper.singleton().updateTextHintTranslation(genderField, "app_register_signup_gender");	    	    
	    ResourceHelper.singleton().updateTextHintTranslation(countryField, "app_register_signup_nationality");
	    
	    ResourceHelper.singleton().updateTextTranslation(termsLink, "app_register_signup_terms");	    	    
	    ResourceHelper.singleton().updateTextTranslation(joinButton, "app_register_signup_join_button");
	}
}
