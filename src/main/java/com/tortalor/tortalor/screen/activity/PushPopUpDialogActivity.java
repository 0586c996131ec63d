/*
 * Shows a push message's image as a dialog over the lock screen, turning the screen on and keeping
 * it on until the system screen-off timeout has passed. onCreate reads the push id and URLs from
 * the launching intent, builds and registers a local cancel receiver, then shows the dialog. The
 * receiver closes the activity when a cancel broadcast carries the same push id. A timer clears
 * the keep-screen-on flag after the timeout, and onPause clears it at once. onDestroy unregisters
 * the receiver and cancels the timer.
 */
package com.tortalor.tortalor.screen.activity;

import res.Strings;

import dialog.ImageDialogFragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tortalor.tortalor.activity.BaseActivity;

import java.util.Timer;
import java.util.TimerTask;

public class PushPopUpDialogActivity extends BaseActivity {
	private String imageUrl;
	private String actionUrl;	
	private BroadcastReceiver cancelReceiver;
	private int pushId;
	private Timer timer;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		// These flags let the window show above the keyguard, dismiss it and wake the screen.
		// FLAG_SECURE blocks screenshots and display on non-secure screens.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        
        // This order matters: readIntentData must fill pushId and the URLs before the receiver
        // compares ids and before showPopupDialog passes the URLs on.
        readIntentData();
        createCancelReceiver();
        registerCancelReceiver();
        showPopupDialog();
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterCancelReceiver();
		// The timer is created in showPopupDialog during onCreate. Cancelling it stops a pending
		// task from touching the window after the activity is gone.
		timer.cancel();
	}
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Once the popup is no longer in front, the screen times out normally. The flag is not
    	// added back in onResume.
    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);    	
    }

	@Override
    protected void onResume() {    	
        super.onResume();
        ScreenTracker.setCurrentScreen(this.getString(Strings.pushPopUpScreen));
    }
	
	private void readIntentData() {
		Bundle bundle = getIntent().getParcelableExtra("com.dalmedia.EXTRA_DATA_BUNDLE");
        // Without the bundle, pushId stays 0 and both URLs stay null. The dialog is still shown.
        if (bundle != null) {
        	pushId =bundle.getInt("com.dalmedia.EXTRA_ID");        	
            imageUrl = bundle.getString("com.dalmedia.EXTRA_IMAGE_URL");
            actionUrl = bundle.getString("com.dalmedia.EXTRA_ACTION_URL");            
        }
	}
	
    private void createCancelReceiver() {
        cancelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("com.dalmedia.ACTION_PUSH_CANCEL")) {
                    Bundle bundle = intent.getParcelableExtra("com.dalmedia.EXTRA_PUSH_DATA");
                    if (bundle != null) {                    	
                        // -1 marks a missing id, and only an id of 0 or more that matches closes
                        // this popup. For example, with pushId 7 a cancel carrying 7 finishes the
                        // activity, while 8 or a missing id is ignored.
                        int id = bundle.getInt("com.dalmedia.EXTRA_ID", -1);
                        if (id > -1) {
                        	if (id == pushId) {    
                            	finish();
                        	}
                        }
                    }
                }
            }
        };
    }

    private void registerCancelReceiver() {
        IntentFilter intentFilter = new IntentFilter("com.dalmedia.ACTION_PUSH_CANCEL");
        LocalBroadcastManager.getInstance(context).registerReceiver(cancelReceiver, intentFilter);
    }
    
    private void unregisterCancelReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cancelReceiver);
    }
    
    private void showPopupDialog() {
		final ImageDialogFragment imageDialogFragment  = new ImageDialogFragment();
		imageDialogFragment.setImageUrl(imageUrl);
		imageDialogFragment.setLinkUrl(actionUrl);
		
		// Tapping the confirm button dismisses the dialog and finishes the activity with it.
		imageDialogFragment.setNegativeButtonWithText(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imageDialogFragment.dismiss();				
				finish();
			}
		},"확인");
		
		imageDialogFragment.show(getSupportFragmentManager(), null);
		
		// The system screen-off timeout is in milliseconds, with 15000 used when it is unset. A
		// 30000 setting clears the keep-screen-on flag 30 seconds after the dialog is shown.
		final int timeout = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT, 15000);
		
		TimerTask task = new TimerTask() {
			public void run() {
				// The TimerTask runs on the Timer's background thread, so the window flag change
				// is posted to the UI thread.
				PushPopUpDialogActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						PushPopUpDialogActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				});
			}
		};

		timer = new Timer();
		timer.schedule(task, timeout);
	}
}
