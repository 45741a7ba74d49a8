/*
 * Tests the rules and failure paths of the account: failed sign-in, refused sign-up, password
 * change, a stored login that no longer holds, sign-in on the planner screen, profile photo
 * upload, and external sign-in. Helpers imported from AccountTest drive the screens and read
 * messages and dialogs. AppHost.serverState exposes the local server's users and outbox so the
 * tests can check what reached the server. The session is a singleton, so the teardown clears it
 * and marks it inactive before the server stops.
 */
package com.zentaro.ui.fragments;

import static com.zentaro.ui.fragments.AccountTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;

import com.zentaro.main.AppHost;
import com.zentaro.main.R;
import com.zentaro.main.SpSession;
import com.zentaro.main.Zentaro;
import com.zentaro.main.ZentaroApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/** The rules, branches and error paths that sign-in and the account rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

	@Before
	public void startServer() {
		AppHost.startServer();
	}

	@After
	public void signOutAndStop() {
		// Clearing the singleton session keeps any test from starting signed in from the one
		// before.
		SpSession.singleton().clearSessionData();
		SpSession.singleton().setSessionActive(false);
		AppHost.stopServer();
	}

	/** A wrong password, an empty field and an unreachable server each give the failure message and close the loading dialog. */
	@Test
	public void signInFailuresShowTheMessage() {
		Zentaro main = (Zentaro) AppHost.launch();
		// The password does not match, so the login screen stays open with the message.
		Activity login = signIn(main, "ana@example.com", "wrong");
		assertFalse(login.isFinishing());
		assertEquals("Wrong user or password", lastMessage());
		assertFalse(loadingShown());

		// An empty password reaches the same message.
		type(login, R.id.LElogin_password, "");
		type(login, R.id.LElogin_email_text, "ana@example.com");
		AppHost.tap(login.findViewById(R.id.rlLEUser));
		assertEquals("Wrong user or password", lastMessage());

		// With the server stopped, the attempt fails as unreachable. It still gives the same
		// message, closes the loading dialog and leaves the session inactive.
		AppHost.stopServer();
		type(login, R.id.LElogin_password, "secret1");
		AppHost.tap(login.findViewById(R.id.rlLEUser));
		assertFalse(login.isFinishing());
		assertEquals("Wrong user or password", lastMessage());
		assertFalse(loadingShown());
		assertFalse(SpSession.singleton().isSessionActive());
	}

	/** Sign-up refuses unaccepted terms and a short password on the form, and a taken e-mail on the server, which leads to sign-in. */
	@Test
	public void signUpRefusals() {
		Zentaro main = (Zentaro) AppHost.launch();
		Activity login = openLogin(main);
		AppHost.tap(login.findViewById(R.id.rlLOMail));
		type(login, R.id.RMlogin_email_text, "ana@example.com");
		// The three-character password would fail too, but the terms are checked first.
		type(login, R.id.RMlogin_password, "abc");
		type(login, R.id.RMlogin_first_name, "Ana");
		type(login, R.id.RMlogin_last_name, "Puig");
		AppHost.tap(login.findViewById(R.id.rlRMMail));
		assertEquals("Please accept the terms of use", lastMessage());
		// Once the terms are accepted, the password length is the next check.
		AppHost.tap(login.findViewById(R.id.cbRMTermsConditions));
		AppHost.tap(login.findViewById(R.id.rlRMMail));
		assertEquals("The password needs 4 characters or more", lastMessage());

		// Five characters pass the form, and the server refuses the already registered e-mail.
		type(login, R.id.RMlogin_password, "abcd1");
		AppHost.tap(login.findViewById(R.id.rlRMMail));
		assertEquals("This e-mail is already registered", lastMessage());
		assertFalse(login.isFinishing());
		// The refusal switches to the e-mail sign-in panel instead of closing the screen.
		assertEquals(View.VISIBLE, login.findViewById(R.id.llLoginEmail).getVisibility());
		// The user count is still 2, so nothing was created.
		assertEquals(2, ((List<?>) AppHost.serverState().get("users")).size());
	}

	/** A wrong current password or a differing repeat changes nothing; right after sign-up a new password can be sent. */
	@Test
	public void changePasswordRefusalsAndSendRightAfterSignUp() {
		Zentaro main = (Zentaro) AppHost.launch();
		// The form is filled with a wrong current password.
		Dialog form = filledPasswordChange(main, "wrong");
		AppHost.tap(form.findViewById(R.id.btNewPassword));
		assertEquals("Wrong user or password", lastMessage());
		// With the right current password, a confirmation that differs from the new one is
		// refused.
		type(form, R.id.etPassword, "secret2");
		type(form, R.id.etNewPasswordConfirm, "better23");
		AppHost.tap(form.findViewById(R.id.btNewPassword));
		assertEquals("The new passwords differ or are too short", lastMessage());
		// The stored password is unchanged from its value before the attempts.
		assertEquals("e55bdaf8f88d2e7ecf3e5e87a5d1de16", serverUser("marc@example.com").get("password"));
		signOut(main);

		Activity login = openLogin(main);
		AppHost.tap(login.findViewById(R.id.rlLOMail));
		type(login, R.id.RMlogin_email_text, "joan@example.com");
		type(login, R.id.RMlogin_password, "pass99");
		type(login, R.id.RMlogin_first_name, "Joan");
		type(login, R.id.RMlogin_last_name, "Serra");
		AppHost.tap(login.findViewById(R.id.cbRMTermsConditions));
		AppHost.tap(login.findViewById(R.id.rlRMMail));
		// returnResult hands the login screen's result back to main, signing the new user in.
		AppHost.returnResult(login, main);
		choose(main, "me");
		AppHost.tap(main.findViewById(R.id.profile_settings_password));
		form = ((ChangePasswordFormView) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
		// Sending a new password works right after sign-up, with no earlier sign-in.
		AppHost.tap(form.findViewById(R.id.btSendNewPassword));
		assertEquals("A new password is on its way", lastMessage());
		List<?> outbox = (List<?>) AppHost.serverState().get("outbox");
		// The last outbox entry is addressed to the newly registered user.
		assertEquals("joan@example.com", ((Map<?, ?>) outbox.get(outbox.size() - 1)).get("to"));
	}

	/** A stored login whose password no longer holds starts signed out. */
	@Test
	public void startWithAStalePasswordIsSignedOut() {
		Zentaro main = (Zentaro) AppHost.launch();
		signIn(main, "ana@example.com", "secret1");
		((Map<String, Object>) serverUser("ana@example.com")).put("password", "0");
		main = restart();
		assertFalse(SpSession.singleton().isSessionActive());
		assertTrue(menuKeys(main).contains("signin"));
		// The saved login type is reset to "none" along with the session.
		assertEquals("none", ZentaroApplication.getSharedPreferenceString(RuntimeEnvironment.getApplication(), "login_type", null));
	}

	/** Signing in on the planner's own login screen keeps the main screen and shows the planner. */
	@Test
	public void signInInPlaceKeepsTheMainScreen() {
		Zentaro main = (Zentaro) AppHost.launch();
		// Choosing the planner while signed out shows its login form inside main.
		choose(main, "planner");
		AppHost.tap(main.findViewById(R.id.rlLOUser));
		type(main, R.id.LElogin_email_text, "ana@example.com");
		type(main, R.id.LElogin_password, "secret1");
		AppHost.tap(main.findViewById(R.id.rlLEUser));
		assertFalse(main.isFinishing());
		assertTrue(SpSession.singleton().isSessionActive());
		assertTrue(shown(main) instanceof PlannerFragment);
		assertTrue(main.findViewById(R.id.planner_upcoming) != null);
	}

	/** A camera photo taken in the profile is uploaded as the user's image. */
	@Test
	public void profilePhotoIsUploaded() {
		Application app = RuntimeEnvironment.getApplication();
		// The camera permission, plus a resolver entry for ACTION_IMAGE_CAPTURE, lets the app find
		// an activity to start for the photo.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "Camera";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		Zentaro main = (Zentaro) AppHost.launch();
		signIn(main, "ana@example.com", "secret1");
		choose(main, "me");
		AppHost.tap(main.findViewById(R.id.profile_settings_image));
		// The capture intent is recorded for a result, and the test answers it below with
		// receiveResult.
		Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The photo comes back as a small bitmap in the "data" extra.
		Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		shadowOf(main).receiveResult(capture, Activity.RESULT_OK, photo);
		AppHost.settle();
		// The user's image on the server now points to the uploaded file.
		assertTrue(String.valueOf(serverUser("ana@example.com").get("image")).contains("/uimg/1.png"));
	}

	/** An unknown Facebook user is created by LoginFacebook; Google+ stops at its stand-in with the loading dialog closed. */
	@Test
	public void externalSignInNewUserAndGooglePlus() throws Exception {
		Zentaro main = (Zentaro) AppHost.launch();
		Activity login = openLogin(main);
		// The Google+ button signs no one in, and leaves the loading dialog closed.
		AppHost.tap(login.findViewById(R.id.rlLOGooglePlus));
		assertFalse(login.isFinishing());
		assertFalse(loadingShown());
		assertFalse(SpSession.singleton().isSessionActive());

		AppHost.tap(login.findViewById(R.id.rlLOFacebook));
		// Reflection reaches the private method that takes the user JSON, so the test supplies the
		// external profile directly.
		java.lang.reflect.Method graphUser = SpSession.class.getDeclaredMethod("completeFacebookLogin", Activity.class, org.json.JSONObject.class);
		graphUser.setAccessible(true);
		graphUser.invoke(SpSession.singleton(), login, new org.json.JSONObject("{\"id\":\"555\",\"name\":\"Pau Roca\",\"email\":\"pau@example.com\",\"gender\":\"male\",\"birthday\":\"03/15/1992\"}"));
		AppHost.settle();
		assertTrue(login.isFinishing());
		Map<?, ?> user = serverUser("pau@example.com");
		assertEquals("555", user.get("fbid"));
		assertEquals("Pau Roca", user.get("realname"));
		// The session's profile is the user the server just created.
		assertEquals(user.get("id"), SpSession.singleton().getProfile().getId());
	}
}
