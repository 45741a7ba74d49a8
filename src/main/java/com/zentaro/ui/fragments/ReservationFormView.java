/*
 * Fragment whose only behaviour is sendFeedback, which shows a fixed toast on the hosting
 * activity.
 */
package com.zentaro.ui.fragments;

import android.view.View;
import android.widget.Toast;

public class ReservationFormView extends BaseFragment {
	

	public void sendFeedback(View v) {
		Toast.makeText(getActivity(), " Enviare reserva", Toast.LENGTH_LONG).show();
	}
}
