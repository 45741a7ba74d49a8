/*
 * Click listener that always allows clicks and returns one fragment, fixed at construction, as the
 * next screen. The tag, content id and optional extra click listener are passed on to
 * BaseClickListener.
 */
package com.zentaro.ui;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.zentaro.ui.fragments.BaseFragment;

public class SimpleClickListener extends BaseClickListener{
	
	private BaseFragment nextFragment;

	public SimpleClickListener(FragmentActivity activity, BaseFragment nextFragment, String tag,
			int contentId) {
		// Delegates with a null extra click listener.
		this(activity,nextFragment,tag,contentId,null);
	}
	
	public SimpleClickListener(FragmentActivity activity, BaseFragment nextFragment, String tag,
			int contentId, View.OnClickListener clickListener) {
		super(activity);
		this.nextFragment = nextFragment;
		setTag(tag);
		setContentId(contentId);
		setClickListener(clickListener);
		
	}

	/**
	 * Sets only the fragment and the tag; the content id and click listener stay as the base class
	 * has them.
	 */
	public SimpleClickListener(FragmentActivity activity, BaseFragment nextFragment, String tag) {
		super(activity);
		this.nextFragment = nextFragment;
		setTag(tag);
	}
	

	@Override
	public boolean isClickEnabled() {
		return true;
	}

	@Override
	public BaseFragment getNextFragment(Context context) {
		// Returns the same instance on every call and ignores the context.
		return nextFragment;
	}

}
