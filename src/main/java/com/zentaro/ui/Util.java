/*
 * Static helpers that show modal alert dialogs and a text input dialog. The alert and info
 * variants all go through showDialog with a matching system icon. They fill in default titles and
 * button labels looked up by key from the ResourceHelper singleton.
 */
package com.zentaro.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.zentaro.main.ResourceHelper;
import com.zentaro.utils.ActionListener;

public class Util {
 
        public static void showAlert(Context ctx, String msg){

        	 // Passes no OK label and no listener, so the cancel button only closes the dialog.
        	 showAlert(ctx, ResourceHelper.singleton().optI18nString("AlertKey"), msg, ResourceHelper.singleton().optI18nString("cancelKey") ,null, null);
        }
        
        public static void showInfo(Context ctx, String msg){
        	// Uses an empty title, and passes the OK label in the cancel slot with no positive
        	// label.
        	Util.showDialog(ctx, "", msg, android.R.drawable.ic_dialog_info, ResourceHelper.singleton().optI18nString("OkBtnKey"), null, null);
        }
        
        public static void showInfo(Context ctx, String title, String msg, String okTxt, ActionListener listener){
        	Util.showDialog(ctx, title, msg, android.R.drawable.ic_dialog_info, okTxt, null, listener);
        }
        
        public static void showAlert(Context ctx, String title, String msg, String cancelText, String okText, final ActionListener listener){

                showDialog(ctx, title, msg, android.R.drawable.ic_dialog_alert, cancelText, okText, listener);
        }
        
        /**
         * Does nothing when ctx is null. The dialog cannot be dismissed with the back key, so one
         * of its buttons has to close it.
         */
        public static void showDialog(Context ctx, String title, String msg, int iconDrawable, String cancelText, String okText, final ActionListener listener){

            if(ctx != null){
            	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx)
														.setIcon(iconDrawable)
														.setTitle(title)
														.setMessage(msg)
														.setCancelable(false);
            	// Callbacks are wired only when both a listener and an OK label are given: cancel
            	// calls actionCanceled and OK calls actionPerformed. Otherwise both buttons get a
            	// null listener and only dismiss the dialog.
            	if(listener != null && okText != null){
	            	alertDialogBuilder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
	    			    @Override
	    				public void onClick(DialogInterface dialog, int which) {
	    				    listener.actionCanceled();
	    				}
	    			});
	            	
	    			alertDialogBuilder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
	    			    @Override
	    				public void onClick(DialogInterface dialog, int which) {
	    				    listener.actionPerformed();
	    				}
	    			});
            	}else{
            		alertDialogBuilder.setNegativeButton(cancelText, null);
        			alertDialogBuilder.setPositiveButton(okText, null);
            	}
    			 
    			alertDialogBuilder.show();
                               
                
            }//if
    }


	/**
	 * Get user input via alert dialog
	 */
	public static void showInput(final Context context, String title,
			String message, String hint, final InputListener listener) {
		// A new field is built on each call and is read only when OK is pressed. The listener must
		// be non-null, because both buttons call it.
		final EditText input = new EditText(context);
		input.setHint(hint);

		AlertDialog alertDialog = new AlertDialog.Builder(context)
				.setTitle(title).setMessage(message).setView(input)
				.setPositiveButton(ResourceHelper.singleton().optI18nString("OkBtnKey"),
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								String text = input.getText().toString();
								listener.inputSucess(text);
							}
						}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            listener.inputCancelled();
                        }
                    }).show();
	}

	/**
	 * Callback for showInput. inputSucess receives the typed text, which may be empty, and
	 * inputCancelled is called only by the Cancel button.
	 */
	public interface InputListener {
		public void inputSucess(String text);

		public void inputCancelled();
	}
        
}//Util
