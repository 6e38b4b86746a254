/*
 * A ListView that builds its rows once, at construction, from the CrossPromoClient JSON feed.
 * initialize reads the "featured" array and then the "all" array, skipping entries without a
 * package name and the host app's own package; apps not on the device go straight into m_appsList,
 * while installed ones are held back, tagged "_installed" and appended last. Featured apps are
 * shuffled and then sorted by "feature_index". The inner adapter fills a named row layout per
 * position and downloads each icon on a background task, and a row tap hands the app's JSON object
 * to the listener from setEventListener.
 */
package com.sysafen.api.crosspromo;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("LongLogTag")
public class CrossPromoWallList extends ListView
{
	/**
	 * Shared by the adapter and the click handler, in this order: uninstalled featured apps by
	 * priority, uninstalled "all" apps in feed order, then installed apps in feed order.
	 */
	List<JSONObject> m_appsList;
	Context m_context;
	CrossPromoWallListAdapter m_crossPromoWallListAdapter;
	CrossPromoWallListListener m_listener;
	
	public CrossPromoWallList(Context context)
	{
		super(context);
		
		m_context = context;
		initialize();
	}
	
	public CrossPromoWallList(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		m_context = context;
		initialize();
	}
	
	/**
	 * Taps made while no listener is set are dropped.
	 */
	public void setEventListener(CrossPromoWallListListener listener)
	{
		m_listener = listener;
	}
	
