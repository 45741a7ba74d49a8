/*
 * Shows and edits the signed-in user's profile (name, birthday, gender and photo) and has buttons
 * to save and to sign out. createView binds the widgets and listeners, fills the name from the
 * session profile, then calls loadData, which reaches loadDataImpl to fetch the user from the
 * server. The reply arrives in connectionSucceeded, is parsed into user, and updateView copies it
 * into the widgets. Saving sends the edited fields as URL parameters and, through
 * saveSettingsListener, leaves the screen once the reply parses as JSON. A camera photo is shown
 * at once and uploaded in a separate request whose outcome is only logged.
 */
package com.zentaro.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentaro.datamodel.Category;
import com.zentaro.datamodel.User;
import com.zentaro.main.BaseActivitySupport;
import com.zentaro.main.R;
import com.zentaro.main.ResourceHelper;
import com.zentaro.main.SpSession;
import com.zentaro.net.ConnectionListener;
import com.zentaro.net.ConnectionRequest;
import com.zentaro.net.ConnectionResponse;
import com.zentaro.net.ServerRequestSolver;
import com.zentaro.net.URLEngine;
import com.zentaro.ui.ImageLoader;
import com.zentaro.ui.Util;
import com.zentaro.utils.ActionListener;
import com.zentaro.utils.LanguageUtils;
import com.zentaro.utils.SystemFacilities;

import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;

public class ProfileSettings extends BaseFragment {

    public static final String TAG = "ProfileSettings";

    private EditText profileName;
    private EditText profilePassword;
    private EditText profileBirthday;
    private ImageView profileSexMan;
    private ImageView profileSexWoman;
    private FrameLayout profileSignOutButton;
    private FrameLayout profileSaveButton;
    private TextView signOutButtonText;
    private TextView saveButtonText;
    ImageView profileImage;
    private TextView profileUsername;

    /**
     * Gender sent on save; it stays -1, and is sent as "-1", until a gender button is pressed or a
     * loaded profile sets it.
     */
    private int selectedGender = -1;
    
    /**
     * Gender codes as sent to the server and compared with its value, in text form "1" and "2".
     */
    public static final int GENDER_FEMALE = 1;
    public static final int GENDER_MALE = 2;

	public static ProfileSettings newInstance(String query1, String query2, Category category) {
        ProfileSettings fragment = new ProfileSettings();
        // The fragment is created with refresh disabled in the base fragment.
        fragment.setRefreshEnabled(false);
        return fragment;
    }

    public ProfileSettings() {
        user = null;
    }

