/*
 * An activity that pages through the pages of an experience held by BackgroundScanService.
 * onCreate wires four indicator dots, a skip button and a ViewPager, then reads an experience id
 * from the launching intent. If the experience set is missing or lacks that id, it starts the
 * beacon system first and loads the experience only on success. loadExperience attaches a
 * SectionsPagerAdapter. Each PlaceholderFragment pulls its page content from that adapter by
 * index. Each page's button does what getPageActionFunction returns: open a language dialog, start
 * login, or return a type and id to the caller as the activity result and finish.
 */
package com.zentaro.widget;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentaro.beacon.BackgroundScanService;
import com.zentaro.datamodel.Category;
import com.zentaro.datamodel.Experience;
import com.zentaro.main.R;
import com.zentaro.main.ResourceHelper;
import com.zentaro.main.Zentaro;
import com.zentaro.main.ZentaroLogin;
import com.zentaro.ui.ImageLoader;
import com.zentaro.ui.Util;
import com.zentaro.ui.WidgetClickListener;
import com.zentaro.ui.fragments.BaseFragment;
import com.zentaro.utils.ActionListener;
import com.zentaro.utils.LanguageUtils;

public class TabbedSequence extends FragmentActivity implements BaseFragment.OnTopbarUpdateListener {
	public static final String TAG = "TabbedSequence";

	public static final String ACTION_GO_PROVIDER	= "goServiceProvider";
	public static final String ACTION_GO_OPPORTUNITY= "goOpportunity";
	public static final String ACTION_GO_WEB		= "goWeb";
	public static final String ACTION_GO_CATEGORY	= "goCategory";
	public static final String ACTION_SET_LANGUAGE	= "setLanguage";
	public static final String ACTION_SET_ACCCOUNT	= "setAccount";
	
	/**
	 * The adapter that provides a fragment for each page of the experience.
	 */
	private SectionsPagerAdapter		mSectionsPagerAdapter;
	/**
	 * The dot count is fixed at four, while the pager's page count comes from the experience.
	 */
	public static final int	PAGE_COUNT = 4;
	private ImageView[]			indicators;
	private ImageView			bgView;
	/**
	 * The selected page index, updated on every page change and used to highlight its dot.
	 */
	int		currentPage = 0;
	private Experience			experience;
	private Button				btSkip;
	private LinearLayout		llIndicators;
	