	void initialize()
	{
		try
		{
			PackageManager pm = m_context.getPackageManager();
			
			String thisAppPackageName = m_context.getPackageName();
			
			JSONObject jsonFeed = CrossPromoClient.getInstance().getJSONFeed();
			
			List<JSONObject> installedAppsList = new ArrayList<JSONObject>(); 
	
			Log.d("fgl.sdk.api.CrossPromoWallList", "enumerate apps");
			
			m_appsList = new ArrayList<JSONObject>();
	
			// A null feed throws here; the outer catch logs it and the list shows empty, since
			// m_appsList already exists.
			if (jsonFeed.has("featured") == true)
			{
				try
				{
					JSONArray feedApps = jsonFeed.getJSONArray("featured");
					for (int i = 0; i < feedApps.length(); ++i)
					{
						JSONObject app = feedApps.getJSONObject(i);
						
						if (app.has("packagename") == true)
						{
							String packageName = app.getString("packagename");
							// The case-insensitive match keeps the host app out of its own wall.
							if (packageName != null && packageName.equalsIgnoreCase(thisAppPackageName) == false)
							{
								int nPriority = 1;
								
								try
								{
									// A missing or non-integer "feature_index" leaves priority 1;
									// this value is only logged, the comparator reads the field
									// again.
									nPriority = app.getInt("feature_index");
								}
								catch (Exception e)
								{
								}
	
								PackageInfo info = null;
								
								try
								{
									// NameNotFoundException leaves info null, which is how "not
									// installed" is detected.
									info = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
								}
								catch (PackageManager.NameNotFoundException e)
								{
								}
	
								if (info != null)
								{
									// this app is already installed, put at the end as option to launch it
									Log.d("fgl.sdk.api.CrossPromoWallList", "initialize: " + packageName + " already installed");
	
									installedAppsList.add(app);
								}
								else
								{
									// this app is not installed, add it
									Log.d("fgl.sdk.api.CrossPromoWallList", "initialize: add " + packageName + " from featured apps, priority: " + nPriority);
									
									m_appsList.add(app);
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					// A bad entry stops the rest of this array, but entries added before it stay.
					Log.d("fgl.sdk.api.CrossPromoWallList", "initialize: exception parsing featured apps: " + e.toString());
					e.printStackTrace();
				}
				
				// shuffle and sort priority
				Collections.shuffle(m_appsList);
				Collections.sort(m_appsList, new AppEntryComparatorByPriority());
			}
			
			// Entries are not checked against the featured ones, so an app present in both arrays
			// appears twice.
			if (jsonFeed.has("all") == true)
			{
				try
				{
					JSONArray feedApps = jsonFeed.getJSONArray("all");
					for (int i = 0; i < feedApps.length(); ++i)
					{
						JSONObject app = feedApps.getJSONObject(i);
						
						if (app.has("packagename") == true)
						{
							String packageName = app.getString("packagename");
							if (packageName != null && packageName.equalsIgnoreCase(thisAppPackageName) == false)
							{
								PackageInfo info = null;
								
								try
								{
									info = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
								}
								catch (PackageManager.NameNotFoundException e)
								{
								}
		
								if (info != null)
								{
									// this app is already installed, put at the end as option to launch it
									Log.d("fgl.sdk.api.CrossPromoWallList", "initialize: " + packageName + " already installed, skip");
	
									installedAppsList.add(app);
								}
								else
								{
									Log.d("fgl.sdk.api.CrossPromoWallList", "initialize: add " + packageName + " from all apps");
	
									m_appsList.add(app);							
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					Log.d("fgl.sdk.api.CrossPromoWallList", "getAd: exception parsing featured apps: " + e.toString());
					e.printStackTrace();
				}
			}
	
			// "_installed" is put into the feed's own JSON objects and later drives the row's
			// "Open" label and the activity's launch path.
			for (JSONObject curApp : installedAppsList)
			{
				curApp.put("_installed", true);
				m_appsList.add(curApp);
			}
		}
		catch (Exception e)
		{
			Log.d("fgl.sdk.api.CrossPromoWallList", "exception in initialize: " + e.toString());
			e.printStackTrace();
		}

		// Adapter and click listener are set even after a parse failure, so an empty wall still
		// shows.
		m_crossPromoWallListAdapter = new CrossPromoWallListAdapter();
		setAdapter(m_crossPromoWallListAdapter);

		setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Positions outside the list are ignored.
				if (position >= 0 && position < m_appsList.size())
				{
					JSONObject app = m_appsList.get(position);

					if (m_listener != null)
						m_listener.onAppClicked(app);
				}
			}
		});
	}

	public class CrossPromoWallListAdapter extends BaseAdapter
	{		
		@Override
		public int getCount()
		{
			return m_appsList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@SuppressLint("ViewHolder")
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			RelativeLayout appEntryView;
			
			// A recycled row view is reused; the icon tag set below lets an older download see
			// that its row was rebound.
			if (convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				appEntryView = (RelativeLayout)inflater.inflate(m_context.getResources().getIdentifier("fgl_moregames_row", "layout",  m_context.getPackageName()), parent, false);
			}
			else
			{
				appEntryView = (RelativeLayout)convertView;
			}
			         
			TextView appNameView = (TextView)appEntryView.findViewById(m_context.getResources().getIdentifier("fgl_moreGamesWallAppName", "id", m_context.getPackageName()));
			ImageView appIconView = (ImageView)appEntryView.findViewById(m_context.getResources().getIdentifier("fgl_moreGamesWallAppIcon", "id", m_context.getPackageName()));
			TextView appButtonView = (TextView)appEntryView.findViewById(m_context.getResources().getIdentifier("fgl_moreGamesWallAppButton", "id", m_context.getPackageName()));
			
			if (position >= 0 && position < m_appsList.size())
			{
				JSONObject app = m_appsList.get(position);

				// Rows alternate background: odd positions white, even ones light grey.
				if (position % 2 == 1)
					appEntryView.setBackgroundColor(0xffffffff);
				else
					appEntryView.setBackgroundColor(0xffeeeeee);
				
				try
				{
					// A missing "icon" throws before the placeholder and tag are set, so a
					// recycled row keeps its previous icon and tag.
					String url = app.getString("icon");
					
					appIconView.setImageDrawable(new ColorDrawable(0xffaaaaaa));
					appIconView.setTag(position);
					
			        // From Honeycomb on, the thread-pool executor lets icons download in parallel
			        // instead of one after another.
			        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			        	new DownloadImageTask(appIconView, position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
			        else
			        	new DownloadImageTask(appIconView, position).execute(url);
				}
		        catch (Exception e)
		        {
		        }
				
				try
				{
					CharSequence label = app.getString("title");
					
					appNameView.setText(label);
				}
				catch (Exception e)
				{
				}
				
				// The "_installed" flag picks the button label, matching the launch or install
				// path in the activity.
				if (app.has("_installed") == true)
				{
					appButtonView.setText("Open");
				}
				else
				{
					appButtonView.setText("Install");
				}
			}
	         
	        return appEntryView;
		}
	     
	     class DownloadImageTask extends AsyncTask<String, Void, Bitmap>
	     {
	         ImageView bmImage;
	         int position;
	     
	         public DownloadImageTask(ImageView bmImage, int position)
	         {
	             this.bmImage = bmImage;
	             this.position = position;
	         }
	     
	         /**
	          * Returns null if the URL can't be read or decoded.
	          */
	         protected Bitmap doInBackground(String... urls)
	         {
	             String url = urls[0];
	             Bitmap icon = null;
	             try
	             {
	                 InputStream in = new URL(url).openStream();
	                 icon = BitmapFactory.decodeStream(in);
	                 in.close();
	             }
	             catch (Exception e)
	             {
	            	 Log.e("fgl.sdk.api.CrossPromoWallList", "exception in DownloadImageTask.doInBackground: " + e.getMessage());
	            	 e.printStackTrace();
		         }

	             return icon;
	         }
	     
	         protected void onPostExecute(final Bitmap result)
	         {
	        	 try
	        	 {
		        	 ((Activity)m_context).runOnUiThread(new Runnable()
		        	 {
						@Override
						public void run()
						{
							try
							{
								// only set the icon if the view was not recycled for another row
								if ((Integer)bmImage.getTag() == position)
									bmImage.setImageBitmap(result);
							}
							catch (Exception e)
							{
								Log.e("fgl.sdk.api.CrossPromoWallList", "exception in DownloadImageTask.onPostExecute: " + e.getMessage());
								e.printStackTrace();
							}
						}
		    		 });
	        	 }
	        	 catch (Exception e)
	        	 {
		        	 Log.e("fgl.sdk.api.CrossPromoWallList", "exception in DownloadImageTask.onPostExecute: " + e.getMessage());
		        	 e.printStackTrace();	        	 
	        	 }
	         }
	     }
	}
	
    class AppEntryComparatorByPriority implements Comparator<JSONObject>
    {
		@Override
		public int compare(JSONObject o1, JSONObject o2)
		{
			// A missing index defaults to 1, so such entries sort alongside priority-1 apps.
			int nPriority1 = 1;
			int nPriority2 = 1;
			
			try
			{
				nPriority1 = o1.getInt("feature_index");
			}
			catch (Exception e)
			{
			}

			try
			{
				nPriority2 = o2.getInt("feature_index");
			}
			catch (Exception e)
			{
			}

			// Ascending order puts lower "feature_index" values first; comparing avoids the
			// overflow a subtraction could hit.
			return nPriority1 < nPriority2 ? -1 : nPriority1 > nPriority2 ? 1 : 0;
		}
    }
}
