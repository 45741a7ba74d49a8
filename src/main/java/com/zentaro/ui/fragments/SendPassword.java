/*
 * Shows the send-password section of the login layout and asks the server to mail a new password
 * for the typed email. The fragment is its own connection listener: the click handler shows a
 * progress dialog and passes a ConnectionRequest carrying this fragment to ServerRequestSolver.
 * The answer comes back through connectionSucceeded or connectionFailed. An empty field, a failed
 * connection or a positive errorCode each lead to the wrong-email dialog; otherwise the keyboard
 * is hidden and an info message appears. updateView writes translated texts into the views that
 * createView looked up.
 */
package com.zentaro.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentaro.main.R;
import com.zentaro.main.ResourceHelper;
import com.zentaro.net.ConnectionRequest;
import com.zentaro.net.ConnectionResponse;
import com.zentaro.net.ServerRequestSolver;
import com.zentaro.net.URLEngine;
import com.zentaro.ui.ImageLoader;
import com.zentaro.ui.Util;
import com.zentaro.utils.LanguageUtils;

import java.util.Hashtable;

import org.json.JSONObject;

public class SendPassword extends BaseFragment {

	/**
	 * Identifies the email used to send the new password.
	 */
	private EditText loginEmail;
	private TextView tvSendPassword;
	/**
	 * Shows a dialog indicating the password was sent successfully.
	 */
	private void showSendPasswordOKDialog() {
		
		Util.showInfo(this.getActivity(), ResourceHelper.singleton().getI18nString("app_register_signin_sendpassword_button"));
	    
	}
	/**
	 * Shows a dialog indicating the email entered is wrong or is not signed in.
	 */
	private void showWrongEmailDialog() {
		
		// A new alert is built on each call, and it can be closed with back as well as with the OK
		// button.
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
	    builder.setTitle(ResourceHelper.singleton().optI18nString("ErrorTitleKey"));
	    builder.setMessage(ResourceHelper.singleton().optI18nString("app_message_username_wrong"));
	    builder.setCancelable(true);
	    builder.setNegativeButton(ResourceHelper.singleton().optI18nString("okBtnKey"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            }
        });
	    AlertDialog dialog = builder.create();
	    dialog.show();
	    
	}
	/**
	 * Handles the case when the send password request to the server failed.
	 * <p>
	 * A dialog tells the user the email is wrong.
	 * 
	 * @see #showWrongEmailDialog()
	 */
	@Override
	public void connectionFailed(ConnectionResponse response) {

		// The base class handles the failure first, then the wrong-email dialog is shown.
		super.connectionFailed(response);
		showWrongEmailDialog();

	}

	/**
	 * Handles the response of the send password request.
	 * <p>
	 * A positive error code shows the wrong email dialog; otherwise the keyboard is
	 * hidden and the user is told the password was sent.
	 * 
	 * @see #showSendPasswordOKDialog()
	 */
	@Override
	public void connectionSucceeded(ConnectionResponse response) {

		super.connectionSucceeded(response);
		try {
			String textData = response.getTextData();
			JSONObject respJsonObj = new JSONObject(textData);
			// getInt throws if errorCode is missing or not numeric, and the catch then reports the
			// response as failed. Any value of zero or below counts as success: 0 and -1 both hide
			// the keyboard, while 2 shows the wrong-email dialog.
			int errorCode = respJsonObj.getInt("errorCode");
			if (errorCode > 0) {
				showWrongEmailDialog();
			} else {
				// Hides the keyboard
				InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(this.loginEmail.getWindowToken(), 0);
				showSendPasswordOKDialog();
			}

		} catch (Exception e) {
			System.out.println("Exception sending password: " + e);
			e.printStackTrace();
			response.connectionFailed();
		}

	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View dashboardContainer = inflater.inflate(R.layout.login,container, false);
		View rlSendPassword = (View) dashboardContainer.findViewById(R.id.llChangePassword);
		rlSendPassword.setVisibility(View.VISIBLE);
		ImageLoader.loadResourceImage("register_bg", (ImageView)dashboardContainer.findViewById(R.id.ivBackground));
		ImageLoader.loadResourceImage("register_logo", (ImageView)dashboardContainer.findViewById(R.id.ivLogo));
		loginEmail = (EditText) dashboardContainer.findViewById(R.id.CPlogin_email_text);
	    tvSendPassword = (TextView) dashboardContainer.findViewById(R.id.tvCPPassword);
		View sendPasswordButton = (View) dashboardContainer.findViewById(R.id.rlCPPassword);
		
		sendPasswordButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// length counts raw characters, so only a completely empty field is refused;
					// spaces are sent as typed.
					if(loginEmail == null || loginEmail.length()<1){
						showWrongEmailDialog();
					}else{
        	Hashtable<String, String> data = new Hashtable<String, String>();
        	data.put("email", loginEmail.getText().toString());
        	data.put("languageID", LanguageUtils.getCurrentLanguageId());
        	String url = URLEngine.parseURL(getResources().getString(R.string.ForgotPassword), data);
        	showLoadingProgressDialog(getActivity());
        	ConnectionRequest forgotPasswordRequest = new ConnectionRequest(1,url,SendPassword.this);
        	ServerRequestSolver.singleton().request(forgotPasswordRequest, 0);
					}
				}
        });
		
		return dashboardContainer;
	}

	@Override
	public void updateView() {
		// Reads loginEmail and tvSendPassword, which createView assigns, so it must run after
		// createView; before that both are still null.
		super.updateView();
		ResourceHelper.singleton().updateTextHintTranslation(loginEmail, "app_register_signin_sendpassword_email");
		ResourceHelper.singleton().updateTextTranslation(tvSendPassword, "app_register_signin_sendpassword_button");
	}
	
}
