/*
 * Login screen that takes a computer name or IP address, a user name and a password for an SMB
 * share and checks them with a jcifs logon. FillData announces the mounted external storage in the
 * background and then fills the fields from the default shared preferences. Submit requires a
 * password and runs Connect, which saves the typed values, resolves the name, logs on and returns
 * "true" or an error text. On success onPostExecute makes sure the ZalleDex folder exists, opens
 * DirectoryLists with the address, credentials and iTunes music path, and closes this screen; on
 * failure the error is shown and Submit comes back.
 */
package com.zalledex.project;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.net.UnknownHostException;
import java.util.ArrayList;

import jcifs.UniAddress;
import jcifs.netbios.NbtAddress;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbSession;

public class ZalleDex extends Activity implements View.OnClickListener{
	
	
	private TextView		 err;
	EditText 				 ipaddr;
	EditText 				 username;
	EditText 				 password;
	Button 					 submit;
	SharedPreferences 		 prefs; 
	private String 			 ipaddress,directorylist,pass,user;
	SimpleCursorAdapter  	 adapter;
	ArrayList<String> 	 	 foundIP = new ArrayList<String>();
	ProgressDialog 			 progress;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
   	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_myi_tunes);
        
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        Animation slideLeft = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_left);
		Animation slideRight = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_right);
        
        progress = new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setIndeterminate(true);
        progress.setMessage("Connecting, please wait...");
        
        err											= (TextView) findViewById(R.id.err);

        username 									= (EditText) findViewById(R.id.username);
        username.setHint("Username");

        username.startAnimation(slideLeft);

        password 									= (EditText) findViewById(R.id.password);
        password.setHint("Password");

        password.startAnimation(slideRight);
        
        ipaddr 										= (EditText) findViewById(R.id.ipaddress);
        ipaddr.setHint("IP Address or Computer Name");

        ipaddr.startAnimation(slideLeft);
        
        // The saved login is filled into the fields only after the broadcast in FillData has been
        // sent.
        new FillData().execute("");


        submit = (Button) findViewById(R.id.submit);
        submit.setOnClickListener(this);
        
		//-------------------load tutorial--------------
    	Button tutBtn = (Button) findViewById(R.id.tutorialBtn);
		tutBtn.setOnClickListener(this);
		//----------------------------------------------
        
    	//-----------------------
        // Look up the AdView as a resource and load a request.
        
        AdView adView = (AdView) this.findViewById(R.id.adView);
        AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);
    	//-------------------------
    	
    }
    
	@Override
	public void onClick(View v) {
		switch (v.getId())
    	{ 
		case R.id.submit:
			// Submit is hidden so it cannot start a second Connect; each path that does not leave
			// the screen shows it again.
			submit.setVisibility(View.GONE);
			
      // An empty password stops here without any network call, since Connect is only run when one
      // is entered.
      if(password.getText().toString().length()<1){
    	  err.setText("User Account on PC needs password. This is just a Windows security setting.");
    	  err.setVisibility(View.VISIBLE);
    	  submit.setVisibility(View.VISIBLE);
      }else{
    	  err.setVisibility(View.GONE);
    		 	new Connect().execute("");
      }
        
    		break;
    	
    	//-------------------load tutorial---------------------------------------------------------------
		case R.id.tutorialBtn:
			Intent i = new Intent(ZalleDex.this, Tutorial.class);
			startActivity(i);
    	break;
    	//----------------------------------------------
    	}
    	
    }
	
	//--Saves the login data and logs on to the computer------------------------------------------------------------
	public class Connect extends  AsyncTask<String, Integer, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			progress.show();
		}

		@Override
		protected String doInBackground(String... params) {
			
			
			prefs                   = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			ipaddress                   = ipaddr.getText().toString();
			user                        = username.getText().toString();
        	pass                        = password.getText().toString();
        	// The share path is built from the user name; for user "media" it is
        	// "Users/media/Music/iTunes/iTunes Media/Music/", with the trailing slash that later
        	// URL joins rely on.
        	directorylist               = "Users/" + user + "/Music/iTunes/iTunes Media/Music/";
        	
			// The values are saved as typed, before name resolution, so the preferences keep a
			// computer name while the intent below receives the resolved address.
			prefs.edit().putString("ipaddr",ipaddress).commit();
			prefs.edit().putString("username",user).commit();
			prefs.edit().putString("password",pass).commit();
			String returnString;
			

	        
			NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(null,user,pass);
			
			try {
				// A NetBIOS name becomes an IP address here; if lookup fails the typed value is
				// kept and the logon below tries it as it is.
				ipaddress = NbtAddress.getByName(ipaddress).getHostAddress();
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
			}
		   
		    try{

		    	  // A logon that returns without an exception marks success with the string
		    	  // "true"; an SmbException gives its message, and an UnknownHostException gives
		    	  // its message prefixed with "with ".
		    	  SmbSession.logon(UniAddress.getByName(ipaddress), auth);
		    	  returnString = "true";
		    	  
		      }catch(SmbException e){
		    	  e.printStackTrace();
		    	  returnString = e.getMessage();
		      }catch(UnknownHostException e){
		    	  e.printStackTrace();
		    	  returnString = "with " + e.getMessage();
		      }
		     
		    
			// String.valueOf turns a null exception message into "null", so result is never null
			// and equals in onPostExecute cannot throw.
			return String.valueOf(returnString);
		}
  
		@Override
		protected void onProgressUpdate(Integer... progress) {
			
		}

		protected void onPostExecute(String result) {
			
			// success stays true when the folder already exists and is false only when mkdir fails
			// to create it.
			File folder = new File(Environment.getExternalStorageDirectory(), "/ZalleDex");
			
			boolean success = true; 
			if (!folder.exists()) {
			  success = folder.mkdir();
			}

            Intent i= new Intent(getApplicationContext(), DirectoryLists.class);
            i.putExtra("IPaddress",ipaddress);
            i.putExtra("username",user);
            i.putExtra("password",pass);
            i.putExtra("dir", directorylist);
            
            progress.dismiss();
            // Only a created or existing folder together with a "true" logon opens DirectoryLists;
            // this activity then finishes so Back does not return to the login form.
            if(success && result.equals("true")){
            	startActivity(i);
            	finish();
            }else{
            	submit.setVisibility(View.VISIBLE);
            	// A storage failure is reported ahead of the connection result, since the logon
            	// text is shown only when the folder is in place.
            	err.setText(success ? "Connection Error..."+result : "Storage Error...could not create " + folder.getPath());
            	err.setVisibility(View.VISIBLE);
            }
		
		}
	}
    
	//--Announces the mounted storage and fills in the saved login data---------------------------------------------------------------------
	public class FillData extends  AsyncTask<String, Integer, String> {
	
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }
	 
	    @Override
	   protected String doInBackground(String... params) {
	    	
	    	try{
	    		// Sends ACTION_MEDIA_MOUNTED for the external storage root; any exception is
	    		// printed and ignored so the fields are still filled afterwards.
	    		ZalleDex.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
	    			}catch (Exception e) {
	    			e.printStackTrace();
	    		}
	        return null;
	    	}


		protected void onProgressUpdate(Integer... progress) {

	    	}
	  


		protected void onPostExecute(String result) {
					    	        
			// Runs on the UI thread after the broadcast and fills each field with its saved value,
			// or with an empty string when nothing was saved.
			ipaddr.setText(prefs.getString("ipaddr", ""));
			username.setText(prefs.getString("username", ""));
			password.setText(prefs.getString("password", ""));

	    }
	}
	
    
}
