/*
 * Entry activity that records an inbound deep link on the application object, forwards the link to
 * IntroActivity and then closes itself.
 */
package com.tortalor.tortalor.screen.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import com.tortalor.tortalor.activity.IntroActivity;
import com.tortalor.tortalor.activity.BaseActivity;

public class WebStartActivity extends BaseActivity
{
	public static String DEEP_LINK_EXTRA_KEY = "URI_DEEP_LINK";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		
		Intent intent = getIntent();
		
		try {
			Uri data = this.getIntent().getData();
			if(data != null) {
				// The URI string goes into this activity's own intent, not into launchIntent
				// below. IntroActivity receives only the URI as data.
				intent.putExtra(DEEP_LINK_EXTRA_KEY, data.toString());
			}
		} catch (Exception e) { e.printStackTrace(); }

		
		Uri inboundUri = intent.getData();
		// Kept for the web view screen, which reads it when it returns from a payment app.
		application.launchUri = inboundUri;
		application.initialized = true;
		
		Intent launchIntent = new Intent(this, IntroActivity.class);
		launchIntent.setData(inboundUri);
		
		startActivity(launchIntent);
		
		// Finishing keeps this pass-through screen out of the back stack.
		finish();
	}
	

}
