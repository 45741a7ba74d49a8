/*
 * Shows one opportunity's detail screen and drives its booking, deal, payment, QR validation and
 * favourite actions. Data arrives through loadDataImpl, which asks GenericEntityProvider for the
 * entity; loaded() merges it into the held Opportunity and calls updateView, which fills the text
 * and then lets updateButtonStatus pick which action block to show. Each server action (consume,
 * validate, toggle favourite) is sent through ServerRequestSolver to a ConnectionListener field,
 * and most success paths call loadData(true) so the buttons are redrawn from the fresh deal
 * status. The opportunityId field mirrors the item's id and is the only state kept across
 * recreation.
 */
package com.zentaro.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.zentaro.datamodel.Opportunity;
import com.zentaro.db.EntityListener;
import com.zentaro.db.EntityMap;
import com.zentaro.db.GenericEntityProvider;
import com.zentaro.db.NoSQLDatabase;
import com.zentaro.main.BaseActivitySupport;
import com.zentaro.main.ImmersiveActivity;
import com.zentaro.main.R;
import com.zentaro.main.ResourceHelper;
import com.zentaro.main.ScanActivity;
import com.zentaro.main.SpSession;
import com.zentaro.net.ConnectionListener;
import com.zentaro.net.ConnectionRequest;
import com.zentaro.net.ConnectionResponse;
import com.zentaro.net.ServerRequestSolver;
import com.zentaro.net.URLEngine;
import com.zentaro.ui.AttributedFieldUtils;
import com.zentaro.ui.BaseClickListener;
import com.zentaro.ui.ImageLoader;
import com.zentaro.ui.Util;
import com.zentaro.ui.widgets.WebViewFragment;
import com.zentaro.utils.ActionListener;
import com.zentaro.utils.POIList;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Hashtable;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;

public class OpportunityView extends ItemView implements EntityListener {
	
	public static final String TAG = "OpportunityView";

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult to
	 * route each returned result.
	 */
	public static final int ZooZ_Activity_ID = 20002;
	public static final int SCANQR_Activity_ID = 30003;
    public static final int PAYPAL_Activity_ID = 40004;


    /**
     * Key used both as the URL parameter name for server calls and as the saved-instance-state
     * key.
     */
    private static final String PROP_OPPORTUNITY_ID = "opportunityID";

	/**
	 * Kept in sync by setOpportunity and restored in onCreate; loadDataImpl fetches by this value
	 * rather than by the item's own id, so it must be set before loading.
	 */
	private int opportunityId;
	
	private ImageView thumbView;
	private TextView tvShared;
	private TextView tvPromotions;
	private TextView tvBookBtn;
	
	private TextView tvBookingTextPrice;
	private ImageView ivBooking;
	private FrameLayout bookingButton;

	private ImageView ivCoupon;
	
	private TextView tvCouponText;
	private TextView tvConfirmationCode;	
	private TextView tvConfirmationDetails;
	private View vCoupon;
	
	private TextView tvConsumedConfirmationCode;
	private TextView tvConsumedConfirmationTitle;
	private TextView tvConsumedConfirmationLabel;
	private View vConsumed;
	private ImageView ivConsumed;

	private TextView tvOwnerName;

	/**
	 * Builds a placeholder Opportunity that carries only the id; the rest of its fields are filled
	 * when loadData's fetch reaches loaded().
	 */
	public static OpportunityView newInstance(int opportunityId) {
		Opportunity item = new Opportunity();
		item.setId(opportunityId);
		OpportunityView p = new OpportunityView();
		p.setOpportunity(item);
		return p;
	}	

