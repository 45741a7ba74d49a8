/*
 * Click handler that, after the base click handling, records an "Opportunity selected" tracking
 * event with the opportunity's id and name; the next screen it supplies is a new OpportunityView
 * fragment for that opportunity.
 */
package com.zentaro.ui;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import com.zentaro.datamodel.Opportunity;
import com.zentaro.ui.fragments.BaseFragment;
import com.zentaro.ui.fragments.OpportunityView;
import com.zentaro.utils.AppTracking;

import org.json.JSONObject;

/**
 * Open Opportunity Detail view
 ***/
public class OpportunityClickListener extends BaseClickListener {

    private Opportunity opportunity;

    public OpportunityClickListener(FragmentActivity activity, Opportunity opportunity) {
        super(activity);
        this.opportunity = opportunity;
    }

    @Override
    public BaseFragment getNextFragment(Context context) {
        return OpportunityView.newInstance(opportunity);
    }

    @Override
    public boolean isClickEnabled() {
        return true;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Any exception while building or sending the tracking data is logged, so tracking does
        // not interrupt the click.
        try {
            JSONObject data = new JSONObject();
            data.put("id", opportunity.getId());
            data.put("name", opportunity.getName());
            AppTracking.track("Opportunity selected", data, activity);
        } catch (Exception e) {
            Log.e("OpportunityClickLtnr", "Error tracking", e);
        }
    }
}
