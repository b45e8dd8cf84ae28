/*
 * Handles cloud-message intents in a background IntentService. runIntentInService acquires a
 * process-wide partial wake lock and starts this service, and onHandleIntent releases that lock in
 * a finally block after dispatching RECEIVE intents to onMessage. onMessage scans running tasks
 * for the Corona activity. Unless that activity tops the most recent task, it bumps the icon
 * badge, vibrates, and either opens a ShowGCMMessage popup or calls showNotify. showNotify picks a
 * big-picture or big-text notification and builds the tap action from the message type and target.
 */
package com.norvilix.gcm;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.ansca.corona.CoronaActivity;
import com.norvilix.common.Log;
import com.norvilix.tomokidsUpinIpinPlaytime.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class GCMService extends IntentService {
	private String Tag = "GCMService";
	/**
	 * Set by each runIntentInService call and later used by onMessage for the badge update, so it
	 * holds whichever context started the service last.
	 */
	private static Context m_context = null;

    private static final int BIG_TEXT_STYLE = 1;
    private static final int BIG_PICTURE_STYLE = 2;

    /**
     * The three connected states all share the value 1, so a comparison against these constants
     * only separates disconnected (0) from connected.
     */
    private static final int NETWORK_DISCONNECTED = 0;
    private static final int NETWORK_CONNECTED_WIFI = 1;
    private static final int NETWORK_CONNECTED_3G = 1;
    private static final int NETWORK_CONNECTED_ETC = 1;
    
	public GCMService() {
		super("");
		Log.info("GCMCheck", "Starting GCMService:GCMService Default" );
	}
	
	public GCMService(String name) {
		super(name);
		Log.info("GCMCheck", "Starting GCMService:GCMService Not Default" );
	}

    private static final Object LOCK = GCMService.class;
       
    /**
     * Must run before the service handles the intent, because onHandleIntent releases sWakeLock
     * unconditionally and expects it to exist and be held.
     */
    static void runIntentInService(Context context, Intent intent) {
        m_context = context;
        Log.info("GCMCheck", "Starting runIntentInService");
        
        synchronized(LOCK) {
            if (sWakeLock == null) {
                /**
                 * Every application has its own process, so a static member is
                 * used to maintain a single instance of the wake lock for an
                 * application's process.
                 */
                PowerManager pm = (PowerManager) context
                        .getSystemService(Context.POWER_SERVICE);
                sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "my_wakelock");
            }
        }
        // Acquired outside the lock; every acquire here is paired with exactly one release in
        // onHandleIntent.
        sWakeLock.acquire();
        // Retargets the caller's intent at this service while keeping its action and extras.
        intent.setClassName(context, GCMService.class.getName());
        context.startService(intent);
        
    }	
	
	   /**
     * Static member, 1 instance for a whole process.
     */
    private static PowerManager.WakeLock sWakeLock = null;
	
	/**
	 * Runs on the IntentService worker thread, so the blocking image download in showNotify does
	 * not stall the main thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
	    
		Log.info("GCMCheck", "Starting GCMService:onHandleIntent" );
	    try {
	        String action = intent.getAction();
	        Log.info(Tag,"[onHandleIntent] action : "+action);

	        // Registration intents are accepted but do nothing; any other action also only
	        // releases the lock.
	        if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
	        }  else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
	           onMessage(intent);
	        }
	    } finally {
	        // Release the power lock, so phone can get back to sleep.
	        // The lock is reference counted by default, so multiple 
	        // messages are ok.

	        // If onMessage() needs to spawn a thread or do something else,
	        // it should use its own lock.
	        synchronized(LOCK) {
	            sWakeLock.release();
	        }
	    }
	}

    /**
     * Called when a cloud message has been received.
     */
    public void onMessage(Intent intent) {
		Log.info("GCMCheck", "Starting GCMService:OnMessage" );

		
	//Check Foreground or Background
		String nowAPP = "";
		// Stays -1 when no task's top activity is CoronaActivity or the lookup fails; otherwise it
		// holds that task's position in the list.
		int index = -1;
		
		try
		{
			ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			// getRunningTasks lists tasks most recent first, so position 0 is the task currently
			// in front.
			List<RunningTaskInfo> info = mActivityManager.getRunningTasks(100);
			RunningTaskInfo runningtaskinfo = info.get(0);
			
			for (int index1 = 0; index1 < info.size(); index1++)
			{
				runningtaskinfo = info.get(index1);
				String temp = runningtaskinfo.topActivity.getClassName().toString();
				if(temp.equals("com.ansca.corona.CoronaActivity"))
				{
					nowAPP = temp;
					index = index1;
					Log.info("GCMCheck", "Starting GCMService:Name : "+nowAPP);
					break;
				}
			}
		}
		catch(Exception e)
		{
			nowAPP = "";
			Log.info("GCMCheck", "Starting GCMService:getName Failed");
			e.printStackTrace();
		}
		


		// Position 0 means the Corona activity is on top of the front task, and in that case
		// nothing is shown. Both -1 (background) and any later position go on to alert the user.
		Log.info("GCMCheck", "AppName : "+nowAPP+" PackageName : "+getPackageName());
		//푸쉬 수신
		if(index != 0)
		{
			//setBadge
			IconBadgeUtils.updateIconBadgeCount(m_context,1);
			
			//진동
			Vibrator vibrator =  (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrates for 1000 milliseconds.
			vibrator.vibrate(1000);
			
			String type, msg, pictureURL, popup, packagename;
			// All five values come from string extras of the incoming message and can be null if
			// the sender left them out.
			type = intent.getStringExtra("type");
			msg = intent.getStringExtra("msg");
			pictureURL = intent.getStringExtra("pictureURL");
			popup = intent.getStringExtra("popup");
			packagename = intent.getStringExtra("target");

			if (popup.equalsIgnoreCase("Y"))
			{
				//Popup
				Log.info("GCMCheck", "Starting GCMService:NewIntent - "+index );				    
			    Log.info("GCMCheck","type : "+type);
			    Log.info("GCMCheck","msg : "+msg);
			    Log.info("GCMCheck","bigPictureURL : "+pictureURL);
			    Log.info("GCMCheck","packagename : "+packagename);
			    
			    intent.putExtra("alert", msg);
				Intent i = new Intent(this, ShowGCMMessage.class);
				
				// Copies every incoming extra, including the alert key just added, so
				// ShowGCMMessage receives the raw payload too.
				i.putExtras(intent);
				if (index == -1)
				{
					//Background
					i.putExtra("flag", false);
				}
				else
				{
					//Foreground
					i.putExtra("flag", true);
				}
				// NEW_TASK is required when an activity is started from a service context rather
				// than an activity.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);			
			}
			else
			{
				//Noti
				//http://http://를 http:// 로 교정작업!!!!

				if(pictureURL != null){
					pictureURL = pictureURL.replace("http://", "");
					if(!pictureURL.startsWith("https://"))
						pictureURL = "http://"+pictureURL;
				}

				Log.info("GCMCheck", "Starting GCMService:NewIntent - "+index );				    
			    Log.info("GCMCheck","type : "+type);
			    Log.info("GCMCheck","msg : "+msg);
			    Log.info("GCMCheck","bigPictureURL : "+pictureURL);
			    Log.info("GCMCheck","packagename : "+packagename);
				
				showNotify( type, msg, pictureURL, packagename);
			}
		}
		else
		{
			//for other side 
			Log.info("GCMCheck", "Starting GCMService:OtherSide" );

		}
	    Log.info("GCMCheck", "-----------------------------------------" );

	}

	//Noti
	public void showNotify( String type, String msg, String bigPictureURL, String url)
	{
   		// Defaults to the big-text style, which is used whenever no usable picture URL arrives or
   		// the download throws an IOException.
   		Bitmap remote_picture = null;
	    // The id is fixed, so each new notification replaces the previous one instead of stacking.
	    int mNotificationId = -65535;
	    int icon = R.drawable.notification_icons;
	    int Style = BIG_TEXT_STYLE;
	    
	    
	    //랩핑 Style검출
	 	if( bigPictureURL == null || bigPictureURL.equals("http://")){
		    Log.info("GCMCheck","bigText!!!!");
		    Style = BIG_TEXT_STYLE;
	    }else{				    	
		    try {
		    	// Blocks this worker thread while the image downloads; decodeStream returns null
		    	// if the bytes are not a decodable image.
		    	InputStream in = (InputStream) new URL(bigPictureURL).getContent(); 
				remote_picture = BitmapFactory.decodeStream(in); 	
				in.close();
				
				// Checked after a download that succeeded, so a disconnected state here still
				// falls back to big text.
				if(checkNetworkState(getBaseContext()) == NETWORK_DISCONNECTED){
				    Log.info("GCMCheck", "big picture>> network disconnected");
					Style = BIG_TEXT_STYLE;
			    }else{
				    Log.info("GCMCheck", "big picture >> network connected");
				    Style = BIG_PICTURE_STYLE;
			    }
							    							
			} catch (IOException e) {
			    Log.info("GCMCheck", "big picture>> picture url error!");
				e.printStackTrace();
			    Style = BIG_TEXT_STYLE;
			}  	
	    }
		
		//Noticeation Click Intent부분( 앱으로 넘기는 부분)
		
		PendingIntent contentIntent;
		
		// A MAIN type opens the Corona activity with a KILL_APP extra, and any other type routes
		// by the target string.
		if( type.equals("MAIN")){
			contentIntent = PendingIntent.getActivity(this, 0, new Intent()
			.setClassName(getPackageName(), CoronaActivity.class.getName())
			.putExtra("KILL_APP", true), 0);
		}else{
			Intent packageappIntent;
			String url_market;
			
			//url parsing부분 처리 패키지 및 URL
			Log.info("GCMCheck", "url ok!!!!");

			// A target containing "com.norvilix" is treated as a package name. It launches the app
			// if getPackageInfo finds it, and opens its market details page if not.
			if( url.contains("com.norvilix")){
				
				try{
				    Log.info("GCMCheck", "package app exist");
  
					// Used only as an installed check: it throws NameNotFoundException when no
					// package with this name is installed, sending control to the market fallback.
					getBaseContext().getPackageManager().getPackageInfo(url, PackageManager.GET_ACTIVITIES);
					packageappIntent = getBaseContext().getPackageManager()
							.getLaunchIntentForPackage(url);
					contentIntent = PendingIntent.getActivity(getBaseContext(), 0, packageappIntent, 0);
					
				}catch(NameNotFoundException e){
				    Log.info("GCMCheck", "package app exist x");
					
					url_market = "market://details?id="+url;
					packageappIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_market));
					contentIntent = PendingIntent.getActivity(getBaseContext(), 0, packageappIntent, 0);
				}
			}else{
			    Log.info("GCMCheck", "url link go!");
				
				//http://http://를 http:// 로 교정작업
				url = url.replace("http://", "");
				if(!url.startsWith("https://"))
					url = "http://"+url;
				
				packageappIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); 
				contentIntent = PendingIntent.getActivity(getBaseContext(), 0, packageappIntent, 0);
			}			
		}
		
		
		
        NotificationCompat.Builder builder ;
        // Both branches set the same title, text, ticker, tap intent and auto-cancel. They differ
        // only in the attached style: a bitmap with the message as summary, or the message as
        // expanded text.
        if(Style == BIG_PICTURE_STYLE){
            //////////비그 픽쳐 보여주기//////////
		    Log.info("GCMCheck", "Style : "+Style);
        	NotificationCompat.BigPictureStyle notiStyle_bigpicture = new NotificationCompat.BigPictureStyle();
			notiStyle_bigpicture.bigPicture(remote_picture);
			notiStyle_bigpicture.setBigContentTitle(getResources().getString(R.string.app_name));
			notiStyle_bigpicture.setSummaryText(msg);	
		   //////////////////////////////
			
            builder = new NotificationCompat.Builder(this)
            	.setSmallIcon(icon) 					//Small Icon
            	.setContentTitle(getResources().getString(R.string.app_name)) //NotiBar In Title
           	    .setContentText(msg)                	//NotiBar In Sub Text
            	.setContentIntent(contentIntent)    	//Msg Click Intent
            	.setTicker(getResources().getString(R.string.app_name))	         //NotiBar Up Text
            	.setAutoCancel(true)					//터치후 사라진다.
            	.setStyle(notiStyle_bigpicture);
            
        }else{
		    Log.info("GCMCheck", "Style : "+Style);
		    
		    
            NotificationCompat.BigTextStyle notiStyle_bigtext = new NotificationCompat.BigTextStyle();
			notiStyle_bigtext.bigText(msg);
			notiStyle_bigtext.setBigContentTitle(getResources().getString(R.string.app_name));		    
            builder = new NotificationCompat.Builder(this)
            	.setSmallIcon(icon) 					//Small Icon
            	.setContentTitle(getResources().getString(R.string.app_name)) //NotiBar In Title
           	    .setContentText(msg)                	//NotiBar In Sub Text
            	.setContentIntent(contentIntent)    	//Msg Click Intent
            	.setTicker(getResources().getString(R.string.app_name))	         //NotiBar Up Text
            	.setAutoCancel(true)					//터치후 사라진다.
            	.setStyle(notiStyle_bigtext);
		    
        }

        NotificationManager mNotifyMgr =(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Posting under the fixed id updates any notification still showing from an earlier
        // message.
        mNotifyMgr.notify(mNotificationId, builder.build());
	}	
	
	
	/**
	 * Returns NETWORK_DISCONNECTED when there is no active network or it is not connected;
	 * otherwise it returns the type constant, where unknown types keep the initial ETC value.
	 */
	public static int checkNetworkState(Context mCtx){ 
        int networkState = NETWORK_CONNECTED_ETC;
        
        ConnectivityManager cm =                    
                        (ConnectivityManager)mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);             
        // getActiveNetworkInfo returns null when no default network is active, which the check
        // below treats as disconnected.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        
        //network not connect 
        if((ni == null)||(ni.isConnected() == false)){                        
                networkState = NETWORK_DISCONNECTED;                        
        }else{                
        	//network connect
            switch(ni.getType()){
                    case ConnectivityManager.TYPE_WIFI:
                    	//network connect case wifi
                            networkState = NETWORK_CONNECTED_WIFI;
                            break;
                    case ConnectivityManager.TYPE_MOBILE:
                    	//network connect case mobile
                            networkState = NETWORK_CONNECTED_3G;
                            break;
                    default: 
                    	//network connect case etc
                            break;                               
            }
        }
        
        return networkState;
	}
}
