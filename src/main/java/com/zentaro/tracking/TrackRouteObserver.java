/*
 * Callbacks a tracking source sends its observer about debug text, signal, route changes, speed,
 * altitude, start readiness and warnings.
 */
package com.zentaro.tracking;

public interface TrackRouteObserver
{
	public void onShowDebugInfo(String debugInfo);	
	public void onSignalChanged();
	public void onTrackRouteChange();	
	public void onTrackRouteNewAltitude(double newAltitude);
	public void onTrackRouteNewSpeed(double newSpeed);
	public void onTrackRouteReadyToStart();	
	public void onTrackRouteWarningCondition();
}
