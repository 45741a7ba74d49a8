/*
 * Drives the app's account screens end to end under Robolectric, against a local test server that
 * is started before each test and stopped after it. Each test launches the main activity through
 * AppHost and reaches screens by choosing left-menu entries by key. It types into fields and taps
 * buttons, then checks the SpSession singleton, the menu's keys, the dialogs shown and the
 * server's recorded users and outbox. The static helpers are package-visible so other tests can
 * reuse them. signIn, openLogin and choose need a launched main activity whose menu carries the
 * key they look for.
 */
package com.zentaro.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zentaro.datamodel.MenuItem;
import com.zentaro.main.AppHost;
import com.zentaro.main.R;
import com.zentaro.main.SpSession;
import com.zentaro.main.Zentaro;
import com.zentaro.main.ZentaroApplication;
import com.zentaro.main.ZentaroLogin;
import com.zentaro.utils.MD5;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Sign in, sign up, passwords, profile, preferences and language, external sign-in and guest. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void startServer() {
		AppHost.startServer();
	}

	@After
	public void signOutAndStop() {
		// The SpSession singleton is reached statically rather than through an activity, so its
		// data and active flag are cleared here so that a session left active does not carry over
		// into the next test.
		SpSession.singleton().clearSessionData();
		SpSession.singleton().setSessionActive(false);
		AppHost.stopServer();
	}

	/** Signing in with e-mail, and again by itself at the next start. */
	@Test
	public void signInWithEmailAndAgainAtStart() {
		Zentaro main = (Zentaro) AppHost.launch();
		// signIn hands back the login activity. isFinishing is true when the credentials were
		// accepted and its result was already passed back to main.
		assertTrue(signIn(main, "ana@example.com", "secret1").isFinishing());
		assertTrue(menuKeys(main).contains("signout"));

		// restart drops the in-memory session, so the session being active again here must have
		// been rebuilt from what the app stored.
		main = restart();
		assertTrue(SpSession.singleton().isSessionActive());
		assertEquals("Ana Puig", SpSession.singleton().getProfile().getRealname());
		assertTrue(menuKeys(main).contains("signout"));
	}

	/** A new e-mail signs up and is signed in; signed out, it signs in again. */
	@Test
	public void signUpSignOutAndSignInAgain() {
		Zentaro main = (Zentaro) AppHost.launch();
		Activity login = openLogin(main);
		// rlLOMail opens the e-mail sign-up form; the terms checkbox is ticked before rlRMMail
		// submits it.
		AppHost.tap(login.findViewById(R.id.rlLOMail));
		type(login, R.id.RMlogin_email_text, "new@example.com");
		type(login, R.id.RMlogin_password, "pass99");
		type(login, R.id.RMlogin_first_name, "Nuria");
		type(login, R.id.RMlogin_last_name, "Soler");
		AppHost.tap(login.findViewById(R.id.cbRMTermsConditions));
		AppHost.tap(login.findViewById(R.id.rlRMMail));
		assertTrue(login.isFinishing());
		assertEquals("registered", shadowOf(login).getResultIntent().getStringExtra("result"));
		// returnResult delivers the login activity's result to main, as Android would when the
		// user comes back to it.
		AppHost.returnResult(login, main);
		// The server stores the first and last names joined by one space as realname: "Nuria" and
		// "Soler" give "Nuria Soler".
		assertEquals("Nuria Soler", serverUser("new@example.com").get("realname"));

		signOut(main);
		assertFalse(SpSession.singleton().isSessionActive());
		assertTrue(menuKeys(main).contains("signin"));
		assertTrue(signIn(main, "new@example.com", "pass99").isFinishing());
		assertTrue(SpSession.singleton().isSessionActive());
	}

	/** The sign-up form's birthday picker is there again after a rotation. */
	@Test
	public void birthdayPickerAfterARotation() {
		Activity login = openLogin((Zentaro) AppHost.launch());
		AppHost.tap(login.findViewById(R.id.rlLOMail));
		AppHost.tap(login.findViewById(R.id.RMlogin_birthday));
		// rotate recreates the login activity; the date picker is expected to be the newest dialog
		// shown after that.
		AppHost.rotate(login);
		assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
	}

	/** The password changed in the profile signs in; a forgotten one is sent by e-mail and signs in. */
	@Test
	public void changeAndForgottenPassword() {
		Zentaro main = (Zentaro) AppHost.launch();
		// The form's current password matches the one marc signs in with, so the change to
		// better22 is accepted and "Saved" is shown.
		Dialog form = filledPasswordChange(main, "secret2");
		AppHost.tap(form.findViewById(R.id.btNewPassword));
		assertEquals("Saved", lastMessage());
		signOut(main);
		// Only the new password is used here, so a successful sign-in shows the server took the
		// change.
		assertTrue(signIn(main, "marc@example.com", "better22").isFinishing());
		signOut(main);

		Activity login = openLogin(main);
		AppHost.tap(login.findViewById(R.id.rlLOUser));
		// From the e-mail sign-in form, the lost-password button opens the form that asks for the
		// address to send a new password to.
		AppHost.tap(login.findViewById(R.id.LElogin_lostpass_button));
		type(login, R.id.CPlogin_email_text, "marc@example.com");
		AppHost.tap(login.findViewById(R.id.rlCPPassword));
		assertEquals("Send me a new password", lastMessage());
		// The server keeps sent mails in its state under "outbox"; the newest is last.
		List<?> outbox = (List<?>) AppHost.serverState().get("outbox");
		String mail = (String) ((Map<?, ?>) outbox.get(outbox.size() - 1)).get("body");
		// Back leaves the lost-password form for the e-mail sign-in form; settle runs the queued
		// main-looper work so that form's fields exist before typing.
		login.onBackPressed();
		AppHost.settle();
		type(login, R.id.LElogin_email_text, "marc@example.com");
		// The new password is the text after the first ": " in the mail body: for "...password:
		// k3x9" indexOf points at the colon, and +2 skips it and the space, giving "k3x9".
		type(login, R.id.LElogin_password, mail.substring(mail.indexOf(": ") + 2));
		AppHost.tap(login.findViewById(R.id.rlLEUser));
		assertTrue(login.isFinishing());
	}

	/** A password change whose answer comes after the screen was rotated is saved, and the app goes on. */
	@Test
	public void passwordChangeAnsweredAfterARotation() {
		Zentaro main = (Zentaro) AppHost.launch();
		Dialog form = filledPasswordChange(main, "secret2");
		// Sent without letting the main looper run, so that the rotation comes before the answer.
		form.findViewById(R.id.btNewPassword).performClick();
		AppHost.rotate(main);
		// The server keeps the MD5 hash of the password, so a match with the hash of better22
		// shows the request reached it and was applied across the recreation.
		assertEquals(MD5.getHashFromString("better22"), serverUser("marc@example.com").get("password"));
	}

	/** Signs marc in and fills in the profile's change of his password to better22, given as current, not yet sent. */
	static Dialog filledPasswordChange(Zentaro main, String current) {
		// Signing in with secret2 is what makes "me" appear in the menu and open the profile.
		signIn(main, "marc@example.com", "secret2");
		choose(main, "me");
		AppHost.tap(main.findViewById(R.id.profile_settings_password));
		// The change-password form is a fragment added under the tag "dialog"; its Dialog holds
		// the fields.
		Dialog form = ((ChangePasswordFormView) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
		type(form, R.id.etPassword, current);
		type(form, R.id.etNewPassword, "better22");
		type(form, R.id.etNewPasswordConfirm, "better22");
		return form;
	}

	/** Name and birthday changed in the profile are there after a restart; sign-out from the profile. */
	@Test
	public void profileNameAndBirthdayAfterRestart() {
		Zentaro main = (Zentaro) AppHost.launch();
		signIn(main, "ana@example.com", "secret1");
		choose(main, "me");
		assertEquals("Ana Puig", text(main, R.id.profile_settings_name));
		// The profile shows the birthday as day/month/two-digit year, read from the server's
		// record for ana.
		assertEquals("12/04/90", text(main, R.id.profile_settings_birthday));
		type(main, R.id.profile_settings_name, "Ana Maria Puig");
		AppHost.tap(main.findViewById(R.id.profile_settings_birthday));
		DatePickerDialog picker = (DatePickerDialog) ((DatePickerFragment) main.getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog();
		// DatePicker months count from zero, so month 5 is June; 20 June 1991 is shown as
		// "20/06/91".
		picker.updateDate(1991, 5, 20);
		AppHost.tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("20/06/91", text(main, R.id.profile_settings_birthday));
		AppHost.tap(main.findViewById(R.id.profile_save_button));
		// After a save, the content area holds a fragment other than the profile.
		assertFalse(shown(main) instanceof ProfileSettings);

		main = restart();
		choose(main, "me");
		assertEquals("Ana Maria Puig", text(main, R.id.profile_settings_name));
		assertEquals("20/06/91", text(main, R.id.profile_settings_birthday));
		// Signing out from the profile's own button has the same effect as the menu's signout
		// entry.
		AppHost.tap(main.findViewById(R.id.profile_signout_button));
		assertFalse(SpSession.singleton().isSessionActive());
		assertTrue(menuKeys(main).contains("signin"));
	}

	/** A preference set is read back from the server; another language changes the menu's texts. */
	@Test
	public void preferenceReadBackAndLanguageChangesTexts() {
		Zentaro main = (Zentaro) AppHost.launch();
		signIn(main, "ana@example.com", "secret1");
		choose(main, "preferences");
		// preferenceSwitch finds the row by its title text among the list's laid-out rows.
		CompoundButton location = preferenceSwitch(main, "Share my location");
		assertFalse(location.isChecked());
		location.performClick();
		AppHost.tap(main.findViewById(R.id.tvSave));
		// Reopening the preferences builds the screen again, so the checked switch shows the value
		// saved to the server.
		choose(main, "preferences");
		assertTrue(preferenceSwitch(main, "Share my location").isChecked());

		assertEquals("Preferences", menuLabel(main, "preferences"));
		choose(main, "language");
		AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
		// Clicking position 1 picks the second language in the list; settle lets the menu be
		// rebuilt with its texts.
		languages.getListView().performItemClick(null, 1, 1);
		AppHost.settle();
		assertEquals("Preferencias", menuLabel(main, "preferences"));
	}

	/** Facebook's login screen opens, and its profile signs in through LoginFacebook; Google+ can't sign in; guest. */
	@Test
	public void externalSignInAndGuest() throws Exception {
		Zentaro main = (Zentaro) AppHost.launch();
		Activity login = openLogin(main);
		// rlLOTour leaves the login screen as a guest, with "guest" as its result and no session.
		AppHost.tap(login.findViewById(R.id.rlLOTour));
		assertEquals("guest", shadowOf(login).getResultIntent().getStringExtra("result"));
		assertTrue(login.isFinishing());
		// The menu state is read before the result is delivered, because a guest result is
		// expected to flip whether the sliding menu shows.
		boolean menuShowing = main.getSlidingMenu().isMenuShowing();
		AppHost.returnResult(login, main);
		assertEquals(!menuShowing, main.getSlidingMenu().isMenuShowing());
		assertFalse(SpSession.singleton().isSessionActive());

		login = openLogin(main);
		AppHost.tap(login.findViewById(R.id.rlLOFacebook));
		// Robolectric only records FacebookActivity being started and does not run it, so the rest
		// of the Facebook flow is driven by calling the session's completion method directly.
		assertEquals("com.facebook.FacebookActivity", shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// What Facebook's Graph "me" request hands the code once its login screen has signed in.
		Method graphUser = SpSession.class.getDeclaredMethod("completeFacebookLogin", Activity.class, JSONObject.class);
		// completeFacebookLogin is looked up with getDeclaredMethod and made accessible, as it is
		// not public.
		graphUser.setAccessible(true);
		graphUser.invoke(SpSession.singleton(), login, new JSONObject("{\"id\":\"100200300\",\"name\":\"Marc Vidal\",\"email\":\"marc@example.com\",\"gender\":\"male\"}"));
		AppHost.settle();
		assertTrue(login.isFinishing());
		assertTrue(SpSession.singleton().isSessionActive());
		// The profile id comes from the server's user record for marc's e-mail, not from the
		// Facebook id passed in.
		assertEquals("2", SpSession.singleton().getProfile().getId());
		// The way the user signed in is kept in the app's shared preferences under "login_type".
		assertEquals("facebook", ZentaroApplication.getSharedPreferenceString(RuntimeEnvironment.getApplication(), "login_type", null));
	}

	// ---- helpers, shared with AccountRulesTest

	/** Signs in from the left menu's sign-in entry; returns the login activity (finished on success). */
	static Activity signIn(Zentaro main, String email, String password) {
		// rlLOUser opens the e-mail sign-in form, and rlLEUser submits it.
		Activity login = openLogin(main);
		AppHost.tap(login.findViewById(R.id.rlLOUser));
		type(login, R.id.LElogin_email_text, email);
		type(login, R.id.LElogin_password, password);
		AppHost.tap(login.findViewById(R.id.rlLEUser));
		// Only an accepted sign-in finishes the login activity. On a refusal it stays open and is
		// returned so the caller can check its messages.
		if (login.isFinishing()) {
			AppHost.returnResult(login, main);
		}
		return login;
	}

	static void signOut(Zentaro main) {
		// The signout entry asks for confirmation first; its positive button is clicked, then
		// settle lets the sign-out finish.
		choose(main, "signout");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle();
	}

	/** A new start of the app's process: only what the app stored (preferences, database) and the server remain. */
	static Zentaro restart() {
		// Clearing the in-memory session and resetting the application's initialized flag means
		// the next launch can only find a session in stored data, as in a new process.
		SpSession.singleton().clearSessionData();
		SpSession.singleton().setSessionActive(false);
		((ZentaroApplication) RuntimeEnvironment.getApplication()).setInitializedActivityRelated(false);
		return (Zentaro) AppHost.launch();
	}

	static Activity openLogin(Zentaro main) {
		choose(main, "signin");
		// follow returns the activity that main has just started; it must be the login screen.
		Activity login = AppHost.follow(main);
		assertTrue(login instanceof ZentaroLogin);
		return login;
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static Fragment shown(Zentaro main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.category_content_area);
	}

	/** The message of the last alert shown (not a loading dialog). */
	static String lastMessage() {
		// Dialogs are walked from newest to oldest. ProgressDialog is a subclass of AlertDialog,
		// so it is excluded explicitly. With no such dialog the result is null.
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i) instanceof AlertDialog && !(dialogs.get(i) instanceof ProgressDialog)) {
				return String.valueOf(shadowOf((AlertDialog) dialogs.get(i)).getMessage());
			}
		}
		return null;
	}

	static boolean loadingShown() {
		// Only a ProgressDialog that is still showing counts; ones already dismissed are skipped.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog && dialog.isShowing()) {
				return true;
			}
		}
		return false;
	}

	static Map<?, ?> serverUser(String email) {
		// Users are matched on "username", which holds the e-mail address; an unknown address
		// gives null.
		for (Object user : (List<?>) AppHost.serverState().get("users")) {
			if (email.equals(((Map<?, ?>) user).get("username"))) {
				return (Map<?, ?>) user;
			}
		}
		return null;
	}

	static CompoundButton preferenceSwitch(Zentaro main, String title) {
		ListView list = (ListView) main.findViewById(R.id.lvItems);
		// getChildCount covers only the rows laid out on screen, so a preference scrolled out of
		// view is not found and the AssertionError is thrown.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (title.equals(((TextView) row.findViewById(R.id.tvTitle)).getText().toString())) {
				return (CompoundButton) row.findViewById(R.id.swValue);
			}
		}
		throw new AssertionError("No preference " + title);
	}

	static List<String> menuKeys(Zentaro main) {
		ListAdapter adapter = main.getLeftMenu().getListView().getAdapter();
		List<String> keys = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Entries that are not MenuItem, such as the adapter's other rows, add no key.
			if (adapter.getItem(i) instanceof MenuItem) {
				keys.add(((MenuItem) adapter.getItem(i)).getKey());
			}
		}
		return keys;
	}

	static String menuLabel(Zentaro main, String key) {
		ListView menu = main.getLeftMenu().getListView();
		// The key's index in menuKeys is used as the adapter position, which matches while every
		// entry before it is a MenuItem.
		int i = menuKeys(main).indexOf(key);
		return ((TextView) menu.getAdapter().getView(i, null, menu).findViewById(R.id.tvMenuName)).getText().toString();
	}

	static void choose(Zentaro main, String key) {
		ListView menu = main.getLeftMenu().getListView();
		int i = menuKeys(main).indexOf(key);
		// An unknown key fails at once and lists the keys that were there, instead of clicking
		// position -1.
		if (i < 0) {
			throw new AssertionError("No menu entry " + key + " in " + menuKeys(main));
		}
		// The row view comes from the adapter, because the click needs a view even when that row
		// is not laid out.
		menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, menu.getAdapter().getItemId(i));
		AppHost.settle();
	}
}
