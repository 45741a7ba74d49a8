/*
 * Presents the sign-in choices screen with five options: Facebook, Google+, email sign-in, sign-up
 * and guest. Each option is shown or hidden by a boolean setting that defaults to true, and gets
 * its click handling only when shown. External logins go through SpSession.loginExternal, and the
 * email options open SignIn or SignUpEmail through SimpleClickListener. The guest option returns a
 * result to the calling activity and finishes it. The fragment listens for language changes from
 * onCreate until onDestroy, and updateView re-applies the translated labels.
 */
package com.zentaro.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentaro.main.R;
import com.zentaro.main.ResourceHelper;
import com.zentaro.main.SpSession;
import com.zentaro.net.ConnectionListener;
import com.zentaro.net.ConnectionResponse;
import com.zentaro.ui.CategoryRequestParams;
import com.zentaro.ui.ImageLoader;
import com.zentaro.ui.SimpleClickListener;
import com.zentaro.utils.AppTracking;
import com.zentaro.utils.LanguageListener;
import com.zentaro.utils.LanguageUtils;

public class LoginFragment extends BaseFragment implements ConnectionListener,
		LanguageListener {

	/**
	 * These are assigned only when their option is enabled, so updateView can receive them as
	 * null.
	 */
	private TextView tvFacebookWarningMessage,tvSignUpEmail,tvLogin,tvGuest;

	/**
	 * Stored and returned by the overridden accessors. Nothing else in this class reads it.
	 */
	private CategoryRequestParams requestParams = null;

	/**
	 * Both connection outcomes dismiss the progress dialog. A failure also asks the application to
	 * recheck the internet status.
	 */
	@Override
	public void connectionFailed(ConnectionResponse response) {
		Log.e("ExploreFragment",
				"Connection failed.ResponseCode: " + response.getResponseCode());
		dismissProgressDialog();

		getZentaroApplication().updateInternetStatus();

	}

	@Override
	public void connectionSucceeded(ConnectionResponse response) {
		dismissProgressDialog();
	}

	@Override
	public CategoryRequestParams getRequestParams() {
		return requestParams;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Paired with removeListener in onDestroy.
		LanguageUtils.addListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.login, container, false);
		view.findViewById(R.id.llLogin).setVisibility(View.VISIBLE);

		ImageLoader.loadResourceImage("register_bg",
				(ImageView) view.findViewById(R.id.ivBackground));
		ImageLoader.loadResourceImage("register_logo",
				(ImageView) view.findViewById(R.id.ivLogo));

		updateLanguage();

		// Every option follows the same pattern. Its setting is read with a default of true. If
		// enabled, the row is shown and given a listener. Otherwise the row is set to GONE so it
		// takes no space.
		boolean facebookEnable = ResourceHelper.singleton()
				.optBooleanResource("onlinesettings_user_facebook", true);
		if (facebookEnable) {
			view.findViewById(R.id.rlLOFacebook).setVisibility(View.VISIBLE);
			view.findViewById(R.id.rlLOFacebook).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							// The provider name is passed both to the new ExternalLoginListener
							// and to loginExternal.
							SpSession.singleton().loginExternal(getActivity(),
									new ExternalLoginListener("facebook"),
									"facebook");

							AppTracking.track("SignwithFB clicked", null);
						}
					});
		} else {
			view.findViewById(R.id.rlLOFacebook).setVisibility(View.GONE);
		}

		boolean googlePlusEnable = ResourceHelper.singleton()
				.optBooleanResource("onlinesettings_user_googleplus", true);
		if (googlePlusEnable) {
			view.findViewById(R.id.rlLOGooglePlus)
					.setVisibility(View.VISIBLE);
			view.findViewById(R.id.rlLOGooglePlus).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							SpSession.singleton().loginExternal(getActivity(),
									new ExternalLoginListener("googleplus"),
									"googleplus");

							AppTracking.track("SignwithFB clicked", null);
						}
					});
		} else {
			view.findViewById(R.id.rlLOGooglePlus).setVisibility(View.GONE);
		}

		boolean signinEnable = ResourceHelper.singleton().optBooleanResource(
				"onlinesettings_user_signin", true);

		if (signinEnable) {
			tvLogin = (TextView)view.findViewById(R.id.tvLOUser);
			view.findViewById(R.id.rlLOUser).setVisibility(View.VISIBLE);
			// SimpleClickListener gets a new SignIn fragment, the tag "signIn", the content
			// container id, and a listener that records the click.
			view.findViewById(R.id.rlLOUser).setOnClickListener(
					new SimpleClickListener(getActivity(), new SignIn(),
							"signIn", android.R.id.content, new View.OnClickListener(){

								@Override
								public void onClick(View v) {
									AppTracking.track("Sign in clicked",null);
									
								}
							}));

			tvFacebookWarningMessage = (TextView)view.findViewById(R.id.tvLOFacebookMessage);

		} else {
			view.findViewById(R.id.rlLOUser).setVisibility(View.GONE);

		}

		boolean signupEnable = ResourceHelper.singleton().optBooleanResource(
				"onlinesettings_user_signup", true);

		if (signupEnable) {
			tvSignUpEmail = (TextView)view.findViewById(R.id.tvLOMail);
			view.findViewById(R.id.rlLOMail).setVisibility(View.VISIBLE);
			view.findViewById(R.id.rlLOMail).setOnClickListener(
					new SimpleClickListener(getActivity(),
							new SignUpEmail(), "signUp", android.R.id.content, new View.OnClickListener(){

								@Override
								public void onClick(View v) {
									AppTracking.track("Sign up clicked",null);
									
								}
							}));

		} else {
			view.findViewById(R.id.rlLOMail).setVisibility(View.GONE);
		}

		boolean cancelEnable = ResourceHelper.singleton().optBooleanResource(
				"onlinesettings_user_cancel", true);

		if (cancelEnable) {

			tvGuest = (TextView)view.findViewById(R.id.tvLOTour);
			view.findViewById(R.id.rlLOTour).setVisibility(View.VISIBLE);
			view.findViewById(R.id.rlLOTour).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The guest event is sent only when a Mixpanel instance exists.
							if (SpSession.singleton().getMixpanel() != null)
								// Edw trigger gia to entering as guest sto
								// MIXPANEL !!
								SpSession.singleton().getMixpanel().track("Enter as Guest click",
										null);
							// The activity that started the host for a result receives RESULT_OK
							// with the extra "result" set to "guest". The host activity is then
							// finished.
							Intent result = new Intent();
							result.putExtra("result", "guest");
							getActivity().setResult(Activity.RESULT_OK, result);
							getActivity().finish();
						}
					});

		} else {
			view.findViewById(R.id.rlLOTour).setVisibility(View.GONE);
		}
		return view;
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();

		LanguageUtils.removeListener(this);

	}

	@Override
	public void setRequestParams(CategoryRequestParams requestParams) {
		this.requestParams = requestParams;
	}

	@Override
	public void updateView() {
		super.updateView();

		ResourceHelper.singleton().updateTextTranslation(
				tvFacebookWarningMessage, "app_register_warning_message");

		ResourceHelper.singleton().updateTextTranslation(tvSignUpEmail,
				"app_register_signup_button");
		ResourceHelper.singleton().updateTextTranslation(tvLogin,
				"app_register_signin_button");
		ResourceHelper.singleton().updateTextTranslation(tvGuest,
				"app_register_back_button");
	}
}
