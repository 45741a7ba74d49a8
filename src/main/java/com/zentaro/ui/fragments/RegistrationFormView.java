/*
 * Collects a buyer's contact and card details in a title-less dialog and sends them as a
 * reservation for the opportunity given through setOpportunity. onCreateView binds each input
 * field, sets translated hints and labels through ResourceHelper, then attaches sendAction to the
 * send button. sendAction checks the card number, then the terms box, then the required fields,
 * and shows an alert for the first failure. Otherwise it passes the field values and the
 * reservation URL template to URLEngine.parseURL and hands the request to ServerRequestSolver. The
 * listener's answer either dismisses the dialog or shows the server's error code in a toast.
 */
package com.zentaro.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentaro.datamodel.Opportunity;
import com.zentaro.main.R;
import com.zentaro.main.ResourceHelper;
import com.zentaro.net.ConnectionListener;
import com.zentaro.net.ConnectionRequest;
import com.zentaro.net.ConnectionResponse;
import com.zentaro.net.ServerRequestSolver;
import com.zentaro.net.URLEngine;
import com.zentaro.utils.LuhnCheckDigit;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationFormView extends DialogFragment {

	private static final String TAG = "RegistrationFormView";

	EditText firstNameField;
	EditText lastNameField;
	EditText emailField;
	EditText creditCardField;
	EditText expirationDateField;
	EditText phoneField;
	EditText addressField;
	EditText zipField;
	EditText cityField;
	CheckBox termsCheckBox;

	/**
	 * Must be set before the user sends: sendAction reads its id and category with no null check,
	 * so sending without an opportunity throws.
	 */
	Opportunity opportunity;

	public Opportunity getOpportunity() {
		
		return opportunity;
	}

	public void setOpportunity(Opportunity opportunity) {
		this.opportunity = opportunity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Window features have to be requested before the window gets its content, which is why
		// this happens on the fresh dialog here and not in onCreateView.
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// This removes the title separator bar
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	/*
	 * @see android.support.v4.app.DialogFragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View regFormView = inflater.inflate(R.layout.registration_form_view, container, false);
		TextView registrationView = (TextView) regFormView.findViewById(R.id.registration);
		ResourceHelper.singleton().updateTextTranslation(registrationView, "contactKey");
		firstNameField = (EditText) regFormView.findViewById(R.id.FirstName);

		ResourceHelper.singleton().updateTextHintTranslation(firstNameField, "firstNameKey");
		firstNameField.setBackgroundResource(R.color.white);

		lastNameField = (EditText) regFormView.findViewById(R.id.LastName);
		ResourceHelper.singleton().updateTextHintTranslation(lastNameField, "lastNameKey");
		lastNameField.setBackgroundColor(getResources().getColor(R.color.white));

		emailField = (EditText) regFormView.findViewById(R.id.Email);
		ResourceHelper.singleton().updateTextHintTranslation(emailField, "emailKey");
		emailField.setBackgroundColor(getResources().getColor(R.color.white));
		
		creditCardField = (EditText) regFormView.findViewById(R.id.CreditCardKey);
		ResourceHelper.singleton().updateTextHintTranslation(creditCardField, "creditcardKey");
		// The card and expiry fields use a literal ARGB value rather than a colour resource, so a
		// colour change must edit both of these lines.
		creditCardField.setBackgroundColor(0xFFFDCA93);
		
		expirationDateField = (EditText) regFormView.findViewById(R.id.CcExpDate);
		ResourceHelper.singleton().updateTextHintTranslation(expirationDateField, "??");
		expirationDateField.setBackgroundColor(0xFFFDCA93);

		phoneField = (EditText) regFormView.findViewById(R.id.Telephone);
		ResourceHelper.singleton().updateTextHintTranslation(phoneField, "phoneKey");
		phoneField.setBackgroundColor(getResources().getColor(R.color.white));

		addressField = (EditText) regFormView.findViewById(R.id.TomorrowMinTempText);
		ResourceHelper.singleton().updateTextHintTranslation(addressField, "addressKey");
		addressField.setBackgroundColor(getResources().getColor(R.color.white));

		zipField = (EditText) regFormView.findViewById(R.id.Zip);
		ResourceHelper.singleton().updateTextHintTranslation(zipField, "zipKey");
		zipField.setBackgroundColor(getResources().getColor(R.color.white));

		cityField = (EditText) regFormView.findViewById(R.id.City);
		ResourceHelper.singleton().updateTextHintTranslation(cityField, "cityKey");
		cityField.setBackgroundColor(getResources().getColor(R.color.white));

		termsCheckBox = (CheckBox) regFormView.findViewById(R.id.TermsConditions);
		ResourceHelper.singleton().updateTextTranslation(termsCheckBox, "app_register_signup_terms");
		FrameLayout sendButton = (FrameLayout) regFormView.findViewById(R.id.ButtonSendRegistration);
		sendButton.setOnClickListener(sendAction);
		ResourceHelper.singleton().updateTextTranslation((TextView) regFormView.findViewById(R.id.op_send_registration_text),"buynowKey");
		return regFormView;
	}

	public View.OnClickListener sendAction = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Checks run in a fixed order and only the first failure is reported. For example, a
			// card number that fails the Luhn check with the terms box unticked shows only the
			// card message.
			String enteredCardNumber = creditCardField.getText().toString();
			LuhnCheckDigit check = new LuhnCheckDigit();
			
			String message = null;
			if (!check.check(enteredCardNumber)) {
				message = "There is an error in Credit Card Check";
			} else {
				if (!termsCheckBox.isChecked()) {
					message = "You must accept Terms and Conditions";
				} else {
					// Fields are trimmed first, so a field of spaces counts as empty. The first
					// empty field wins: with both names blank, only the first-name text is shown,
					// taken from the same key as that field's hint.
					if ("".equals(RegistrationFormView.this.firstNameField.getText().toString().trim())) {
						message = ResourceHelper.singleton().optI18nString("firstNameKey");
					} else if ("".equals(RegistrationFormView.this.lastNameField.getText().toString().trim())) {
						message = ResourceHelper.singleton().optI18nString("lastNameKey");
					} else if ("".equals(RegistrationFormView.this.emailField.getText().toString().trim())) {
						message = ResourceHelper.singleton().optI18nString("emailKey");
					} else if ("".equals(RegistrationFormView.this.creditCardField.getText().toString().trim())) {
						message = ResourceHelper.singleton().optI18nString("creditcardKey");
					}else if ("".equals(RegistrationFormView.this.emailField.getText().toString().trim())) {
						message = ResourceHelper.singleton().optI18nString("emailKey");
					}else if ("".equals(RegistrationFormView.this.expirationDateField.getText().toString().trim())) {
						message = ResourceHelper.singleton().optI18nString("expirationDateKey");
					}
					// Only a missing-field message gets the translated lead text and a space in
					// front; the card and terms messages are shown as they are.
					if (message != null) {
						message = ResourceHelper.singleton().optI18nString("missingRequiredMsgKey") + " " + message;
					}
				}
			}

			if (message != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(message).setCancelable(false)
						.setNegativeButton(ResourceHelper.singleton().optI18nString("okBtnKey"), new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				// Hashtable rejects null values. Every value here comes from toString or string
				// concatenation, so none is null. The text is passed as typed to
				// URLEngine.parseURL together with the template string.
				Hashtable<String, String> data = new Hashtable<String, String>();

				data.put("address", addressField.getText().toString());
				data.put("email", emailField.getText().toString());
				data.put("phone", phoneField.getText().toString());
				data.put("creditCard", creditCardField.getText().toString());
				data.put("expirationDate", expirationDateField.getText().toString());
				data.put("firstName", firstNameField.getText().toString());
				data.put("lastName", lastNameField.getText().toString());
				data.put("zip", zipField.getText().toString());
				data.put("city", cityField.getText().toString());
				data.put("opportunityID", "" + opportunity.getId());
				data.put("categoryID", "" + opportunity.getCategory());
				String url = URLEngine.parseURL(getResources().getString(R.string.OpportunityReservationInntopia), data);

				ConnectionRequest rc = new ConnectionRequest(1, url, new ConnectionListener() {

					@Override
					public void connectionFailed(ConnectionResponse response) {
						// The form was closed before the answer came: nothing is left to show it on.
						if (getActivity() == null) {
							return;
						}
						Toast.makeText(getActivity(),
								"Request fail. HttpCode: " + response.getHttpResponseCode() + " ResponseCode: " + response.getResponseCode(),
								Toast.LENGTH_LONG).show();
					}

					@Override
					public void connectionSucceeded(ConnectionResponse response) {
						if (getActivity() == null) {
							return;
						}
						try {
							String responseString = response.getTextData();
							// A body that is not a JSON object, or one without errorCode, throws
							// JSONException; the catch only logs it, so the user sees no toast.
							// Success means errorCode equals the text "0", which dismisses the
							// form. A code of 12 instead toasts "Error 12 Description: " plus the
							// description, which is empty if that key is absent.
							JSONObject json = new JSONObject(responseString);
							String errorCode = json.getString("errorCode");
							String msg = null;
							if (!"0".equals(errorCode)) {
								msg = "Error " + errorCode + " Description: " + json.optString("description");
							} else {
								msg = "Request Ok";
								dismiss();
							}
							Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
						} catch (JSONException e) {
							Log.e(TAG, "Book Response", e);
						}
					}
				});
				ServerRequestSolver.singleton().request(rc);

			}

		}

	};

}
