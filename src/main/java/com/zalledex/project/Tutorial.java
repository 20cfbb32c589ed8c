/*
 * Walks the user through a numbered setup tutorial, one screen per step, and saves the connection
 * settings entered along the way. Each tap on the image, or on the done button while the text
 * field is shown, raises step and fades the image and text out. The end of the fade-out starts a
 * fade-in, whose start callback swaps in the text and image for the new step. Steps 4, 8 and 9
 * read text input, and step 9 writes the computer name, user name and password to default shared
 * preferences before opening ZalleDex. Several paths, including the step 3 dialog, open ZalleDex
 * and finish this activity early.
 */
package com.zalledex.project;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Tutorial extends Activity implements View.OnClickListener {

	/**
	 * Current tutorial step, starting at 1. animateIn reads it when each fade-in starts, so it
	 * must be raised before the fade-out begins.
	 */
	int step;
	TextView txt;
	Button doneBtn;
	ImageView img;
	EditText edit;
	RelativeLayout field;
	/**
	 * Input collected at steps 4, 8 and 9, held in memory until step 9 saves all three at once.
	 */
	String computerName, userName, passd;
	SharedPreferences prefs;
	/**
	 * Set only by the step 3 dialog's "set a password" button; step 5 continues the password
	 * walkthrough only when this is true.
	 */
	boolean helpPassword;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tutorial);

		step = 1;

		txt = (TextView) findViewById(R.id.title);
		img = (ImageView) findViewById(R.id.imageView1);
		edit = (EditText) findViewById(R.id.editText1);
		doneBtn = (Button) findViewById(R.id.done);
		field = (RelativeLayout) findViewById(R.id.textField);

		field.setVisibility(View.INVISIBLE);

		img.setOnClickListener(this);
		doneBtn.setOnClickListener(this);

		txt.setText("Step 1:\n"
				+ "Turn on your PC you are connecting to.\n\n"
				+ "Click icon to proceed to next step.");
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Marks the tutorial as shown as soon as it opens, whether or not the user finishes it.
		prefs.edit().putBoolean("tutorialRan", true).commit();
	}

	public void onClick (View v) {
		switch (v.getId()) {
		case R.id.imageView1:
			// Taps while a step fades out or in are ignored, so one step is never skipped.
			if (img.getAnimation() != null && !img.getAnimation().hasEnded())
				break;
			step++;

			// The image is blocked for only 100 ms, far shorter than the animation; the check above
			// stops taps during the fade.
			img.setClickable(false);
			img.startAnimation(animateOut());
			txt.startAnimation(animateOut());

			new Handler().postDelayed(new Runnable() {
				public void run() {
					img.setClickable(true);

				}
			}, 100);

			// The dialog appears at once, without waiting for the fade, and cannot be cancelled,
			// so the user must pick one of its two buttons.
			if (step == 3) {
				AlertDialog.Builder ack = new AlertDialog.Builder(this);
				ack.setTitle("Please Read");
				ack.setMessage("IMPORTANT:\n\n" +
						"The user account NEEDS to have a password. If one is not set, then you MUST create one.");
				ack.setNeutralButton("I have a password already set", 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(Tutorial.this, ZalleDex.class);
						startActivity(i);
						finish();
					}
				});
				ack.setPositiveButton("I need to set a password", 
								new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						helpPassword = true;
						// Moves straight on to step 4, the computer-name entry.
						step++;

						img.setClickable(false);
						img.startAnimation(animateOut());
						txt.startAnimation(animateOut());

						new Handler().postDelayed(new Runnable() {
							public void run() {
								img.setClickable(true);

							}
						}, 100);
					}
				});

				ack.setCancelable(false);
				ack.show();
			}
			break;
		case R.id.done:
			switch (step) {
			case 4:
				String text4 = edit.getText().toString();

				// Accepts any non-empty text, including text that is only spaces.
				if (text4 != null && text4.length() > 0 && !text4.equals("")) {
					computerName = text4;
					// Hides the field before leaving step 4. The 100 ms handler below makes the
					// image clickable again, so steps 5 to 7 advance by tapping it.
					field.setVisibility(View.INVISIBLE);
					step++;
					
					img.setClickable(false);
					img.startAnimation(animateOut());
					txt.startAnimation(animateOut());

					new Handler().postDelayed(new Runnable() {
						public void run() {
							img.setClickable(true);

						}
					}, 100);
				}
				
				break;
			case 8:
				String text8 = edit.getText().toString();
				
				if (text8 != null && text8.length() > 0 && !text8.equals("")) {
					userName = text8;
					step++;
					// No fade here. Step 9 reuses the same field, cleared and switched to masked
					// password input, and shows a check image to mark the user name as accepted.
					edit.setText("");
					edit.setHint("Enter in your password for the user " + text8 + " here...");
					edit.setInputType(InputType.TYPE_CLASS_TEXT |
							InputType.TYPE_TEXT_VARIATION_PASSWORD);
					img.setImageResource(R.drawable.greencheck);
				}
				break;
			case 9:
				String text9 = edit.getText().toString();
				
				if (text9 != null && text9.length() > 0 && !text9.equals("")) {
					passd = text9;
					
					// Stores the computer name under the "ipaddr" key, with each of the three
					// values in its own commit.
					prefs.edit().putString("ipaddr", computerName).commit();
					prefs.edit().putString("username", userName).commit();
					prefs.edit().putString("password", passd).commit();
					
					Intent i = new Intent(this, ZalleDex.class);
					startActivity(i);
					finish();
				}
				break;
			}
			break;
		}
	}

	private AnimationSet animateIn() {
		// Builds a 1000 ms fade from transparent to opaque.
		AnimationSet animationset = new AnimationSet(false);

		// In animation
		Animation show = new AlphaAnimation(0.0f, 1.0f);
		show.setDuration(1000L);
		animationset.addAnimation(show);

		animationset.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation arg0) {
				// Do Nothing

			}

			public void onAnimationRepeat(Animation arg0) {
				//Do Nothing

			}

			// Runs as the fade-in starts, so the new text and image replace the old ones while the
			// views are still transparent. For example, a tap at step 1 raises step to 2, and 1000
			// ms later this callback shows the logon screen.
			public void onAnimationStart(Animation arg0) {

				switch (step) {
				case 2:
					txt.setText("Step 2:\n"
							+ "Log on with the user account you want to use. "
							+ "The username and password you enter here are the "
							+ "credentials you will supply to app. This should "
							+ "be the user account that has the files you want to sync.");

					img.setImageResource(R.drawable.logon_screen);
					break;
				case 3:
					txt.setText("Step 3:\n"
							+ "Find your \"My Computer\" icon. Right click on it"
							+ " and then go into the Properties.");

					img.setImageResource(R.drawable.properties_img);
					break;
				case 4:
					txt.setText("Step 4:\n"
							+ "On the bottom of Properties window, find the "
							+ "Computer Name. This is what you can enter into this "
							+ "app to connect. The app is case sensitive so be aware "
							+ "of capital letters.");

					img.setImageResource(R.drawable.name_img);

					edit.setText("");
					edit.setHint("Enter in your \"Computer Name\" here...");
					
					field.setVisibility(View.VISIBLE);
					
					// Runs about 1000 ms after the tap, after the 100 ms re-enable has already
					// fired, so the image stays unclickable and only the done button advances.
					img.setClickable(false);
					break;
				case 5:
					// When this is false, reaching step 5 ends the tutorial.
					if (helpPassword) {
						txt.setText("Step 5:\n"
								+ "Now we will help set a password for your "
								+ "account. Go back to your desktop and click "
								+ "on the Start Menu Icon. Then open \"Control Panel\".");

						img.setImageResource(R.drawable.control_panel);
					} else {
						Intent i = new Intent(Tutorial.this, ZalleDex.class);
						startActivity(i);
						finish();
					}
					break;
				case 6:
					txt.setText("Step 6:\n"
							+ "On the window that opens, look for the \"User Accounts\" "
							+ "option in the right pane.");

					img.setImageResource(R.drawable.user_acct_select);
					break;
				case 7:
					txt.setText("Step 7:\n"
							+ "Under the \"User Accounts\" option click on \"Change Your"
							+ " Windows Password\".");

					img.setImageResource(R.drawable.user_passd_select);
					break;
				case 8:
					txt.setText("Step 8:\n"
							+ "In the new window that opens, look at the right pane "
							+ "for \"Create a password for your account\". Then "
							+ "create one. Then enter in your user name and password "
							+ "below for the app.");

					img.setImageResource(R.drawable.user_create_passd);

					edit.setText("");
					edit.setHint("Enter in your \"User Name\" here...");
					
					field.setVisibility(View.VISIBLE);
					
					img.setClickable(false);
					break;
				// Any step without its own case ends the tutorial and opens ZalleDex.
				default:
					// The fade-in runs on both views; only the first one opens ZalleDex.
					if (isFinishing())
						break;
					Intent i = new Intent(Tutorial.this, ZalleDex.class);
					startActivity(i);
					finish();
				}
			}

		});

		return animationset;
	}

	private AnimationSet animateOut() {
		// Builds a 1000 ms fade from opaque to transparent. Because both views' fade-outs start a
		// fade-in on both views, the fade-in can start more than once per step.
		AnimationSet animationset = new AnimationSet(false);

		// Out animation
		Animation show = new AlphaAnimation(1.0f, 0.0f);
		show.setDuration(1000L);
		animationset.addAnimation(show);

		animationset.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation arg0) {
				img.startAnimation(animateIn());
				txt.startAnimation(animateIn());

			}

			public void onAnimationRepeat(Animation arg0) { }

			public void onAnimationStart(Animation arg0) { }

		});

		return animationset;
	}
}
