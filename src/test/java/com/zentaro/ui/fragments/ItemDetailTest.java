/*
 * Exercises the detail screens of service providers and opportunities: the action circles,
 * favourites, coupons validated by a QR scan, the booking form, the start of a PayPal payment and
 * the planner's lists. Setup grants the call and camera permissions, starts the local test server
 * and launches main once; the helpers read screens from that main through its fragment manager and
 * window. Signing in goes straight through SpSession.loginEmail instead of the login screens.
 * Screens are reached by tapping category texts and list entries by name. Results are checked on
 * the views, on the items' status and on the server state from AppHost.serverState.
 */
package com.zentaro.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.zentaro.datamodel.Item;
import com.zentaro.datamodel.MenuItem;
import com.zentaro.main.AppHost;
import com.zentaro.main.R;
import com.zentaro.main.ScanActivity;
import com.zentaro.main.SpSession;
import com.zentaro.main.Zentaro;
import com.zentaro.main.ZentaroLogin;
import com.zentaro.main.ZentaroMapV2;
import com.zentaro.ui.widgets.WebViewFragment;
import com.zentaro.utils.POIList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Details of a service provider and an opportunity, booking and the planner. */
@RunWith(RobolectricTestRunner.class)
public class ItemDetailTest {
	/**
	 * Set in start before each test; every helper and test reads its screens from this activity.
	 */
	private Zentaro main;

	@Before
	public void start() {
		AppHost.startServer();
		// The permissions are granted before the launch, so calling and scanning can start
		// activities without a permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA);
		main = (Zentaro) AppHost.launch();
	}

	@After
	public void stop() {
		// Only the session's active flag is reset here; the server and its data are replaced at
		// the next start.
		SpSession.singleton().setSessionActive(false);
		AppHost.stopServer();
	}

	/** A service provider from a list, with its texts, gallery, highlighted actions and favourite. */
	@Test
	public void serviceProviderShowsItsDetailsActionsAndFavourite() {
		signIn();
		// With true the services tab is opened, where Casa Pepe is listed as a provider.
		ServiceProviderView sp = (ServiceProviderView) openFromList(true, "Casa Pepe", "Eat & Sleep", "Restaurants");
		View v = sp.getView();
		assertEquals("Casa Pepe", text(v, R.id.spview_title));
		assertEquals("Mountain cooking: grilled lamb, trout and local cheese.", text(v, R.id.sp_description));
		assertEquals("Carrer Major 1", text(v, R.id.tvAddress));
		// The gallery's pager must have at least one page of pictures.
		assertTrue(((ViewPager) v.findViewById(R.id.viewPager)).getAdapter().getCount() > 0);

		// The call circle asks for confirmation first; after the positive button the dial intent
		// carries the provider's number as a tel: URI.
		AppHost.tap(v.findViewById(R.id.action_cercle_2));
		positive();
		assertEquals("tel:+376800201", shadowOf(main).getNextStartedActivity().getDataString());
		AppHost.tap(v.findViewById(R.id.action_cercle_3));
		// The mail circle starts a chooser, so the mailto intent sits inside it under
		// EXTRA_INTENT; the subject is URL-encoded, a space becoming "+".
		Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:pepe@casapepe.example?subject=Casa+Pepe", mail.getDataString());
		AppHost.tap(v.findViewById(R.id.action_cercle_4));
		// The map circle opens ZentaroMapV2 with a POI list extra whose first point is the
		// provider.
		Intent map = shadowOf(main).getNextStartedActivity();
		assertEquals(ZentaroMapV2.class.getName(), map.getComponent().getClassName());
		assertEquals("Casa Pepe", POIList.getExtra(map).getPois().get(0).name);

		AppHost.tap(v.findViewById(R.id.spview_heart_button));
		// The heart sets the item's statusAddTo to 1, and favourites then lists it.
		assertEquals(1, sp.getItem().getStatusAddTo());

		AppHost.tap(v.findViewById(R.id.action_cercle_1));
		// The first circle shows a WebViewFragment in the content area.
		assertTrue(shown() instanceof WebViewFragment);
		menu("favourites");
		assertEquals("[Casa Pepe]", listNames());
	}