	/**
	 * Profile last parsed from the server; it is null until the first successful load, and while
	 * it is null updateView fills only hints and labels.
	 */
	private User user;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.profile_settings, container, false);

        profileName = (EditText) v.findViewById(R.id.profile_settings_name);

        profilePassword = (EditText) v.findViewById(R.id.profile_settings_password);
		// The password field is not edited in place: a tap opens the change-password dialog
		// instead.
		profilePassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fm = getActivity().getSupportFragmentManager();
				ChangePasswordFormView f = new ChangePasswordFormView();
				f.show(fm, "dialog");
			}});

        profileBirthday = (EditText) v.findViewById(R.id.profile_settings_birthday);
        profileSexMan = (ImageView) v.findViewById(R.id.profile_man_button);
        profileSexWoman = (ImageView) v.findViewById(R.id.profile_woman_button);
        profileSignOutButton = (FrameLayout) v.findViewById(R.id.profile_signout_button);
        signOutButtonText = (TextView) v.findViewById(R.id.SignOutButtonText);
        profileSaveButton = (FrameLayout) v.findViewById(R.id.profile_save_button);
        saveButtonText = (TextView) v.findViewById(R.id.SaveButtonText);

        profileImage = (ImageView) v.findViewById(R.id.profile_settings_image);
        
        profileImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The camera permission is asked for first, with 1002 as this request's code. The
				// capture intent is sent only when some activity can handle it, so otherwise the
				// tap does nothing. Its request code 777 must match the check in onActivityResult.
				BaseActivitySupport.requestPermission(getActivity(), new String[]{Manifest.permission.CAMERA}, 1002, new ActionListener() {
					@Override
					public void actionPerformed() {
						if (SystemFacilities.isIntentAvailable(view.getContext(), MediaStore.ACTION_IMAGE_CAPTURE)) {
				            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				            startActivityForResult(takePictureIntent, 777); 
				        }
					}
					@Override
					public void actionCanceled() {
						Util.showAlert(getActivity(), ResourceHelper.singleton().getI18nString("App_message_permission_camera"));
					}});
			}
        });
       
        profileUsername = (TextView) v.findViewById(R.id.profile_settings_username);

        // The name from the stored session profile is shown at once; updateView replaces it with
        // the server's value once the user has loaded.
        profileName.setText(SpSession.singleton().getProfile().getRealname());
        
        profileBirthday.setClickable(true);
        profileBirthday.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Show a date picker that writes the chosen date into the birthday field
            	DatePickerFragment datePicker = new DatePickerFragment();
            	datePicker.setTextView(profileBirthday);
            	datePicker.show(getActivity().getSupportFragmentManager(), "datePicker");
            }
        });

        profileSexMan.setClickable(true);
        profileSexMan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Highlights the man button, resets the woman button and records the choice that
            	// save will send.
            	profileSexMan.setImageResource(R.drawable.configuration_btn_man_over);
                profileSexWoman.setImageResource(R.drawable.configuration_btn_woman);
                selectedGender = GENDER_MALE;
            }
        });

        profileSexWoman.setClickable(true);
        profileSexWoman.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    //JSON Parsing test

				try{

					String one = "{ pepe:luis}";

					String two = "{ pepe:luis}";

					JSONObject firstJson = new JSONObject(one);

					JSONObject secondJson = new JSONObject(two);



					// get an iterator

					Iterator iterator = firstJson.keys();

					String currentDynamicKey = null;

					Object currentDynamicValue = null;



					// loop through the keys

					while (iterator.hasNext()) {	

					    // get the current key

					    currentDynamicKey = (String)iterator.next();



					    // get the value of the dynamic key

					    currentDynamicValue = secondJson.getString(currentDynamicKey);



					    // put the currentDynamic key with its value into the final JSONObject

					    firstJson.put(currentDynamicKey, currentDynamicValue);

					}

				}

				catch(Exception ex){

					ex.printStackTrace();

				}


				System.out.println("Get your result");
				
            	// Highlights the woman button, resets the man button and records the female code
            	// for save.
            	profileSexMan.setImageResource(R.drawable.configuration_btn_man);
				profileSexWoman.setImageResource(R.drawable.configuration_btn_woman_over);
				selectedGender = GENDER_FEMALE;
			}
        });

        profileSignOutButton.setClickable(true);
        profileSignOutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Call signout
            	SpSession.saveLogin(getActivity(), "none", null, null);
            	SpSession.singleton().clearSessionData();
            	SpSession.singleton().setSessionActive(false);
            	SpSession.singleton().updateSessionActive(getActivity());
                FragmentManager supportFragmentManager = getZentaro().getSupportFragmentManager();

                // Pops every back stack entry immediately, one per pass: with three entries the
                // loop runs with i = 3, 2, 1.
                for(int i = supportFragmentManager.getBackStackEntryCount(); i > 0; i--){
                    supportFragmentManager.popBackStackImmediate();
                }

            }
        });

        profileSaveButton.setClickable(true);
        profileSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds the query parameters for the UserSet URL from the current field values
				// and the current language.
				Hashtable<String, String> params = new Hashtable<String, String>();

				params.put("realName", profileName.getText().toString());
				params.put("gender", String.valueOf(selectedGender));
				params.put("languageID", LanguageUtils.getCurrentLanguageId());
				String birthday = profileBirthday.getText().toString();
				// Only an 8-character date is reordered: "25/12/90" gives substring(6) "90",
				// substring(2, 6) "/12/" and substring(0, 2) "25", so "90/12/25". Any other
				// length, including an empty field, is sent as typed.
				if(birthday.length() == 8){
					birthday = birthday.substring(6) + birthday.substring(2, 6) + birthday.substring(0, 2);
				}
				params.put("birthday", birthday); // dd/mm/yy is sent as yy/mm/dd
				String url = URLEngine.parseURL(getResources().getString(R.string.UserSet), params);
				// The reply goes to saveSettingsListener rather than to this fragment's
				// connectionSucceeded. The progress dialog shown next is closed by that listener
				// on both outcomes.
				ConnectionRequest r = new ConnectionRequest(0, url, saveSettingsListener);
				ServerRequestSolver.singleton().request(r, 0);
				showLoadingProgressDialog(getActivity());
			}
		});

        loadData(false);
        return v;
    }

    @Override
    public void loadDataImpl(boolean extendedData) {
    	// Fetches the user; the reply is delivered to this fragment's connectionSucceeded, which
    	// parses it and refreshes the view.
    	String url = URLEngine.parseURL(getResources().getString(R.string.UserGet));
    	ConnectionRequest r = new ConnectionRequest(0, url, this);
    	ServerRequestSolver.singleton().request(r);
    }

    /**
     * Handles the save reply: the back stack is popped, leaving the screen, only when the body
     * parses as JSON. A failed connection or an unparsable body shows the connection-problem
     * message and keeps the screen open.
     */
    private ConnectionListener saveSettingsListener = new ConnectionListener() {
		@Override
		public void connectionFailed(ConnectionResponse response) {
			dismissLoadingProgressDialog();
			showSaveError();
		}

		@Override
		public void connectionSucceeded(ConnectionResponse response) {
			dismissLoadingProgressDialog();
			String res = response.getTextData();
			try {
				JSONObject obj = new JSONObject(res);
				Log.d(TAG, "response: " + obj.toString(4));
				getZentaro().getSupportFragmentManager().popBackStack();
			} catch (Exception e) {
				Log.e("ProfileSetting", "Exception saving profile: ", e);
				showSaveError();
			}
		}
	};

    /**
     * Shows the save error with the connection-problem message key.
     */
    private void showSaveError() {
    	showSaveError("app_message_error_connection_problem");
	}

	@Override
	public void connectionSucceeded(ConnectionResponse response) {
		// The base fragment's handling runs first, then the body is parsed into a User. If parsing
		// or the view update throws, the response code is logged and the error for "unknownMsgKey"
		// is shown.
		super.connectionSucceeded(response);
		String res = response.getTextData();
		try {
			JSONObject obj = new JSONObject(res);
			user = User.parse(obj);
			updateView();
		} catch (Exception e) {
			Log.e("ProfileSettings", "connectionSuceeded: " + response.getResponseCode(), e);
			showSaveError("unknownMsgKey");
		}
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Camera result: show the thumbnail and upload it as the profile image

        if (requestCode == 777 && resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {

            Bundle extras = data.getExtras();
            // The camera returns a thumbnail bitmap under the "data" extra; without it nothing is
            // shown or uploaded.
            Bitmap imageBitmap = (Bitmap) extras.get("data");
            if(imageBitmap == null){
            	return;
            }
            profileImage.setImageBitmap(imageBitmap);
            // The upload URL is built without parameters and the bitmap is attached with setImage.
            // Because the listener only logs, a failed upload still leaves the new picture shown
            // on screen.
            ConnectionRequest r = new ConnectionRequest(0, URLEngine.parseURL(getResources().getString(R.string.UserSetImage), null, false), new ConnectionListener() {

				@Override
				public void connectionSucceeded(ConnectionResponse response) {
					Log.v("ProfileSetting", "saving Image. Detail: " + response);
				}

				@Override
				public void connectionFailed(ConnectionResponse response) {
					Log.e("ProfileSetting", "saving Image. Detail: " + response);
				}
			});
			r.setImage(getActivity(), imageBitmap);
			ServerRequestSolver.singleton().request(r, 0);
            
        }
    }
    
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void updateView() {
		// Nothing is touched until the base fragment reports the view as ready.
		if(isViewReady()){
			ResourceHelper.singleton().updateTextHintTranslation(profileName, "app_register_signup_firstname");
			ResourceHelper.singleton().updateTextHintTranslation(profilePassword, "app_register_signup_password");
			ResourceHelper.singleton().updateTextHintTranslation(profileBirthday, "app_register_signup_birthday");
			ResourceHelper.singleton().updateTextTranslation(signOutButtonText, "signOutKey");
			ResourceHelper.singleton().updateTextTranslation(saveButtonText, "saveKey");
			if(user != null){
				profileName.setText(user.getRealName());
				if(user.getBirthday() != null && user.getBirthday().split("-").length == 3){
					// Expects the server date as year-month-day, e.g. "1990-12-25", which is shown
					// as "25/12/90". A value without three parts (none given yet) is not shown; a
					// year shorter than two characters throws.
					String[] birthdayParts = user.getBirthday().split("-");
					profileBirthday.setText(birthdayParts[2] + "/" + birthdayParts[1] + "/" + birthdayParts[0].substring(2));
				}
				// Any gender other than the male code, including a missing one, shows female as
				// selected and sets selectedGender to female, so saving after a load then sends
				// "1".
				if(String.valueOf(GENDER_MALE).equals(user.getGender())) {
	            	profileSexMan.setImageResource(R.drawable.configuration_btn_man_over);
	                profileSexWoman.setImageResource(R.drawable.configuration_btn_woman);
	                selectedGender = GENDER_MALE;
				} else {
	            	profileSexMan.setImageResource(R.drawable.configuration_btn_man);
					profileSexWoman.setImageResource(R.drawable.configuration_btn_woman_over);
					selectedGender = GENDER_FEMALE;
				}
				profileUsername.setText(user.getUsername());
				// The picture from the user's image value goes into the same view that the camera
				// result writes to.
				ImageLoader.loadImage(user.getImage(), profileImage);
			}
		}
	}
}
