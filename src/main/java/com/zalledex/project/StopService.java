/*
 * Lets the user pause or resume the download service and open the queue editor. onCreate reads
 * whether MyService is running, sets the check icon and message to match, loads a banner ad and
 * grows the button into view. A tap on the button posts stopRunnable, which stops or starts the
 * service by its state at run time and then shrinks the button. When that shrink ends, the shared
 * syncing flag decides which icon and message appear before the button grows back. The edit button
 * stops the service first, then opens EditQueue.
 */
package com.zalledex.project;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class StopService extends Activity implements View.OnClickListener{

	TextView msg;
	ImageButton stopBtn;
	/**
	 * Tracks the state the button shows; the shrink animation's end handler reads it to pick the
	 * icon and text.
	 */
	boolean syncing = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stopservice);
		
		msg = (TextView) findViewById(R.id.message);
		stopBtn = (ImageButton) findViewById(R.id.stop);
		ImageButton editBtn = (ImageButton) findViewById(R.id.edit_list);
		
		// check the service status
		if(ServiceChecker.isMyServiceRunning(getApplicationContext())) {
			syncing = true;
			stopBtn.setImageResource(R.drawable.redcheck);
			msg.setText("Syncing currently in progress....\nClick check mark to stop");
		} else {
			syncing = false;
			stopBtn.setImageResource(R.drawable.greencheck);
			msg.setText("Syncing stopped. \nClick check mark to continue syncing");
		}
		
		AdView mAdView = (AdView) findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    mAdView.loadAd(adRequest);
			    
		editBtn.setOnClickListener(this);
		stopBtn.setOnClickListener(this);
		
		stopBtn.startAnimation(intentStartUp());
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.stop:
			
			if(ServiceChecker.isMyServiceRunning(getApplicationContext())) {
				syncing = true;
			} else {
				syncing = false;
			}
			
			msg.setText("Please wait while attempting to change current operation...");
			// A Handler created here posts to the main thread, so the runnable may touch the
			// views.
			Handler h = new Handler();
			
			if(syncing == true) {
				h.postDelayed(stopRunnable, 100);
			} else {
				h.postDelayed(stopRunnable, 100);
			}
			break;
				
		case R.id.edit_list:
			
			stopAll();
			
			Intent i = new Intent(StopService.this, EditQueue.class);
			startActivity(i); 
			break;
		}
	} // end onClick

	Runnable stopRunnable= new Runnable(){
	    @Override
	    public void run() {
	    	// The state is checked again when the runnable runs rather than taken from syncing, so
	    	// the toggle follows the service as it is at that moment.
	    	if(ServiceChecker.isMyServiceRunning(getApplicationContext())) {
	    		stopAll();
	    		// Set before the animation starts so its end handler shows the green, stopped
	    		// icon.
	    		syncing = false;
	    		stopBtn.startAnimation(ChangeCheckColorAnim());
	    	} else {
	    		start();
	    		syncing = true;
	    		stopBtn.startAnimation(ChangeCheckColorAnim());
	    	}
		} // end run
	};//end runnable
	
	
	private void start() {
		startService(new Intent(StopService.this, MyService.class));
	}
	
	private void stopAll() {
		stopService(new Intent(StopService.this, MyService.class));  	
	    NotificationManager mManager = (NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE);
	    // Stopping also removes every notification this app has posted.
	    mManager.cancelAll();
	}
	
	private AnimationSet intentStartUp() {
	    AnimationSet animationset = new AnimationSet(false);
	    // Grows from 10% to full size around the view's centre over 1.5 seconds.
	    Animation scale = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f); 
	    scale.setDuration(1500);
	    scale.setFillAfter(true);
	    
	    animationset.addAnimation(scale);
	   
	    return animationset;
	}
	
	private AnimationSet ChangeCheckColorAnim() {
        AnimationSet animationset = new AnimationSet(false);
        // Shrinks to 1% around the centre; setFillAfter keeps it that small until onAnimationEnd
        // swaps the icon and grows it again.
        Animation scale = new ScaleAnimation(1.0f, 0.01f, 1.0f, 0.01f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f); 
        scale.setDuration(1500);
        scale.setFillAfter(true);
        
        animationset.addAnimation(scale);
        animationset.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if(syncing == false) {
	    			stopBtn.setImageResource(R.drawable.greencheck);
	    			msg.setText("Syncing stopped. \nClick check mark to continue syncing");
	    			stopBtn.startAnimation(intentStartUp());
	    		} else {
	    			stopBtn.setImageResource(R.drawable.redcheck);
	    			msg.setText("Syncing currently in progress....\nClick check mark to stop");
	    			stopBtn.startAnimation(intentStartUp());
	    		}
			}
        });
        
        return animationset;
    }    
}
