/*
 * Browses a folder on an SMB share and queues files for syncing. onCreate first offers to delete,
 * keep or sync entries left in both queue databases. It then reads the host, folder and
 * credentials from the intent extras and schedules reloadList. reloadList lists the folder on a
 * worker thread and builds a fresh adapter on the UI thread. Tapping a folder goes into it and
 * Back goes up one level. Tapping a file queues it in DBQueue and starts MyService, unless the
 * multi-select buttons are showing, in which case a tap toggles the row's entry in checked.
 */
package com.zalledex.project;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jcifs.netbios.NbtAddress;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

/**
 * arrlist, bitmaps and checked are parallel lists indexed by list position. createbox appends to
 * all three together, and every reload clears all three, so their sizes always match.
 */
public class DirectoryLists extends Activity implements View.OnClickListener,
	AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, View.OnTouchListener{
	
	ListView listView;
	CustomAdapter adapter;
	public String TAG = "DirectoryLists";
	/**
	 * Folder path below the share root, appended to the smb URL. After any navigation it ends with
	 * "/".
	 */
	private String directorylist;
	private String user;
	private String pass;
	ArrayList<Map<String, String>> arrlist = new ArrayList<Map<String, String>>();
	ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
	/**
	 * Each entry is either null or its own index, and onClick reads a non-null entry as an index
	 * into arrlist.
	 */
	ArrayList<Integer> checked = new ArrayList<Integer>();
	TextView err;
	ProgressBar loader;
	LinearLayout layout;
	float animationX;
	float animationY;
	/**
	 * Height of the parent layout minus the list's height. onTouch adds it to the touch Y so the
	 * icon is placed in parent coordinates. It stays 0 until a file is first tapped.
	 */
	float topDeduction = 0;
	private ProgressDialog mProgressDialog;
	ImageView animatedIcon;
	/**
	 * Created during construction on the main thread, so the posted runnables run on the UI
	 * thread. It is used to start reloadList after 300 ms.
	 */
	Handler h = new Handler();
	private Button submitBtn;
	private Button selectBtn;
	private Button removeBtn;
	private TableLayout multiBtn;
	private Button syncAll;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.directorylist);
		
		AlertDialog.Builder ack = new AlertDialog.Builder(this);
		ack.setTitle("Last Sync Operation...");
		ack.setMessage("Found some previously requested sync data.\nWould you like to continue syncing this data?");
        ack.setNegativeButton("Delete old data", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				Handler h = new Handler();
				// The delete runs 200 ms later, on the main thread.
				h.postDelayed(new Runnable() {
					public void run(){
						DBQueue db = new DBQueue(getApplicationContext());
						db.open();
						db.deleteAll();
						db.close();
						
						DBFolderQueue dbfolder = new DBFolderQueue(getApplicationContext());
						dbfolder.open();
						dbfolder.deleteAll();
						dbfolder.close();
					}}, 200);
			}
		});
        ack.setNeutralButton("Keep data", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
        ack.setPositiveButton("Start Sync", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// The queued entries are left in place, and the StopService activity is opened.
				Intent i = new Intent(DirectoryLists.this, StopService.class);
				startActivity(i);
			}
		});
		
        DBQueue db = new DBQueue(getApplicationContext());
		db.open();
		Cursor c1 = db.getAllTitles();
		DBFolderQueue dbfolder = new DBFolderQueue(getApplicationContext());
		dbfolder.open();
		Cursor c2 = dbfolder.getAllTitles();
		// The dialog appears only if either queue holds at least one row. Both cursors are closed
		// once they have been counted.
		if(c1.getCount() > 0 || c2.getCount() > 0){
			ack.show();
		}
		db.close();
		dbfolder.close();
		c1.close();
		c2.close();
		
		animatedIcon = (ImageView)findViewById(R.id.animatedIcon);
		loader = (ProgressBar)findViewById(R.id.loader);
		layout = (LinearLayout)findViewById(R.id.parentLayout);
		err = (TextView) findViewById(R.id.err);
		err.setVisibility(View.VISIBLE);
		err.setGravity(Gravity.CENTER_HORIZONTAL);
		
		mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMessage("Downloading...");
		
		multiBtn = (TableLayout)findViewById(R.id.multi);
		submitBtn = (Button)findViewById(R.id.submitMulti);
		submitBtn.setOnClickListener(this);
		selectBtn= (Button)findViewById(R.id.selectMulti);
		selectBtn.setOnClickListener(this);
		removeBtn = (Button)findViewById(R.id.removeMulti);
		removeBtn.setOnClickListener(this);
		syncAll = (Button)findViewById(R.id.sync_all);
		syncAll.setOnClickListener(this);
		
		Bundle extras = getIntent().getExtras();
		// Without extras, directorylist and the credentials stay null, no listing is scheduled and
		// err stays visible.
		if(extras!=null){
			directorylist = extras.getString("dir").trim();
			ipaddress = extras.getString("IPaddress").trim();
			user = extras.getString("username").trim();
			pass = extras.getString("password").trim();
			
			h.postDelayed(reloadList, 300);
		}
	}
	
	private String ipaddress;
	
	/**
	 * The icon key becomes "icon" only when the icon argument equals "icon", ignoring case; any
	 * other value is stored as "folder". isDirectory is kept as the text "true" or "false", and
	 * later checks compare that text.
	 */
	private void createbox(ArrayList<Map<String, String>> arrlist, String title,
			String icon, String isDirectory){
		Map<String, String> m = new HashMap<String, String>();
		m.put("title", title);
		
		if(!icon.equalsIgnoreCase("icon"))
			m.put("icon", "folder");
		else
			m.put("icon", "icon");
		
		m.put("isDirectory", isDirectory);
		// Null means no bitmap is cached and no row is selected yet. getView fills bitmaps lazily.
		bitmaps.add(null);
		checked.add(null);
		arrlist.add(m);
	}

	public void onClick(View v) {
		switch(v.getId()){
		// Each non-null checked entry is an index into arrlist. Every selected title is queued
		// under the current folder before the sync service starts, and then all selections are
		// cleared.
		case R.id.submitMulti:
			if(checked.size() > 0){
				DBQueue queue = new DBQueue(getApplicationContext());
				queue.open();
				ArrayList<String> s = new ArrayList<String>(); 
				for(int i = 0; i < checked.size(); i++){
					if(checked.get(i) != null){
						s.add(arrlist.get(checked.get(i)).get("title"));
						queue.insertTitle(directorylist, arrlist.get(checked.get(i)).get("title"));
					}
				}
				queue.close();
				Intent i = new Intent(this, MyService.class);
				startService(i);
			}
			for(int i = 0; i < checked.size(); i++){
				checked.set(i, null);
			}
			multiBtn.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
			break;
		case R.id.selectMulti:
			// Only files are selected; folders have no checkbox and are not queued.
			for(int i = 0; i < checked.size(); i++){
				if(arrlist.get(i).get("isDirectory").equals("false"))
					checked.set(i, i);
			}
			adapter.notifyDataSetChanged();
			break;
		case R.id.removeMulti:
			for(int i = 0; i < checked.size(); i++){
				checked.set(i, null);
			}
			multiBtn.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
			break;
		// The folder queue is emptied first. SyncAll then gets the host, the credentials and the
		// current folder.
		case R.id.sync_all:
			Toast.makeText(getApplicationContext(), "Syncing all...", Toast.LENGTH_SHORT).show();
			DBFolderQueue folderqueue = new DBFolderQueue(getApplicationContext());
			folderqueue.open();
			folderqueue.deleteAll();
			folderqueue.close();
			
			Intent intent = new Intent(getApplicationContext(), SyncAll.class);
			// After reloadList has run, this holds the address that NbtAddress resolved, not the
			// name passed in the extras.
			intent.putExtra("IPaddress", ipaddress);
			intent.putExtra("username", user);
			intent.putExtra("password", pass);
			intent.putExtra("dir", directorylist);
			startActivity(intent);
			break;
		default:break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Opening a folder appends its name plus "/" to directorylist. For example, "Music/" becomes
		// "Music/Rock/", and the directory is then reloaded.
		if(arrlist.get(position).get("isDirectory").contains("true")){
			directorylist = directorylist + (arrlist.get(position).get("title")) + "/";
			
			// All three parallel lists are emptied together before the reload, so getView and
			// onClick never read indexes from the previous folder.
			arrlist.clear();
			bitmaps.clear();
			checked.clear();
			adapter.notifyDataSetChanged();
			multiBtn.setVisibility(View.GONE);
			loader.setVisibility(View.VISIBLE);
			h.postDelayed(reloadList, 300);
		}
		else if(arrlist.get(position).get("isDirectory").contains("false")){
			// The visibility of multiBtn acts as the mode flag. While it is GONE, a single tap
			// queues the file at once and flies the icon.
			if(multiBtn.getVisibility() == View.GONE){
				DBQueue queue = new DBQueue(getApplicationContext());
				queue.open();
				queue.insertTitle(directorylist, arrlist.get(position).get("title"));
				queue.close();
				
				topDeduction = layout.getMeasuredHeight() - listView.getMeasuredHeight();
				
				animatedIcon.setVisibility(View.VISIBLE);
				animatedIcon.startAnimation(animateTheIcon(animatedIcon));
				startService(new Intent(this, MyService.class));
			}
			else{
				// In multi-select mode a tap toggles the entry between null and the row's own
				// position.
				if(checked.get(position) == null){
					checked.set(position, position);
					adapter.notifyDataSetChanged();
				}else{
					checked.set(position, null);
					adapter.notifyDataSetChanged();
				}
			}
		}	
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode==KeyEvent.KEYCODE_BACK){
				// Worked example: "Music/Rock/" becomes "Music/Rock" and then "Music/". At the top
				// level, "Music/" becomes "Music", lastIndexOf returns -1, and substring throws.
				// The catch then passes the key to super, which finishes the activity.
				try{
					directorylist = directorylist.substring(0, directorylist.length() - 1); 	//remove the end slash for correctly working
					directorylist = directorylist.substring(0, directorylist.lastIndexOf("/")) + "/"; //find the last slash and again add the end slash
					
					arrlist.clear();
					bitmaps.clear();
					checked.clear();
					if(adapter != null)
						adapter.notifyDataSetChanged();
					multiBtn.setVisibility(View.GONE);
					loader.setVisibility(View.VISIBLE);
					h.postDelayed(reloadList, 300);
					// Returning before super is called keeps the activity open while moving up a
					// level.
					return false;
				}catch(Exception e){
					e.printStackTrace();
				}
		}
		return super.onKeyDown(keyCode, event);
    }
	
	boolean anyChecked = false;
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(isChecked){
			// The tag is the row position that getView stored, so the entry is set to its own
			// index.
			checked.set((Integer)buttonView.getTag(), (Integer)buttonView.getTag());
		}
		else{
			checked.set((Integer)buttonView.getTag(), null);
		}
		// The flag is recomputed over every entry, so the buttons stay visible while at least one
		// row is checked.
		anyChecked = false;
		for(int i = 0; i < checked.size(); i++){
			if(checked.get(i) != null){
				anyChecked = true;
			}
		}
		if(anyChecked){
			multiBtn.setVisibility(View.VISIBLE);
		}
		else{
			multiBtn.setVisibility(View.GONE);
		}
	}
	
	//reloads the list of the current directory from the SMB share
	Runnable reloadList = new Runnable(){

		@Override
		public void run() {
			// A new list object is created, so the old adapter keeps the previous list until the
			// UI step builds a new adapter.
			arrlist = new ArrayList<Map<String, String>>();
			// The name lookup and the listing go over the network, so they run on a thread of their
			// own, and the list is then shown on the UI thread.
			final boolean connected = ConnectionChecker.checkConnection(getApplicationContext());
			new Thread(new Runnable(){ public void run(){
			// Reset on each run, so an error message from an earlier listing is not shown again.
			listError = null;
			if(connected){
				NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(
						null, user, pass);
				try {
					// Resolves a NetBIOS name to an IP string and overwrites ipaddress. Later
					// reloads and SyncAll use that result. If the lookup fails, the value is left
					// unchanged.
					ipaddress = NbtAddress.getByName(ipaddress).getHostAddress();
				} catch (UnknownHostException e1) {
					e1.printStackTrace();
				}
				String url = "smb://" + ipaddress + "/" + directorylist;
				try {
					SmbFile dir = new SmbFile(url, auth);
					SmbFile[] sm = null;
					// If the folder does not exist, no rows are added and the UI shows "No
					// files/directories found".
					if(dir.exists()){
						sm = dir.listFiles();
						
						//create the list based on the existence of files and folders
						for(SmbFile f: sm){
							Log.w(TAG, f.getName());
							if(f.isDirectory()){
								// jcifs returns directory names with a trailing "/", so the slash
								// is stripped before the name is later appended to directorylist.
								createbox(arrlist, f.getName().replace("/", ""), "folder", "true");
							}
							else{
								createbox(arrlist, f.getName(), "icon", "false");
							}
						}
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (SmbException e) {
					e.printStackTrace();
					listError = e.getMessage();
				}
			}
			// List and view changes must happen on the UI thread, so the result is handed back
			// here.
			runOnUiThread(new Runnable(){ public void run(){
			
			listView = (ListView)findViewById(R.id.listView1);
			listView.setOnTouchListener(DirectoryLists.this);
			    
	        //populating the list here
			if(!arrlist.isEmpty()){
				adapter = new CustomAdapter(arrlist, DirectoryLists.this);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(DirectoryLists.this);
				err.setVisibility(View.GONE);
			}
			else{
				// Only an SmbException sets listError. A failed host lookup, a malformed URL or a
				// missing folder all end with the "No files" text.
				err.setText(listError == null ? "No files/directories found" : "Connection Error..." + listError);
				err.setVisibility(View.VISIBLE);
			}
			loader.setVisibility(View.GONE);
			}});
			}}).start();
		}
	};
	
	// The listing's SmbException message, or null when the folder was listed
	private String listError;
	
	//moves the animated icon to the touched position of the list
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Any running flight is stopped, so the icon can be repositioned at the new touch point.
		animatedIcon.clearAnimation();
		
		animationX = event.getX();
		animationY = event.getY();
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) animatedIcon.getLayoutParams();
        params.leftMargin = (int)animationX;
        // Setting the margins puts the icon's top-left corner at the touch point. Returning false
        // lets the list still receive the tap as a click.
        params.topMargin = (int) (animationY + topDeduction);
        animatedIcon.setLayoutParams(params);
		return false;
	}
    
    private AnimationSet animateTheIcon(final ImageView im){
    	
    	AnimationSet animationset = new AnimationSet(false);
    	
    	// The icon moves from where it is by minus its left and top, which brings it to the
    	// parent's top-left corner over 8 seconds.
    	TranslateAnimation translate = new TranslateAnimation(
    			Animation.RELATIVE_TO_PARENT, 0, 
				Animation.ABSOLUTE, -animatedIcon.getLeft(), 
				Animation.RELATIVE_TO_PARENT, 0,
				Animation.ABSOLUTE, -animatedIcon.getTop());
		translate.setDuration(8000);

		animationset.addAnimation(translate);
		
		animationset.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// At the end the icon is hidden and its margins go back to 0, so the next onTouch
				// starts from a clean position.
				im.setVisibility(View.GONE);
		    	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) im.getLayoutParams();
		        params.leftMargin = 0;
		        params.topMargin = 0;
		        im.setLayoutParams(params);
			}
		});
		return animationset;
    }
    
	//custom adapter for populating the list
	public class CustomAdapter extends BaseAdapter{

		Context _c;
		
		CustomAdapter(ArrayList<Map<String, String>> data, Context c){
			_data = data;
			_c = c;
		}

		public int getCount() {
			return _data.size();
		}

		@Override
		public Object getItem(int position) {
			return _data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, because rows have no stable key of their own.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolderItem myitems;
			// A recycled row reuses the ViewHolderItem stored in its tag, so findViewById runs
			// only when a row is first inflated.
			if(v == null){
				LayoutInflater inflater = (LayoutInflater)_c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.directory_items, null);
				
				myitems = new ViewHolderItem();
				myitems.title = (TextView)v.findViewById(R.id.title);
				myitems.icon = (ImageView)v.findViewById(R.id.icon);
				myitems.checkbox = (CheckBox)v.findViewById(R.id.check);
							
				v.setTag(myitems);
			}
			else{
				myitems = (ViewHolderItem)v.getTag();
			}
			
			myitems.title.setText(_data.get(position).get("title"));
			myitems.title.setTag(_data.get(position).get("title"));
			
			myitems.icon.setTag(_data.get(position).get("icon"));
			
			// A null entry means no bitmap has been cached for this row yet. Folders decode the
			// folder drawable once and keep it in bitmaps.
			if(bitmaps.get(position) == null){
				if(_data.get(position).get("icon").equals("icon")){
					ListBitmaps lbf = new ListBitmaps();
					// File rows pass the bitmaps list and the row position to ListBitmaps.worker.
					// If the entry is still null after the call, setImageBitmap below receives
					// null.
					lbf.worker(_data.get(position).get("title"), _c, DirectoryLists.this, myitems.icon, bitmaps, position);
					adapter.notifyDataSetChanged();
				}
				else{
					// The folder drawable is decoded once per folder row and cached in bitmaps, so
					// later redraws skip the decode.
					Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.folder);
					bitmaps.set(position, b);
				}
			}
			myitems.icon.setImageBitmap(bitmaps.get(position));
			myitems.icon.invalidate();
			
			//set the checkbox id and the adapter
			myitems.checkbox.setTag(position);
			if(checked.get(position) == null){
				myitems.checkbox.setChecked(false);
			}else{
				myitems.checkbox.setChecked(true);
			}
			if(_data.get(position).get("isDirectory").equals("false")){
				myitems.checkbox.setVisibility(View.VISIBLE);
				myitems.checkbox.setOnCheckedChangeListener(DirectoryLists.this);
			}
			else{
				// Folder rows hide the checkbox, so only file rows can be marked for the
				// multi-select queue.
				myitems.checkbox.setVisibility(View.GONE);
			}
			return v;
		}
		
		private ArrayList<Map<String, String>> _data;
	}
	
	static class ViewHolderItem {
		TextView title;
		ImageView icon;
		CheckBox checkbox;
	}
}
