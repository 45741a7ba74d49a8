/*
 * Shows the monitoring layout and ties a BaseActivitySupport to its start and stop, so the
 * support's SpiceManager is started in onStart and told to stop in onStop. Unlike
 * ItemViewActivity, it runs the framework's callbacks first and the support's after them.
 */
package com.zentaro.main;

import android.app.Activity;
import android.os.Bundle;

import org.altbeacon.beacon.startup.RegionBootstrap;

public class MonitoringActivity extends Activity implements ZentaroActivity {
    protected static final String TAG = "MonitoringActivity";
    private static RegionBootstrap regionBootstrap = null;
    
    BaseActivitySupport activitySupport = new BaseActivitySupport();

	@Override
	public BaseActivitySupport getActivitySupport() {
		return activitySupport;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	activitySupport.onCreate(this, savedInstanceState);
        setContentView(R.layout.activity_monitoring);

    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	activitySupport.onStart(this);
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	activitySupport.onStop();
    }
}
