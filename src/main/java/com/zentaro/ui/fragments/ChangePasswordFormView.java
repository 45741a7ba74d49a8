/*
 * Shows a title-less dialog with old, new and confirm password fields and two buttons. The change
 * button checks that the new password matches its confirmation and is longer than four characters,
 * then sends MD5 hashes of the new and old passwords with a loading dialog. It shows a success
 * message and closes on error code 0, and an alert on 1032 or 1001. The send button asks the
 * server to send a password for the session profile's username and closes on success. The field
 * views are assigned in onCreateView, so both actions depend on it having run.
 */
package com.zentaro.ui.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zentaro.main.R;
import com.zentaro.main.ResourceHelper;
import com.zentaro.main.SpSession;
import com.zentaro.net.ConnectionListener;
import com.zentaro.net.ConnectionRequest;
import com.zentaro.net.ConnectionResponse;
import com.zentaro.net.ServerRequestSolver;
import com.zentaro.net.URLEngine;
import com.zentaro.ui.LoadingDialog;
import com.zentaro.ui.Util;
import com.zentaro.utils.MD5;

import java.util.Hashtable;

public class ChangePasswordFormView extends DialogFragment {

	private static final String TAG = "ChangePasswordFormView";
	EditText oldPassword;
	EditText newPassword;
	EditText confirmPassword;
	TextView changePasswordButton;
	TextView sendPasswordButton;

	public View.OnClickListener changePasswordAction = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String oldPasswordTxt = oldPassword.getText().toString();
			String newPasswordTxt = newPassword.getText().toString();
			String confirmPasswordTxt = confirmPassword.getText().toString();

			// The length must be above four, so "abcd" is refused and "abcde" passes; a mismatch
			// and a short password show the same alert.
			if (newPasswordTxt.equals(confirmPasswordTxt) && newPasswordTxt.length() > 4) {

				// The loading text uses the translated "loadingKey" string and falls back to the
				// app's R.string.loadingKey resource.
				LoadingDialog dialog = new LoadingDialog(ResourceHelper.singleton().optI18nString("loadingKey", getActivity().getResources().getString(R.string.loadingKey)));
				changePassword(newPasswordTxt, oldPasswordTxt, dialog, new ConnectionListener() {

					@Override
					public void connectionFailed(ConnectionResponse response) {
						Log.e("ProfileSetting", "saving password. Detail: " + response);

					}

					@Override
					public void connectionSucceeded(ConnectionResponse response) {
						// The form was closed before the answer came: nothing is left to show it on.
						if (getActivity() == null) {
							return;
						}
						// Error codes other than 0, 1032 and 1001 show nothing and are only logged
						// below.
						int numError = response.getErrorCode();
						if (numError == 0) {
							Util.showInfo(getActivity(), ResourceHelper.singleton().getI18nString("userUpdatedTitleKey"));
							dismiss();
						} else if (numError == 1032 || numError == 1001) {
							Util.showAlert(getActivity(), ResourceHelper.singleton().getI18nString("app_message_username_wrong"));
						}
						Log.v("ProfileSetting", "saving password. Detail: " + response);

					}
				});
			} else {
				Util.showAlert(getActivity(), ResourceHelper.singleton().getI18nString("app_message_password_nosame"));
			}

		}
	};

	public View.OnClickListener sendPasswordAction = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			final Hashtable<String, String> dictionary = new Hashtable<String, String>();
			// The profile's username is sent as the "email" value.
			dictionary.put("email", SpSession.singleton().getProfile().getUsername());

			String sendNewPasswordURL = URLEngine.parseURL(getResources().getString(R.string.ForgotPassword), dictionary);
			ConnectionRequest request = new ConnectionRequest(1, sendNewPasswordURL, new ConnectionListener() {

				@Override
				public void connectionFailed(ConnectionResponse response) {

					// Same early return as in the success branch, since the toast needs an
					// attached activity.
					if (getActivity() == null) {
						return;
					}
					Toast.makeText(getActivity(), "Failed Password Sent", Toast.LENGTH_LONG).show();
				}

				@Override
				public void connectionSucceeded(ConnectionResponse response) {

					// The form was closed before the answer came: nothing is left to show it on.
					if (getActivity() == null) {
						return;
					}
					Util.showInfo(getActivity(), ResourceHelper.singleton().getI18nString("app_register_signin_sendpassword_message"));
					dismiss();
				}
			});

			LoadingDialog loadingDialog = new LoadingDialog(ResourceHelper.singleton().optI18nString("loadingKey", getActivity().getResources().getString(R.string.loadingKey)));
			// The request shows this loading dialog while it runs.
			request.setLoadingDialog(loadingDialog);
			ServerRequestSolver.singleton().request(request, 0);
		}
	};

	/**
	 * Both passwords are hashed before the URL is built, and the new password comes first in the
	 * parameter list. The given loading dialog is attached to the request, and the listener
	 * receives the reply.
	 */
	public void changePassword(String newPassword, String oldPassword, LoadingDialog dialog, ConnectionListener listener) {
		final Hashtable<String, String> dictionary = new Hashtable<String, String>();
		dictionary.put("password", MD5.getHashFromString(newPassword));
		dictionary.put("oldPassword", MD5.getHashFromString(oldPassword));

		String changePasswordURL = URLEngine.parseURL(getResources().getString(R.string.ChangePassword), dictionary);
		ConnectionRequest request = new ConnectionRequest(0, changePasswordURL, listener);

		request.setLoadingDialog(dialog);
		ServerRequestSolver.singleton().request(request, 0);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.change_password_form, container, false);

		// Each field gets its hint from a translation key and a white background.
		oldPassword = (EditText) view.findViewById(R.id.etPassword);
		ResourceHelper.singleton().updateTextHintTranslation(oldPassword, "oldPasswordKey");
		oldPassword.setBackgroundResource(R.color.white);

		newPassword = (EditText) view.findViewById(R.id.etNewPassword);
		ResourceHelper.singleton().updateTextHintTranslation(newPassword, "newPasswordKey");
		newPassword.setBackgroundResource(R.color.white);

		confirmPassword = (EditText) view.findViewById(R.id.etNewPasswordConfirm);
		ResourceHelper.singleton().updateTextHintTranslation(confirmPassword, "retypePasswordKey");
		confirmPassword.setBackgroundResource(R.color.white);

		changePasswordButton = (TextView) view.findViewById(R.id.btNewPassword);
		ResourceHelper.singleton().updateTextTranslation(changePasswordButton, "newPasswordBtnKey");
		// Both buttons use the listener fields declared above, which read the EditText fields set
		// just before them.
		changePasswordButton.setOnClickListener(changePasswordAction);

		sendPasswordButton = (TextView) view.findViewById(R.id.btSendNewPassword);
		ResourceHelper.singleton().updateTextTranslation(sendPasswordButton, "app_register_signin_sendpassword_button");
		sendPasswordButton.setOnClickListener(sendPasswordAction);

		return view;
	}

}