	/** An opportunity from a list; "I want it" gives a coupon, and its QR validation marks it consumed. */
	@Test
	public void dealIsConsumedAndValidatedByQr() {
		signIn();
		OpportunityView op = (OpportunityView) openFromList(false, "Two-for-one fondue", "Eat & Sleep", "Restaurants");
		View v = op.getView();
		assertEquals("Two-for-one fondue", text(v, R.id.spview_title));
		// The subtitle shows two prices, here "50 EUR" and "25 EUR", separated by a space.
		assertEquals("50 EUR 25 EUR", text(v, R.id.tvSubtitle));
		assertEquals("Casa Pepe", text(v, R.id.opview_text_sp));
		assertTrue(((ViewPager) v.findViewById(R.id.viewPager)).getAdapter().getCount() > 0);

		// The green button takes the deal after a confirmation; the coupon then shows a code
		// starting "Z1-1-".
		AppHost.tap(v.findViewById(R.id.op_green_button));
		positive();
		assertEquals(View.VISIBLE, v.findViewById(R.id.op_coupon).getVisibility());
		String code = text(v, R.id.op_coupon_text);
		assertTrue(code, code.startsWith("Z1-1-"));

		AppHost.tap(v.findViewById(R.id.ivCoupon));
		// Tapping the coupon image starts ScanActivity for a result, with the barcode CASAPEPE-1
		// in its "barcodes" list.
		ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(ScanActivity.class.getName(), scan.intent.getComponent().getClassName());
		assertEquals(Arrays.asList("CASAPEPE-1"), scan.intent.getStringArrayListExtra("barcodes"));
		// The scan's answer is fed back as RESULT_OK with the same barcode, which marks the coupon
		// consumed and shows the validated label.
		shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("barcode", "CASAPEPE-1"));
		AppHost.settle();
		assertEquals(View.VISIBLE, v.findViewById(R.id.op_consumed).getVisibility());
		assertEquals(code, text(v, R.id.tvConsumedCode));
		assertEquals("Validated, enjoy!", text(v, R.id.tvConsumedLabel));

