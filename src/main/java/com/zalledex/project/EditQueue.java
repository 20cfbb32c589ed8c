/*
 * Shows the rows of the DBQueue download queue in a list with a thumbnail and a delete button
 * each, and opens the StopService activity when Done is pressed. DisplayResults reads the table
 * off the UI thread into arrlist while a progress dialog counts rows, then binds a new
 * CustomAdapter. bitmaps runs parallel to arrlist, index for index, and getView fills it lazily,
 * through ListBitmaps for rows typed "icon" or with the launcher icon otherwise. Deleting a row
 * removes it from the database and reruns DisplayResults, which rebuilds both lists from scratch.
 */
package com.zalledex.project;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EditQueue extends Activity implements View.OnClickListener {

	public String TAG = "EditQueue";
	ListView listView;
	/**
	 * arrlist and bitmaps must keep the same length and order, since getView reads bitmaps by the
	 * same position it reads arrlist.
	 */
	ArrayList<Map<String, String>> arrlist = new ArrayList<Map<String, String>>();
	ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
	
	/**
	 * Set in DisplayResults.onPostExecute; getView calls notifyDataSetChanged on it after starting
	 * a thumbnail load.
	 */
	CustomAdapter adapter;
	private ProgressDialog mProgressDialog;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.editqueue);
		
		Button doneBtn = (Button) findViewById(R.id.done);
		doneBtn.setOnClickListener(this);
		
		// The horizontal dialog runs from 0 to the row count and cannot be dismissed while the
		// queue is loading.
		mProgressDialog = new ProgressDialog(EditQueue.this);
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(100);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setMessage("Fetching data...");

		mProgressDialog.setCancelable(false);
		
		
		listView = (ListView)findViewById(R.id.listView1);
			
		new DisplayResults().execute("");

		//-----------------------
	    // Look up the AdView as a resource and load a request.
	    
	    AdView adView = (AdView) this.findViewById(R.id.adView);
	    AdRequest request = new AdRequest.Builder().build();
	    adView.loadAd(request);
		//-------------------------	
	}
	
	/**
	 * A null bitmap is added with each row so the two lists stay aligned; the icon value is
	 * reduced to "empty" or "icon", so any type other than "empty" leads getView to load a
	 * thumbnail.
	 */
	private void createbox(ArrayList<Map<String, String>> arrlist, String title, String icon, String id){
		
			Map<String, String> m = new HashMap<String, String>();
            m.put("title", title);
            m.put("icon", icon.equals("empty") ? "empty" : "icon");
            m.put("id", id);	
            
            bitmaps.add(null);
            arrlist.add(m);
    }
	
	@Override
	public void onClick(View v) {
		// Done opens the StopService activity and closes this screen.
		Intent i = new Intent(this, StopService.class);
		startActivity(i);
		
		finish();
	}
	
	//---------------------Custom Adapter-------------------
		public class CustomAdapter extends BaseAdapter {
			
		    Context _c;
		    private ArrayList<Map<String, String>> _data;
		    
		    /**
		     * The adapter keeps the list it is given, and DisplayResults replaces arrlist with a
		     * new object on each reload, so a reload needs a new adapter to show the new rows.
		     */
		    CustomAdapter(ArrayList<Map<String, String>> data, Context c){
		    	this._data = data;
		    	this._c = c;
		    	}

			@Override
			public int getCount() {
				return _data.size();
			}

			@Override
			public Object getItem(int position) {
				return _data.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent){
				
				ViewHolderItem deleteHolder = null;
				
				View newView = convertView;
				
				// A new row view is inflated only when there is none to recycle; its child views
				// are found once and kept in a ViewHolderItem set as the view's tag.
				if (newView == null) {
				 LayoutInflater inflater = (LayoutInflater) _c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				 // Here, you "include" the layout
				 newView = inflater.inflate(R.layout.editqueue_items, null);
				 // You then create a ViewHolder as usual

					 	deleteHolder = new ViewHolderItem();
	                 
	                    deleteHolder.title = (TextView) newView.findViewById(R.id.item);
	                    deleteHolder.icon = (ImageView)newView.findViewById(R.id.icon);
	                    deleteHolder.deleteImg = (ImageButton) newView.findViewById(R.id.delete_img);

	                    newView.setTag(deleteHolder);
				} else {
				    deleteHolder = (ViewHolderItem) newView.getTag();
				}
				
				deleteHolder.title.setText(_data.get(position).get("title"));
				
				deleteHolder.title.setTag(_data.get(position).get("title"));
				deleteHolder.icon.setTag(_data.get(position).get("icon"));
				
				// A null slot means the row has no image yet; "icon" rows hand the list and
				// position to ListBitmaps, other rows cache the launcher icon so the decode
				// happens once per position.
				if(bitmaps.get(position)==null){
				if(_data.get(position).get("icon").equals("icon")){
					
				ListBitmaps lbf = new ListBitmaps();
				lbf.worker(_data.get(position).get("title"), _c, EditQueue.this, deleteHolder.icon, bitmaps, position);
				adapter.notifyDataSetChanged();
				} else {
					bitmaps.set(position, BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
				}
				}

				deleteHolder.icon.setImageBitmap(bitmaps.get(position));
				deleteHolder.icon.invalidate();
				
				// The "Empty" placeholder row has no entry to delete, so its delete button is
				// hidden.
				if(_data.get(position).get("icon").equals("empty"))
					deleteHolder.deleteImg.setVisibility(View.INVISIBLE);
			    
				// Row views are recycled, so the position is stored on the button and read at
				// click time rather than taken from this call.
				deleteHolder.deleteImg.setTag(Integer.valueOf(position));
			    deleteHolder.deleteImg.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// The row's database id is looked up and, if the table still holds it,
						// that row is deleted before the list is reloaded.
						int thisPos = (Integer) v.getTag();
						String item_id = _data.get(thisPos).get("id");
						DBQueue db = new DBQueue(getApplicationContext());
						db.open();
						Cursor c1 = db.getTitle(Long.parseLong(item_id));
						if(c1.getCount()>0){
							long ldb = c1.getLong(c1.getColumnIndexOrThrow("_id"));
							db.deleteTitle(ldb);
						}
						
						c1.close();
						db.close();
						
						// Reloading rebuilds arrlist, bitmaps and the adapter, which renumbers
						// every position after the deleted row.
						new DisplayResults().execute("");
					
					}
				});
				
				return newView;
				
			}
		}
	    
	    //-----------------View Holder for List Items-----------------
		static class ViewHolderItem {
			TextView title;
			ImageView icon;
			ImageButton deleteImg;

		}
		
	    //--------------------------Loads the queue items from the database---------------------
		public class DisplayResults extends  AsyncTask<String, Integer, String> {
			
			/**
			 * Row count used as the dialog maximum by onProgressUpdate.
			 */
			int total;
			
		    protected void onPreExecute() {
		        super.onPreExecute();
		        
		        mProgressDialog.show();
		        
		    	// The shown list lets go of its adapter first, so that it reads none of the lists
		    	// that are refilled in the background.
		    	listView.setAdapter(null);
		    	arrlist = new ArrayList<Map<String, String>>();
		    	bitmaps = new ArrayList<Bitmap>();
		    }
		     
		    @Override
			 protected String doInBackground(String... params) {
				
				DBQueue db = new DBQueue(getApplicationContext());
				db.open();
				Cursor c1 = db.getAllTitles(); //-----------get db titles...
	            c1.moveToFirst();
	            
	            // moveToFirst already placed the cursor on row 0, so the first row is read before
	            // the loop and moveToNext continues from the second.
	            if(c1.getCount()>0){
			            total = c1.getCount();
	   	                

	   	            // Progress reports cursor positions, so for 10 rows the dialog goes from 0 to
	   	            // 9 of 10.
	   	            publishProgress(c1.getPosition());
	   	            
	   	            ListBitmaps lbm = new ListBitmaps();
			            String item_title = c1.getString(c1.getColumnIndexOrThrow("file")); //get db label
		            	long item_id = c1.getLong(c1.getColumnIndexOrThrow("_id")); //get db id
		            	String type = lbm.checker(item_title);
		            	
		            	createbox(arrlist, item_title , type , String.valueOf(item_id));
	                 
		                 
		            while (c1.moveToNext()){
			                  
			            	 publishProgress(c1.getPosition());

				            	String item_title1 = c1.getString(c1.getColumnIndexOrThrow("file")); //get db label
				            	long item_id1 = c1.getLong(c1.getColumnIndexOrThrow("_id")); //get db id
				            	String type1 = lbm.checker(item_title1);
				            	
				            	createbox(arrlist, item_title1 , type1 , String.valueOf(item_id1));
			                	
		            }
	            }else{
	            	// An empty queue shows a single placeholder row with id "0" and icon "empty",
	            	// which getView draws without a delete button.
	            	createbox(arrlist, "Empty" , "empty" , "0");
	            }
            	
            db.close();
            c1.close();
            	
            return null;
             
            }
		    
		    protected void onProgressUpdate(Integer... values) {
		        super.onProgressUpdate(values);
		        // The maximum is set on each update because total is only known once the
		        // background read has started.
		        mProgressDialog.setMax(total);
		        mProgressDialog.setProgress(values[0]);
		    	}		    
	
		    protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	        
	       if (!arrlist.isEmpty()){
	      	adapter = new CustomAdapter(arrlist,EditQueue.this);
	      	listView.setAdapter(adapter);
	        }else{
	        	Toast.makeText(getApplicationContext(), "No items found in queue",Toast.LENGTH_SHORT).show();
	        }
	            mProgressDialog.dismiss();
	        }
		}
		
	//-------------------------End AsyncTask----------------------------
	


}
