/*
 * Email login screen. Tapping the login row checks that both fields are non-empty, shows a
 * progress dialog and sends the username with an MD5 hash of the password to the Login URL through
 * ServerRequestSolver, with this fragment as listener. On success, the JSON reply becomes a
 * Profile stored in SpSession, the credentials are saved and the session is marked active. The
 * screen then returns RESULT_OK and leaves. Network failures and parse errors alike end in the
 * wrong-password dialog.
 */
package com.zentaro.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentaro.datamodel.Profile;
import com.zentaro.main.R;
import com.zentaro.main.ResourceHelper;
import com.zentaro.main.SpSession;
import com.zentaro.main.Zentaro;
import com.zentaro.main.ZentaroApplication;
import com.zentaro.net.ConnectionListener;
import com.zentaro.net.ConnectionRequest;
import com.zentaro.net.ConnectionResponse;
import com.zentaro.net.ServerRequestSolver;
import com.zentaro.net.URLEngine;
import com.zentaro.ui.ImageLoader;
import com.zentaro.ui.SimpleClickListener;
import com.zentaro.utils.MD5;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class SignIn extends BaseFragment implements ConnectionListener {

	TextView lostPasswordButton;
	private EditText loginField = null;
	private EditText passwordField = null;
	private String prefilledEmail = null;
	private TextView logInButton = null;
	private String loginEmail = null;
	private String loginPassword = null;

	/**
	 * The default form also dismisses the progress dialog first.
	 */
	private void showWrongPasswordDialog() {
		showWrongPasswordDialog(true);
	}

	/**
	 * The form check passes false, because no progress dialog has been shown at that point.
	 */
	private void showWrongPasswordDialog(boolean dismissDialog) {

		if (dismissDialog) {
			dismissProgressDialog();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(ResourceHelper.singleton().optI18nString("ErrorTitleKey"));
		builder.setMessage(ResourceHelper.singleton().optI18nString("app_message_username_wrong"));
		builder.setCancelable(true);
		builder.setNegativeButton(ResourceHelper.singleton().optI18nString("okBtnKey"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	@Override
	public void connectionFailed(ConnectionResponse response) {

		// Every failure is shown to the user as a wrong password, whatever the response code.
		Log.e("SignIn", "Connection failed: " + response.getResponseCode());
		dismissLoadingProgressDialog();
		showWrongPasswordDialog();
	}

	@Override
	public void connectionSucceeded(ConnectionResponse response) {

		try {

			super.connectionSucceeded(response);

			String respText = response.getTextData();
			JSONObject json = new JSONObject(respText);

			// Order matters here: the profile is set, written for the application, the session is
			// activated, the login is saved, and then the main activity is given the active
			// session.
			Profile profile = Profile.parse(json);

			SpSession.singleton().setProfile(getActivity(), profile);
			SpSession.writeUser((ZentaroApplication) getActivity().getApplication(), profile);

			SpSession.singleton().setSessionActive(true);
			// Saves the email and the password exactly as typed, under the login type "mail".
			SpSession.saveLogin(getActivity(), "mail", loginEmail, loginPassword);

			SpSession.singleton().updateSessionActive(getZentaroApplication().getZentaroActivity());

			// Hide the keyboard
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);

			// A caller that started this screen for a result receives RESULT_OK with result
			// "logged".
			Intent returnIntent = new Intent();
			returnIntent.putExtra("result", "logged");
			getActivity().setResult(Activity.RESULT_OK, returnIntent);
			// Opened in place inside the main activity (a gated screen), it only leaves itself.
			if (getActivity() instanceof Zentaro) getActivity().getSupportFragmentManager().popBackStack(); else getActivity().finish();

		} catch (JSONException joe) {

			// Parse failures go through connectionFailed, so the user sees the same dialog as for
			// a network failure.
			Log.e("SignIn", "Exception parsing category json - json exception", joe);
			connectionFailed(response);
		} catch (Exception e) {

			Log.e("SignIn", "Exception parsing category json - general", e);
			connectionFailed(response);
		}

		// Runs after both the success path and the failure path.
		dismissProgressDialog();
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.login, container, false);

		view.findViewById(R.id.llLoginEmail).setVisibility(View.VISIBLE);

		ImageLoader.loadResourceImage("register_bg", (ImageView) view.findViewById(R.id.ivBackground));
		ImageLoader.loadResourceImage("register_logo", (ImageView) view.findViewById(R.id.ivLogo));

		loginField = (EditText) view.findViewById(R.id.LElogin_email_text);
		passwordField = (EditText) view.findViewById(R.id.LElogin_password);

		if (prefilledEmail != null) {
			loginField.setText(prefilledEmail);
		}

		logInButton = (TextView) view.findViewById(R.id.tvLEUser);

		view.findViewById(R.id.rlLEUser).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The fields are read on each click and kept so that saveLogin can store them on
				// success.
				loginEmail = loginField.getText().toString();
				loginPassword = passwordField.getText().toString();

				if (loginEmail == null || loginEmail.length() < 1 || loginPassword == null || loginPassword.length() < 1) {
					showWrongPasswordDialog(false);
				} else {

					showLoadingProgressDialog(getActivity());

					Hashtable<String, String> params = new Hashtable<String, String>();
					params.put("username", loginEmail);
					// The password is sent as the MD5 hash of the field text, never in plain form.
					params.put("password", MD5.getHashFromString(
							passwordField.getText()
							.toString()));

					String url = URLEngine.parseURL(getResources().getString(R.string.Login), params);

					// The reply comes back to connectionSucceeded or connectionFailed on this
					// fragment.
					ConnectionRequest connectionRequest = new ConnectionRequest(1, url, SignIn.this);
					ServerRequestSolver.singleton().request(connectionRequest, 0);
				}

			}
		});

		lostPasswordButton = (TextView) view.findViewById(R.id.LElogin_lostpass_button);
		lostPasswordButton.setClickable(true);
		// The forgot-password link opens SendPassword in android.R.id.content.
		lostPasswordButton.setOnClickListener(new SimpleClickListener(getActivity(), new SendPassword(), "login", android.R.id.content));
		
		
		// Set after the prefill above, so an external email from the session overrides
		// prefilledEmail.
		String mail = SpSession.singleton().getExternalEmail();
		if (mail != null)
			loginField.setText(mail);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void updateView() {
		super.updateView();

		// Hints and labels come from translation keys and are reapplied on every update.
		ResourceHelper.singleton().updateTextHintTranslation(loginField, "app_register_signin_email");
		ResourceHelper.singleton().updateTextHintTranslation(passwordField, "app_register_signin_password");

		ResourceHelper.singleton().updateTextTranslation(lostPasswordButton, "app_register_signin_forgotpassword");
		ResourceHelper.singleton().updateTextTranslation(logInButton, "app_register_signin_login_button");
		ResourceHelper.singleton().updateTextTranslation(logInButton, "app_register_signin_login_button");

	}

}