		// The floating button opens a dialog of actions; chooseInDialog picks one by its "name".
		AppHost.tap(v.findViewById(R.id.fab));
		chooseInDialog("Favourite");
		assertEquals(1, op.getItem().getStatusAddTo());
		menu("favourites");
		assertEquals("[Two-for-one fondue]", listNames());
	}

	/** The booking form refuses a bad card and an empty field, reports the server's refusal and sends a good booking. */
	@Test
	public void bookingFormChecksTheCardAndSendsTheBooking() {
		signIn();
		RegistrationFormView form = filledBookingForm(openEvent());
		View f = form.getView();

		// With the last digit of the card number changed, the form refuses the send with its
		// card-check message.
		fill(f, R.id.CreditCardKey, "4111 1111 1111 1112");
		AppHost.tap(f.findViewById(R.id.ButtonSendRegistration));
		assertEquals("There is an error in Credit Card Check", alertMessage());

		fill(f, R.id.CreditCardKey, "4111 1111 1111 1111");
		// A first name of one space counts as empty. No toast shows that nothing was sent to the
		// server.
		fill(f, R.id.FirstName, " ");
		AppHost.tap(f.findViewById(R.id.ButtonSendRegistration));
		assertEquals("Please fill in: First name", alertMessage());
		assertNull(ShadowToast.getLatestToast());

		fill(f, R.id.FirstName, "Ana");
		fill(f, R.id.Email, "ana.example.com");
		AppHost.tap(f.findViewById(R.id.ButtonSendRegistration));
		// A malformed e-mail passes the form's checks, but the server refuses it with error 1041.
		// The refusal is shown as a toast and the form stays open.
		assertEquals("Error 1041 Description: Invalid e-mail", ShadowToast.getTextOfLatestToast());
		assertTrue(form.isAdded());

		fill(f, R.id.Email, "ana@example.com");
		AppHost.tap(f.findViewById(R.id.ButtonSendRegistration));
		// A booking the server accepts closes the form.
		assertEquals("Request Ok", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isAdded());
		// The server keeps the names, zip and city typed in the form.
		Map<?, ?> booking = lastBooking();
		assertEquals("[Ana, Puig, AD100, Vall Blanca]",
				Arrays.asList(booking.get("firstName"), booking.get("lastName"), booking.get("zip"), booking.get("city")).toString());
	}

	/** A booking whose answer comes after the screen was rotated is stored, and the app goes on. */
	@Test
	public void bookingAnsweredAfterARotation() {
		signIn();
		View f = filledBookingForm(openEvent()).getView();
		// Sent without letting the main looper run, so that the rotation comes before the answer.
		f.findViewById(R.id.ButtonSendRegistration).performClick();
		AppHost.rotate(main);
		// The server's latest booking carries the first name, so the request went through even
		// though the activity was recreated before the answer.
		assertEquals("Ana", lastBooking().get("firstName"));
	}

	/** Opens the opportunity's booking form and fills it in with a good card. */
	private RegistrationFormView filledBookingForm(OpportunityView op) {
		// The booking button adds the form as a fragment under the tag "dialog".
		AppHost.tap(op.getView().findViewById(R.id.op_booking_button));
		RegistrationFormView form = (RegistrationFormView) main.getSupportFragmentManager().findFragmentByTag("dialog");
		View f = form.getView();
		fill(f, R.id.FirstName, "Ana");
		fill(f, R.id.LastName, "Puig");
		fill(f, R.id.Email, "ana@example.com");
		fill(f, R.id.CcExpDate, "12/30");
		fill(f, R.id.Telephone, "+376600100");
		// The street address goes into the field with the id TomorrowMinTempText.
		fill(f, R.id.TomorrowMinTempText, "Carrer Nou 2");
		fill(f, R.id.Zip, "AD100");
		fill(f, R.id.City, "Vall Blanca");
		fill(f, R.id.CreditCardKey, "4111 1111 1111 1111");
		((CheckBox) f.findViewById(R.id.TermsConditions)).setChecked(true);
		return form;
	}

	private static Map<?, ?> lastBooking() {
		// Bookings are appended in the server state, so the last one is the newest; with none
		// stored, get throws.
		List<?> bookings = (List<?>) AppHost.serverState().get("bookings");
		return (Map<?, ?>) bookings.get(bookings.size() - 1);
	}

	/** A prepaid deal starts PayPal with its price and currency; a cancelled payment leaves it unpaid. */
	@Test
	public void prepaidDealStartsPayPalAndStaysUnpaidWhenCancelled() throws Exception {
		signIn();
		openFromList(true, "Casa Pepe", "Eat & Sleep", "Restaurants");
		// On the provider's detail, ivIWantIt opens the list of its offers.
		AppHost.tap(shown().getView().findViewById(R.id.ivIWantIt));
		OpportunityView op = (OpportunityView) clickInList("Lunch menu 12 EUR");
		// On a prepaid deal the green button starts PayPal's PaymentActivity for a result instead
		// of giving a coupon.
		AppHost.tap(op.getView().findViewById(R.id.op_green_button));
		ShadowActivity.IntentForResult pay = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(PaymentActivity.class.getName(), pay.intent.getComponent().getClassName());
		// toJSONObject exposes the payment's amount, currency code and short description.
		JSONObject payment = ((PayPalPayment) pay.intent.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT)).toJSONObject();
		assertEquals("12", payment.getString("amount"));
		assertEquals("EUR", payment.getString("currency_code"));
		assertEquals("Lunch menu 12 EUR", payment.getString("short_description"));

		// A cancelled result with no data leaves statusDeal at 2, the green button visible and no
		// coupon shown.
		shadowOf(main).receiveResult(pay.intent, Activity.RESULT_CANCELED, null);
		AppHost.settle();
		assertEquals(2, op.getOpportunity().getStatusDeal());
		assertEquals(View.VISIBLE, op.getView().findViewById(R.id.op_green_button).getVisibility());
		assertEquals(View.GONE, op.getView().findViewById(R.id.op_coupon).getVisibility());
	}

	/** The planner's upcoming and past plans, favourites, coupons and notifications come from the server. */
	@Test
	public void plannerShowsPlansFavouritesCouponsAndNotifications() throws Exception {
		signIn();
		// What the user did on another device: two favourite plans, one of them a deal used up, and a favourite place.
		for (String call : new String[] {"OpportunitySetStatusAddTo&opportunityID=2&statusAddTo=1", "OpportunitySetStatusAddTo&opportunityID=1&statusAddTo=1",
				"ConsumeDeal&opportunityID=1", "Validated&opportunityID=1", "ServiceProvidersSetStatusAddTo&serviceProviderID=2&statusAddTo=1"}) {
			// Each call is a GET on the test server, made as user 1; opening and closing the
			// stream is enough to send it, and its answer is not read.
			new URL("http://localhost:" + AppHost.PORT + "/services.php?userID=1&action=" + call).openStream().close();
		}
		menu("planner");
		View planner = shown().getView();
		// Upcoming plans list only the race; planner_past switches to the fondue, the deal already
		// used up.
		assertEquals("[Night ski race]", rows(planner));
		AppHost.tap(planner.findViewById(R.id.planner_past));
		assertEquals("[Two-for-one fondue]", rows(planner));
		// Tapping a planner row opens that opportunity's detail in the content area.
		AppHost.tap(rowsArea(planner).getChildAt(0));
		assertEquals("Two-for-one fondue", text(shown().getView(), R.id.spview_title));

		menu("favourites");
		// The favourites include the provider and both plans.
		assertEquals("[Hotel Nord, Two-for-one fondue, Night ski race]", listNames());
		menu("MyCoupons");
		assertEquals("[Two-for-one fondue]", listNames());
		menu("notifications");
		assertEquals("[Night ski race, Two-for-one fondue, Hotel Nord]", listNames());

		// Both plans dropped elsewhere: the planner's rows from the stored list give way to the empty answer.
		menu("planner");
		for (String id : new String[] {"1", "2"}) {
			new URL("http://localhost:" + AppHost.PORT + "/services.php?userID=1&action=OpportunitySetStatusAddTo&statusAddTo=0&opportunityID=" + id).openStream().close();
		}
		menu("planner");
		assertEquals("[]", rows(shown().getView()));
	}

	/** Without a session the heart and the booking ask for a sign-in and send nothing. */
	@Test
	public void signedOutFavouriteAndBookingAskForSignIn() {
		// No sign-in here, so the session is inactive when the heart and the booking button are
		// tapped.
		OpportunityView op = openEvent();
		AppHost.tap(op.getView().findViewById(R.id.spview_heart_button));
		positive();
		assertEquals(ZentaroLogin.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		AppHost.tap(op.getView().findViewById(R.id.op_booking_button));
		positive();
		assertEquals(ZentaroLogin.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The booking form fragment was never added, and the item's statusAddTo stays 0.
		assertNull(main.getSupportFragmentManager().findFragmentByTag("dialog"));
		assertEquals(0, op.getItem().getStatusAddTo());
	}

	private void signIn() {
		// loginEmail is called without the login screens; settle lets the server's answer arrive
		// before the session is checked.
		SpSession.singleton().loginEmail(main, "ana@example.com", "secret1", null);
		AppHost.settle();
		assertTrue(SpSession.singleton().isSessionActive());
	}

	private void positive() {
		// The newest alert dialog is the confirmation just shown; settle runs what its positive
		// button queued.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle();
	}

	private Fragment shown() {
		return main.getSupportFragmentManager().findFragmentById(R.id.category_content_area);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}


	private static void fill(View root, int id, String value) {
		((EditText) root.findViewById(id)).setText(value);
	}

	private static String alertMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message is read before the dialog is dismissed, so it does not stay open over the
		// next taps.
		String message = shadowOf(dialog).getMessage().toString();
		dialog.dismiss();
		return message;
	}

	private static void chooseInDialog(String name) {
		ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each entry of the action dialog's adapter is a map whose "name" is matched; an
			// unknown name throws.
			if (name.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("name"))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				AppHost.settle();
				return;
			}
		}
		throw new AssertionError("No action " + name);
	}

	private void menu(String key) {
		ListView menu = main.getLeftMenu().getListView();
		// Adapter positions are walked directly, so the position clicked is the one whose MenuItem
		// has the key; an unknown key throws.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			Object item = menu.getAdapter().getItem(i);
			if (item instanceof MenuItem && key.equals(((MenuItem) item).getKey())) {
				menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
				AppHost.settle();
				return;
			}
		}
		throw new AssertionError("No menu entry " + key);
	}

	private static ViewGroup rowsArea(View planner) {
		return (ViewGroup) planner.findViewById(R.id.planner_scrollable);
	}

	private static String rows(View planner) {
		ViewGroup area = rowsArea(planner);
		List<String> names = new ArrayList<>();
		// Each child of planner_scrollable is one plan row, read by its op_title text.
		for (int i = 0; i < area.getChildCount(); i++) {
			names.add(text(area.getChildAt(i), R.id.op_title));
		}
		return names.toString();
	}

	private String listNames() {
		ListView list = (ListView) shown().getView().findViewById(R.id.lvElements);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Only Item entries are named, so other rows of the list are skipped; the result reads
			// like "[Casa Pepe]".
			if (list.getAdapter().getItem(i) instanceof Item) {
				names.add(((Item) list.getAdapter().getItem(i)).getName());
			}
		}
		return names.toString();
	}
	/** Opens the categories on the path (from the main screen when given) and taps the list entry with the name. */
	private Fragment openFromList(boolean services, String name, String... path) {
		// Categories are tapped by their text, in the order given on the path.
		View root = main.getWindow().getDecorView();
		for (String category : path) {
			AppHost.tap(AppHost.textView(root, category));
		}
		if (services) {
			AppHost.tap(root.findViewById(R.id.tvTabServices));
		}
		return clickInList(name);
	}

	/** An event of Hotel Nord, from the list of its offers. */
	private OpportunityView openEvent() {
		// The Hotels list shows Hotel Nord without the services tab; its offers include the ski
		// race.
		openFromList(false, "Hotel Nord", "Eat & Sleep", "Hotels");
		AppHost.tap(shown().getView().findViewById(R.id.ivIWantIt));
		return (OpportunityView) clickInList("Night ski race");
	}

	private Fragment clickInList(String name) {
		// The entry is matched by its Item name, clicked, and after settle the content area's
		// fragment is returned; no match throws.
		ListView list = (ListView) main.getWindow().getDecorView().findViewById(R.id.lvElements);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Item && name.equals(((Item) item).getName())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				AppHost.settle();
				return shown();
			}
		}
		throw new AssertionError("No " + name + " in the list");
	}
}
