/*
 * Exposes a Lua-callable function named kakaolink to Corona scripts. invoke reads five string
 * arguments, builds per-OS install and execute URL entries, and passes them to
 * KakaoLink.openKakaoAppLink with the app's package name, version name and display name. It hands
 * Lua one boolean: true when the call returns and false on any exception.
 */
package com.norvilix.corona.util;

import android.app.Activity;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.norvilix.common.KakaoLink;
import com.norvilix.tomokidsUpinIpinPlaytime.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class KakaolinkFunction implements NamedJavaFunction{

	private String kakaoString = "";
	private String customUrl_android = "";
	private String marketUrl_android = "";
	private String customUrl_ios = "";
	private String marketUrl_ios = "";
	
	@Override
	public int invoke(LuaState lua)
	{
		Activity app = CoronaEnvironment.getCoronaActivity();
		
		int curIndex = 0;
		
		// Arguments sit at fixed stack positions 1 to 5, in this order: message, Android execute
		// URL, Android install URL, iOS execute URL, iOS install URL. checkString raises a Lua
		// error before any link is built if one is absent or not a string.
		kakaoString = lua.checkString(++curIndex);
		customUrl_android = lua.checkString(++curIndex);
		marketUrl_android = lua.checkString(++curIndex);
		customUrl_ios = lua.checkString(++curIndex);
		marketUrl_ios = lua.checkString(++curIndex);
		
		Log.e(">>>> ", kakaoString+"/"+customUrl_android+"/"+marketUrl_android+"/"+customUrl_ios+"/"+marketUrl_ios);
		
		String app_name = app.getResources().getString(R.string.app_name);
		
		try
		{
			// Android entry first, then iOS; each market URL becomes installurl and each custom
			// URL executeurl.
			ArrayList<Map<String, String>> metaInfoArray = new ArrayList<Map<String,String>>();
		   
		    Map<String, String> metaInfo_android = new HashMap();
		    metaInfo_android.put("os", "android");
		    metaInfo_android.put("installurl", marketUrl_android);
		    metaInfo_android.put("executeurl", customUrl_android);
		    metaInfoArray.add(metaInfo_android);
		
		    Map<String, String> metaInfo_ios = new HashMap();    
		    metaInfo_ios.put("os", "ios");
		    metaInfo_ios.put("installurl", marketUrl_ios);
		    metaInfo_ios.put("executeurl", customUrl_ios);
		    metaInfoArray.add(metaInfo_ios);
		
		    KakaoLink.getLink(app.getApplicationContext())
		    .openKakaoAppLink(
		      app,
		      "http://link.example/app",
		      kakaoString,
		      CoronaEnvironment.getCoronaActivity().getPackageName(),
		      app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
		      app_name,
		      "UTF-8",
		      metaInfoArray
		    );
		    lua.pushBoolean(true);
		} catch (Exception e) {
			e.printStackTrace();
			lua.pushBoolean(false);
		}
		
	    // Exactly one result is left on the Lua stack, pushed by whichever branch ran.
	    return 1;
	} 

	@Override
	public String getName() 
	{
		return "kakaolink";
	}

}