	/**
	 * Stores the result of cloneTrusted instead of the caller's object, so updates made by
	 * loaded() go to that returned object.
	 */
	public static OpportunityView newInstance(Opportunity opportunity) {

		OpportunityView detailsFragment = new OpportunityView(); 
		detailsFragment.setOpportunity((Opportunity) opportunity.cloneTrusted());
		detailsFragment.setLeftButtonType(2);
		return detailsFragment;
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The key includes the current time so that each opening adds a separate crash-report
        // entry; the value names the loaded object's id when there is one, otherwise the stored
        // id.
        ACRA.getErrorReporter().putCustomData("OppView: "+ System.currentTimeMillis(),
				getOpportunity() != null ? "obj: " + getOpportunity().getId() : "id: "+opportunityId);

		View rootView = super.createView(inflater, container, savedInstanceState, R.layout.opportunity_detail);
		
		thumbView = (ImageView) rootView.findViewById(R.id.opview_ownerimage);
		tvShared = (TextView) rootView.findViewById(R.id.opview_sharedby);
		rootView.findViewById(R.id.llSharedBy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goProviderAction();
			}
		});
		tvPromotions = (TextView)rootView.findViewById(R.id.tvPromotions);
		tvBookBtn	= (TextView)rootView.findViewById(R.id.op_booking_text);
		tvCouponText = (TextView) rootView.findViewById(R.id.op_coupon_text);
		tvConfirmationCode = (TextView) rootView.findViewById(R.id.op_coupon_confirmation_code);
		tvConfirmationDetails = (TextView) rootView.findViewById(R.id.op_coupon_details_text);
		vCoupon = rootView.findViewById(R.id.op_coupon);
		ivCoupon = (ImageView) rootView.findViewById(R.id.ivCoupon);
		
		tvConsumedConfirmationCode = (TextView) rootView.findViewById(R.id.tvConsumedCode);
		tvConsumedConfirmationTitle = (TextView) rootView.findViewById(R.id.tvConsumedTitle);
		tvConsumedConfirmationLabel = (TextView) rootView.findViewById(R.id.tvConsumedLabel);
		vConsumed = rootView.findViewById(R.id.op_consumed);
		ivConsumed = (ImageView) rootView.findViewById(R.id.ivConsumed);
		tvOwnerName = (TextView) rootView.findViewById(R.id.opview_text_sp);
		
		
		ivBooking = (ImageView)rootView.findViewById(R.id.ivBooking);
		
		bookingButton = (FrameLayout)rootView.findViewById(R.id.op_booking_button);
		bookingButton.setOnClickListener(bookingAction);
		
		tvBookingTextPrice = (TextView)rootView.findViewById(R.id.op_booking_text_price);
		
		setTextColor(ResourceHelper.singleton().getColorResource("offline_opportunity_text_color"));
		setBackground("offline_opportunity_bg_color_image");

		// Marked ready before loading, because updateView does nothing until isViewReady is true
		// and loaded() relies on it to fill these views.
		setViewReady(true);
		
		loadData(false);


		return rootView;
	}	

	/**
	 * Opens the registration form for signed-in users; anyone else gets the sign-in popup instead.
	 */
	public View.OnClickListener bookingAction = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if(SpSession.singleton().isSessionActive()){
				FragmentManager manager = getActivity().getSupportFragmentManager();
				RegistrationFormView popup = new RegistrationFormView();
				popup.setOpportunity(getOpportunity());
				popup.show(manager, "dialog");
			} else {
				buildSignInPopup();
			}
		}
	};
	
	/**
	 * Handles the reply to the favourite toggle sent by getFavoriteAction; any parse failure is
	 * routed to connectionFailed and skips updateLikeStatus.
	 */
	private ConnectionListener statusButtonsListener = new ConnectionListener() {
		@Override
		public void connectionFailed(ConnectionResponse response) {
            dismissProgressDialog();
			Log.e(TAG, "StatusButton Connection Failed response: "+ response);
		}
		@Override
		public void connectionSucceeded(ConnectionResponse response) {
            dismissProgressDialog();
			try {
				JSONObject serverResponse = new JSONObject(response.getTextData());
				int errorCode = serverResponse.getInt("errorCode");
				String description = serverResponse.getString("description");
				if(serverResponse.has("status")){
					// The server's status is offset by 4 before being stored, so for example a
					// status of 5 is stored as 1.
					getOpportunity().setStatusAddTo(serverResponse.getInt("status") - 4);
				}
			} catch (Exception e) {
				connectionFailed(response);
				return;
			}
			updateLikeStatus();
		}
	};

	/**
	 * An external link is checked before the session, so links open even when signed out. Without
	 * a link, a signed-in user of a prepaid deal pays first, other deals go through the
	 * confirmation prompt, and events open the registration form.
	 */
	public View.OnClickListener consumeDeal = new View.OnClickListener() {
		@Override
		public void onClick(View bookingButton) {
			Opportunity opportunity = getOpportunity();
			if(opportunity.getExternalLink() != null && opportunity.getExternalLink().length() > 0){
				if(opportunity.isImmersive()){
					Intent intent = new Intent(getActivity().getBaseContext(),ImmersiveActivity.class);
					intent.putExtra("widget_which","webview");
					intent.putExtra("widget_param",opportunity.getExternalLink());
					intent.putExtra("widget_downloadable",opportunity.isDownloadAction());
					intent.putExtra("widget_navigation_bar",opportunity.isNavigationBar());
					getActivity().startActivity(intent);						
				} else {
					BaseClickListener.changeFragment(
							WebViewFragment.newInstance(
									"webview",
									opportunity.getExternalLink(),
									null,
									"",
									opportunity.isDownloadAction(),
									opportunity.isNavigationBar()),
							getActivity(),
							null, true);
				}
			} else {
				if(SpSession.singleton().isSessionActive()){
					if("deal".equals(opportunity.getType())){

						// Payment is started only when all three hold: price not zero and a
						// currency that is not blank after trimming; a prepaid deal failing any of
						// them is consumed without payment.
						if ("prepaid".equals(opportunity.getPayment()) && opportunity.getPrice() != 0 && opportunity.getCurrency() != null && opportunity.getCurrency().trim().length() > 0)
							startPayment(bookingButton.getContext());
						else consumeDeal();

					} else if("event".equals(opportunity.getType())){
						FragmentManager manager = getActivity().getSupportFragmentManager();
						RegistrationFormView popup = new RegistrationFormView();
						popup.setOpportunity(opportunity);
						popup.show(manager, "dialog");
					}
				} else {
					buildSignInPopup();
				}				
			}
		}
	};

	/**
	 * Asks the user to confirm with the opportunity's prompt message; only the OK path shows the
	 * progress dialog and sends the consume request.
	 */
	private void consumeDeal() {
		//show the info message
		Util.showAlert(getActivity(), "", getOpportunity().getPrompt_message(), 
				ResourceHelper.singleton().optI18nString("cancelKey"), 
				ResourceHelper.singleton().optI18nString("titleOkKey"), new ActionListener() {
			@Override
			public void actionCanceled() {
			}
			@Override
			public void actionPerformed() {
				showLoadingProgressDialog(getActivity());
				consumeDealRegister();
			}
		} );	
	}
	
	/**
	 * Fills the ConsumeDeal URL template with this opportunity's id and queues the request; its
	 * reply goes to consumeDealListener. Also called after a confirmed payment.
	 */
	private void consumeDealRegister(){
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put(PROP_OPPORTUNITY_ID, ""+getOpportunity().getId());
		String connectionURL = URLEngine.parseURL(getResources().getString(R.string.ConsumeDeal), parameters);
		ConnectionRequest consumeDealConnection = new ConnectionRequest(1, connectionURL, consumeDealListener);
		ServerRequestSolver.singleton().request(consumeDealConnection,0);
	}

	private ConnectionListener consumeDealListener = new ConnectionListener() {
		@Override
		public void connectionFailed(ConnectionResponse response) {
            dismissLoadingProgressDialog();
            Log.e(TAG, "ConsumeDeal ConnectionFailed: " + response);
		}
		@Override
		public void connectionSucceeded(ConnectionResponse response) {
            dismissLoadingProgressDialog();
            try {
				vIWantIt.setVisibility(View.GONE);
				loadData(true);				
			} catch (Exception e) {
				connectionFailed(response);
			}
		}
	};	

	/**
	 * Treats an opportunity with more than one provider as a host, e.g. 3 providers give a list of
	 * 3 provider points, while 0 or 1 use the base point list.
	 */
	public static POIList populatePoints(Opportunity opportunity,   String poiType) {
		return populatePoints(opportunity,poiType, opportunity.getProvidersCount() > 1);
	}
    public static POIList populatePoints(Opportunity opportunity,   String poiType, boolean host) {

        POIList points;
        if(host){
            //this is a special opportunity building points for all SP
            int count = opportunity.getProvidersCount();
            points = new POIList(count);
            for(int i =0;i<count;i++){
                // The provider image is passed twice, filling both image slots of the point, and
                // every point is tagged "service_provider".
                points.addPOI(opportunity.getProviderRealName(i), 
                        "", 
                        opportunity.getProviderLatitude(i), 
                        opportunity.getProviderLongitude(i), 
                        opportunity.getProviderImage(i), 
                        opportunity.getProviderId(i), 
                        opportunity.getProviderImage(i),
                        "service_provider");
            }

        } else {
            points = ItemView.populatePoints(opportunity,poiType);
        }
        return points;
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == ZooZ_Activity_ID){
		}  else if(requestCode == SCANQR_Activity_ID) {
			switch (resultCode) {
			case Activity.RESULT_CANCELED:
				break;
			case Activity.RESULT_OK:
				// A successful scan with returned data triggers the server validation; a cancelled
				// scan does nothing.
				if(data != null){
					setValidated();
				}
				break;
			default:
				Log.i("OppView", "Succefuly paid. Your transaction id is: ");
			}
		} else if(requestCode == PAYPAL_Activity_ID){
			if (data != null) {
				PaymentConfirmation confirm = data.getParcelableExtra("com.paypal.android.sdk.paymentConfirmation");
				if (confirm != null) {
					try {
						// Registration is sent before logging, so a failure while formatting the
						// confirmation as JSON cannot stop the deal from being registered.
						consumeDealRegister();
						Log.i("paymentExample", confirm.toJSONObject().toString(4));
					} catch (JSONException e) {
						Log.e("paymentExample", "an extremely unlikely failure occurred: ", e);
					}
				}
			}
			if (resultCode == Activity.RESULT_CANCELED) {
				Log.i(TAG, "The user canceled.");
			} else if (resultCode == 2) {
				Log.i(TAG, "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
			}
		} else super.onActivityResult(requestCode, resultCode, data);

	}
	
	/**
	 * The camera permission is requested first; once granted, every provider's QR code is handed
	 * to ScanActivity as the "barcodes" list, and the scan result comes back to onActivityResult
	 * under SCANQR_Activity_ID.
	 */
	private void scanQR(){
		BaseActivitySupport.requestPermission(getActivity(), new String[]{Manifest.permission.CAMERA}, 1002, new ActionListener() {
			@Override
			public void actionPerformed() {
				Intent i = new Intent(getActivity().getBaseContext(),ScanActivity.class);
				ArrayList<String> qrList = new ArrayList<String>();
				for(int position = 0; position < getOpportunity().getProvidersCount();position++){
					qrList.add(getOpportunity().getProviderQrCode(position));
				}
				i.putExtra("barcodes", qrList);
				startActivityForResult(i, SCANQR_Activity_ID);
			}

			@Override
			public void actionCanceled() {
				String message = ResourceHelper.singleton().getI18nString("App_message_permission_camera");
				Util.showAlert(getActivity(), message);
			}
		});
	}
	
	/**
	 * Reports a successful QR scan to the server; the progress dialog shown here is dismissed by
	 * validateListener on both success and failure.
	 */
	private void setValidated(){
		showLoadingProgressDialog(getActivity());
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put(PROP_OPPORTUNITY_ID, ""+getOpportunity().getId());
		String connectionURL = URLEngine.parseURL(getResources().getString(R.string.Validated), parameters);
		ConnectionRequest consumeDealConnection = new ConnectionRequest(1, connectionURL, validateListener);
		ServerRequestSolver.singleton().request(consumeDealConnection,0);		
	}
	
	private ConnectionListener validateListener = new ConnectionListener() {
		@Override
		public void connectionFailed(ConnectionResponse response) {
            dismissLoadingProgressDialog();
            Log.e(TAG, " Validate ConnectionFailed: " + response);
		}
		
		@Override
		public void connectionSucceeded(ConnectionResponse response) {
            dismissLoadingProgressDialog();
            try {				
				loadData(true);				
			} catch (Exception e) {
				connectionFailed(response);
			}
		}
	};

	
	/**
	 * Only the coupon block is reset to hidden here, then the block to show is chosen from the
	 * type, external link and deal status.
	 */
	private void updateButtonStatus(){
		Opportunity opportunity = getOpportunity();
		vCoupon.setVisibility( View.GONE );	//hide buttons
		
		if("deal".equals(opportunity.getType())){
			if(opportunity.getExternalLink() != null && opportunity.getExternalLink().length() > 0){
				moveFabUp(R.dimen.fab_margin_bottom_with_button);
				//force web view
				vIWantIt.setVisibility(View.VISIBLE);
				tvAddToDo.setText( getOpportunity().getButton_message() );

				ImageLoader.BgViewTarget boundImageView = new ImageLoader.BgViewTarget(ivIWantIt);
				ImageLoader.loadImage(ResourceHelper.singleton().getResource("Iwantit_Button"), null, boundImageView, ivIWantIt.getContext());

				vIWantIt.setClickable( true );
				vIWantIt.setOnClickListener(consumeDeal);
			} else {
				switch (opportunity.getStatusDeal()) {
				case 0:
					moveFabUp(R.dimen.fab_margin_bottom_with_coupon);
					vCoupon.setVisibility( View.VISIBLE );
					tvCouponText.setText( opportunity.getConfirmation_code() );
				
					// Validation type 1 makes the coupon image start a QR scan; any other type
					// only shows the confirmation code text, with no click action attached here.
					if(getOpportunity().getValidationType() == 1){
						ImageLoader.loadResourceImage("offline_validation_button", ivCoupon);

						tvConfirmationCode.setText(getOpportunity().getConfirmation_message());
						ResourceHelper.singleton().updateTextTranslation(tvConfirmationDetails, "scanCodeLblKey");
						ivCoupon.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								scanQR();
							}
						} );
					} else {
						ImageLoader.loadResourceImage("Confirmation_Button", ivCoupon);
						
						ResourceHelper.singleton().updateTextTranslation(tvConfirmationCode, "confirmationCodeKey");
						tvConfirmationDetails.setText(getOpportunity().getConfirmation_message());
					}
					break;
				case 1:
					moveFabUp(R.dimen.fab_margin_bottom_with_coupon);
					vConsumed.setVisibility( View.VISIBLE );
					ResourceHelper.singleton().updateTextTranslation(tvConsumedConfirmationTitle, "consumedLblKey");

					tvConsumedConfirmationCode.setText( opportunity.getConfirmation_code() );
					ImageLoader.loadResourceImage("offline_consumed_button", ivConsumed);
					tvConsumedConfirmationLabel.setText(getOpportunity().getValidation_message());
					break;
				case 2:
					moveFabUp(R.dimen.fab_margin_bottom_with_button);
					vIWantIt.setVisibility( View.VISIBLE );
					tvAddToDo.setText( getOpportunity().getButton_message() );
                    ImageLoader.BgViewTarget boundImageView = new ImageLoader.BgViewTarget(ivIWantIt);
                    ImageLoader.loadImage(ResourceHelper.singleton().getResource("Iwantit_Button"), null, boundImageView, ivIWantIt.getContext());
					vIWantIt.setClickable( true );
					vIWantIt.setOnClickListener(consumeDeal);
					break;
				}
			}
		} else if("info".equals(opportunity.getType()) || "reservation".equals(opportunity.getType())){
		} else if("event".equals(opportunity.getType())){
			Log.e(TAG, "reservation. event -> old reservations (DEPRECATED)");
		} else { 
			Log.e(TAG, "Unknown opportunity type");
		}		
	}

	private void updateImages(){
		ImageLoader.loadImage(getOpportunity().getOwnerImage(), thumbView);
	}

	@Override
	public void updateView(){
		super.updateView();
		if(isViewReady()){
			ResourceHelper.singleton().updateTextTranslation(tvShared, "sharedByKey");			
			ResourceHelper.singleton().updateTextTranslation(tvBookBtn, "bookBtnKey");			

			Opportunity opportunity = getOpportunity();
			if(null != opportunity){
				tvOwnerName.setText(opportunity.getOwnerName());
				String details = opportunity.getDescription();
				
				// A missing description is shown as empty text rather than null.
				if(details == null) details = "";
				
				tvDescription.setText( details );
				// The "promotions" attributed field is turned into styled text, and Iconify then
				// replaces icon markers in that text.
				if(getItem().getAttributedFields() != null){
					java.util.ArrayList<java.util.Map<java.lang.String, java.lang.Object>> pois = (java.util.ArrayList<java.util.Map<java.lang.String, java.lang.Object>>)getItem().getAttributedFields().get("promotions");
					tvPromotions.setText(AttributedFieldUtils.buildSpannable(pois,getItem()), TextView.BufferType.SPANNABLE);
					com.joanzapata.iconify.Iconify.addIcons(tvPromotions);					
				}
				
				if("event".equals(opportunity.getType()) || "reservation".equals(opportunity.getType())){
					tvBookingTextPrice.setText(opportunity.getTextLabel());
					bookingButton.setVisibility(View.VISIBLE);
					ImageLoader.loadResourceImage("Booknow_Button", ivBooking);
				} else if("reservation".equals(opportunity.getType())){
					ImageLoader.loadResourceImage("Booknow_Button", ivBooking);
				}
				
				updateImages();
				//update action button
				updateButtonStatus();
			}
		}
	}
	
	@Override
	public View.OnClickListener getFavoriteAction() {
		// The new value flips the current one: 0 becomes 1 and 1 becomes 0. The server's reply is
		// handled by statusButtonsListener.
		return new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				if(SpSession.singleton().isSessionActive()){
					Hashtable<String, String> parameters = new Hashtable<String, String>();
					parameters.put(PROP_OPPORTUNITY_ID, ""+getItem().getId());
					int add = (getItem().getStatusAddTo() + 1) % 2;
					parameters.put("statusAddTo", ""+add);					
					String connectionURL = URLEngine.parseURL(getResources().getString(R.string.OpportunitySetStatusAddTo), parameters);
					ConnectionRequest consumeDealConnection = new ConnectionRequest(1, connectionURL, statusButtonsListener);
					ServerRequestSolver.singleton().request(consumeDealConnection,0);
				} else {
					buildSignInPopup();
				}
			}			
		};
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the id survives recreation; the opportunity itself is fetched again through
		// loadData.
		if(savedInstanceState != null){
			opportunityId = savedInstanceState.getInt(PROP_OPPORTUNITY_ID);
		}	
	}	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(PROP_OPPORTUNITY_ID, opportunityId);		
	}

	public Opportunity getOpportunity(){
		return ((Opportunity)getItem());
	}
	
	public void setOpportunity(Opportunity point){
		setItem( point);
		// A null opportunity resets the id to -1.
		if(point != null) opportunityId = point.getId();
		else opportunityId = -1;
	}
	
	public void startPayment(Context context) {
		startPaymentPayPal(context);
	}

	@Override
	protected void setTextColor(int color) {
		super.setTextColor(color);
		tvOwnerName.setTextColor(color);
		tvDescription.setTextColor(color);
		tvShared.setTextColor(color);
	}

	public void startPaymentPayPal(Context context){

		// Builds a payment in the opportunity's currency, titled with getTitle, using "sale" as
		// the payment intent; the outcome returns under PAYPAL_Activity_ID.
		BigDecimal price = new BigDecimal(getOpportunity().getPrice());
		String title     = getTitle();

		PayPalPayment p = new PayPalPayment(price, getOpportunity().getCurrency(), title ,
				"sale");

		Intent intent = new Intent(getActivity(), PaymentActivity.class);

		intent.putExtra("com.paypal.android.sdk.paypalConfiguration", BaseActivitySupport.paypalConfig);

		intent.putExtra("com.paypal.android.sdk.payment", p);

		startActivityForResult(intent, PAYPAL_Activity_ID);
	}

	/**
	 * Implements the EntityListener methods and delegates to the super class.
	 */
	@Override
	public void loaded(EntityMap entity) {
		// The first result builds a new Opportunity; later results update the existing one in
		// place, keeping the same object already held by this fragment.
		if(getOpportunity() == null){
			setOpportunity(Opportunity.parseOpportunity(entity,false));
		} else {
			getOpportunity().update(entity);
		}
		super.loaded(entity);
		updateView();
	}
	
	@Override
	public void loadedFail(String message){
		super.loadedFail(message);
	}
	
	@Override
	public void loadDataImpl(boolean fresh) {
		Opportunity opportunity = getOpportunity();
		if(opportunity == null || !opportunity.isVirtual()){
			Hashtable<String, String> parameters = new Hashtable<String, String>();
			parameters.put("opportunityID", ""+opportunityId);
			if (viewWidth > 0 && viewHeight > 0) {
				parameters.put("x", Integer.toString(viewWidth));
				parameters.put("y", Integer.toString(viewHeight));
				
			}
			String connectionURL = URLEngine.parseURL(getResources().getString(R.string.OpportunityGet), parameters);
			GenericEntityProvider.getEntity(getActivity(), NoSQLDatabase.DB_TYPE_OPPORTUNITY, ""+opportunityId, connectionURL, GenericEntityProvider.WS_EMBEDDED_OBJECT, this, fresh);
		} else dismissLoadingProgressDialog();
	}

	@Override
	public String getTitle() {
		// Falls back to the base title until an opportunity is held.
		return getOpportunity() != null ? getOpportunity().getName() : super.getTitle(); 
	}

	@Override
	protected String getPoiType() {
		return "opportunity";
	}

	@Override
	public POIList populatePoints() {
		Opportunity opportunity = getOpportunity();
		POIList list = opportunity != null ? populatePoints(opportunity, getPoiType()) : new POIList();
		return list;
	}

}