	/**
	 * Both dialog callbacks are empty, so this screen does not react to the chosen language.
	 */
	View.OnClickListener languageClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View arg0) {
			LanguageUtils.selectLanguageDialog(TabbedSequence.this, new ActionListener(){
				@Override
				public void actionPerformed() {
				}
				@Override
				public void actionCanceled() {
				}
			});
		}		
	};

	View.OnClickListener emptyClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View arg0) {
		}		
	};

	View.OnClickListener loginClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View arg0) {
			Intent loginIntent = new Intent(TabbedSequence.this, ZentaroLogin.class);
			// Login is started with request code 1.
			startActivityForResult(loginIntent, 1);
		}		
	};

	/**
	 * Exactly one dot is highlighted for idx 0 to 3. An idx of 4 or more matches no dot, so all
	 * four appear unselected.
	 */
	void updateIndicators(int idx){
		for(int j=0; j<indicators.length;j++){
			if(j==idx){
				indicators[j].setBackgroundResource(R.drawable.indicator_selected);
			}else{
				indicators[j].setBackgroundResource(R.drawable.indicator_unselected);
			}
		}
	}
	
	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	private ViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tabbed_sequence);

		indicators		= new ImageView[PAGE_COUNT];
		indicators[0]	= (ImageView) findViewById(R.id.intro_indicator_0);
		indicators[1]	= (ImageView) findViewById(R.id.intro_indicator_1);
		indicators[2]	= (ImageView) findViewById(R.id.intro_indicator_2);
		indicators[3]	= (ImageView) findViewById(R.id.intro_indicator_3);

		btSkip	= (Button) findViewById(R.id.intro_btn_skip);
		// The skip label is localized through the "skipKey" resource.
		ResourceHelper.singleton().updateTextTranslation(btSkip, "skipKey");
		// actionCanceled only closes the screen. actionPerformed reactivates the experience by its
		// key when one is loaded, then closes.
		View.OnClickListener ocl = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Util.showAlert(TabbedSequence.this, 
							   ResourceHelper.singleton().optI18nString("experienceQuestionTitleKey"),
							   ResourceHelper.singleton().optI18nString("experienceQuestionSubtitleKey"),
							   ResourceHelper.singleton().optI18nString("noThanksKey"),
							   ResourceHelper.singleton().optI18nString("yesILoveItKey"), new ActionListener() {
									@Override
									public void actionCanceled() {
										// Experience Deactivated
										TabbedSequence.this.finish();
									}
									@Override
									public void actionPerformed() {
										// Experience Re-activated.
										if(experience!=null){
											BackgroundScanService.reactivateBeaconExperience(experience.getKey());
										}else{
											Log.e("TabbedSequence", "Experience not initiated");
										}
										TabbedSequence.this.finish();
									}
								});
				
			}
		};
		btSkip.setOnClickListener(ocl);

		llIndicators = (LinearLayout) findViewById(R.id.indicators);
		
		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.container);
		// This runs before any adapter is attached, so it just starts the dots at page 0.
		mViewPager.setCurrentItem(currentPage);
		updateIndicators(currentPage);
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
				@Override
				public void onPageScrollStateChanged(int idx) {
				}
			
				@Override
				public void onPageScrolled(int idx, float arg1, int arg2) {
				}
			
				@Override
				public void onPageSelected(int idx) {
					currentPage = idx;
					updateIndicators(currentPage);
					
					// Skip button and indicators are hidden only on the fourth page
					boolean	visible		= (idx!=3);
					btSkip.setVisibility(visible?View.VISIBLE:View.GONE);
					llIndicators.setVisibility(visible?View.VISIBLE:View.GONE);
				}
			});

		// Get Experience Id.
		final Intent		intent		= getIntent();
		final Bundle		extras		= intent.getExtras();
		// The launching intent must carry extras holding Zentaro.INTENT_EXTRA_ID, since the extras
		// are used without a null check.
		final String experienceId = extras.getString(Zentaro.INTENT_EXTRA_ID);

		// Has to initialize beacon system?
		if((BackgroundScanService.experienceSet==null)||
		   (BackgroundScanService.experienceSet.getExperienceById(experienceId)==null)){
			Log.e(TAG, "Experience not found. Id: "+experienceId);
			BackgroundScanService.initBeaconSystem(this, new ActionListener(){
				@Override
				public void actionPerformed() {
					loadExperience(experienceId);
				}

				@Override
				public void actionCanceled() {
				}
			});
		}else{
			loadExperience(experienceId);
		}
	}

	public void loadExperience(String experienceId){
		// The lookup is repeated here because the set may have just been created by
		// initBeaconSystem.
		experience						= BackgroundScanService.experienceSet.getExperienceById(experienceId);
		// This relies on onCreate having assigned mViewPager already.
		mSectionsPagerAdapter	= new SectionsPagerAdapter(getSupportFragmentManager(), experience);		
		mViewPager.setAdapter(mSectionsPagerAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_tabbed_sequence, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// The settings item is consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Top bar updates from fragments are ignored in this activity.
	 */
	@Override
	public void onTopbarUpdate(String title, int currentMode, boolean showTopbar) {
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {
		/**
		 * The fragment argument representing the section number for a
		 * fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";
		private ImageView[]    indicator;

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
			// Page content comes from the host activity's adapter. The adapter always exists by
			// now, because these fragments are only created by its getItem.
			SectionsPagerAdapter mSectionsPagerAdapter = ((TabbedSequence) getActivity()).mSectionsPagerAdapter;
			View rootView   = inflater.inflate(R.layout.fragment_tabbed_sequence, container, false);
			// The page index is the one stored by SectionsPagerAdapter.getItem.
			int idx = getArguments().getInt(ARG_SECTION_NUMBER);
			
			ImageView		ivBg		= (ImageView) rootView.findViewById(R.id.bgImage);
			ImageLoader.loadImage(mSectionsPagerAdapter.getPageBgImage(idx), ivBg);

			TextView	tvTitle	= (TextView) rootView.findViewById(R.id.section_label);
			tvTitle.setText(mSectionsPagerAdapter.getPageTitle(idx));

			TextView	tvBody	= (TextView) rootView.findViewById(R.id.section_body);
			// Body and button text always use variant 0 of the page.
			tvBody.setText(mSectionsPagerAdapter.getPageBody(idx, 0));

			ImageView ivIcon = (ImageView) rootView.findViewById(R.id.section_icon);
			ImageLoader.loadImage(mSectionsPagerAdapter.getPageIcon(idx), ivIcon);

			TextView tvBtnText = (TextView) rootView.findViewById(R.id.section_action);
			tvBtnText.setText(mSectionsPagerAdapter.getPageButtonText(idx, 0));
			View.OnClickListener ocl = mSectionsPagerAdapter.getPageActionFunction(idx, 0);
			// INVISIBLE hides the button but keeps its space in the layout, unlike GONE.
			if(ocl!=null){
				tvBtnText.setOnClickListener(ocl);
			}else{
				tvBtnText.setVisibility(View.INVISIBLE);
			}
			return rootView;
		}
	}

	/**
	 * A pager adapter that returns a fragment corresponding to
	 * one of the pages of the experience.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		Experience	experience;
		
		public SectionsPagerAdapter(FragmentManager fm, Experience experience) {
			super(fm);
			this.experience = experience;
		}

		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			// Return a PlaceholderFragment carrying the page index.
			PlaceholderFragment	fragment	= new PlaceholderFragment();
			Bundle args = new Bundle();
			// Only the index is stored; the fragment looks up content through the adapter when its
			// view is built.
			args.putInt(PlaceholderFragment.ARG_SECTION_NUMBER, position);
			fragment.setArguments(args);
			
			return fragment;
		}

		@Override
		public int getCount() {
			// The page count comes from the experience, not from PAGE_COUNT.
			return experience.getPageCount();
		}

		@Override
		public CharSequence getPageTitle(int i) {
			CharSequence text = experience.getPage(i).getTitle(0);
			return text;
		}

		public CharSequence getPageBody(int i, int j) {
			CharSequence text = experience.getPage(i).getBody(j);
			return text;
		}

		public CharSequence getPageButtonText(int i, int j) {
			CharSequence text = experience.getPage(i).getButtonText(j);
			return text;
		}

		public String getPageIcon(int i) {
			String icon = experience.getPage(i).getIcon();
			return icon;
		}

		public String getPageBgImage(int i) {
			String icon = experience.getPage(i).getBgImage();
			return icon;
		}

		public CharSequence getPageAction(int i) {
			String text = experience.getPage(i).getAction();
			return text;
		}

		/**
		 * Builds the button listener for page i. The default listener returns extra action j as
		 * the result id. The switch below then keeps it, replaces it, or drops it to null by
		 * action.
		 */
		public View.OnClickListener getPageActionFunction(int i, int j) {
			View.OnClickListener ocl = null;

			String action = experience.getPage(i).getAction();
			String goId   = experience.getPage(i).getExtraAction(j);
			Category category = new Category();
			
			// Special case
			ocl = new View.OnClickListener(){
   	  			@Override
   	  			public void onClick(View v){
					// Prepare reply intent
   	  				Intent resultIntent = new Intent();
					// goOpportunity maps to "opportunity", goWeb to "webview" and goCategory to
					// "category". Anything else, including goServiceProvider, maps to
					// "service_provider".
					resultIntent.putExtra(Zentaro.INTENT_EXTRA_TYPE, ACTION_GO_OPPORTUNITY.equals(action) ? "opportunity"
							: ACTION_GO_WEB.equals(action) ? "webview" : ACTION_GO_CATEGORY.equals(action) ? "category" : "service_provider");
					resultIntent.putExtra(Zentaro.INTENT_EXTRA_ID, goId);
					// The caller receives RESULT_OK with the type and id once this activity
					// finishes.
					setResult(RESULT_OK, resultIntent);
					finish();
   	  			}
   	  		};
			
			new WidgetClickListener(TabbedSequence.this, category){
				@Override
				public void onClick(View v){
					String	widgetWhich = null;
					String	widgetFrom  = goId;
					Category category	= getCategory();
					
	  				if(ACTION_GO_PROVIDER.equals(action)){
	  					widgetWhich = "service_provider";
					}else if(ACTION_GO_OPPORTUNITY.equals(action)){
						widgetWhich = "opportunity";
	  				}else if(ACTION_GO_WEB.equals(action)){
	  					widgetWhich = "webview";
	  					widgetFrom	= goId;
					}else if(ACTION_GO_CATEGORY.equals(action)){
	  					widgetWhich = "category";
	  					category.setParentID("0");
						category.setId(widgetFrom);
	  				}
	  				category.setWidgetWhich(widgetWhich);
	  				category.setWidgetFrom(widgetFrom);
	  				setCategory(category);
	 				super.onClick(v);
				}
			};
	    	
			// A switch on a String throws NullPointerException when action is null. setLanguage
			// opens the language dialog and setAccount opens login. The four go actions keep the
			// result listener. Any other action yields null, which makes the fragment hide the
			// button.
			switch(action){
			case TabbedSequence.ACTION_SET_LANGUAGE:
				ocl = languageClickListener;
				break;
			case TabbedSequence.ACTION_SET_ACCCOUNT:
				ocl = loginClickListener;
				break;
			case TabbedSequence.ACTION_GO_WEB:
			case TabbedSequence.ACTION_GO_CATEGORY:
			case ACTION_GO_PROVIDER:
			case ACTION_GO_OPPORTUNITY:
				break;
			default:
				ocl = null;
				break;
			}
				
			return ocl;
		}
	}
}
