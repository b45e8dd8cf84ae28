package com.norvilix.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

/**
 * Opens KakaoTalk's app link (kakaolink://sendurl) with a message and the app's details.
 */
public class KakaoLink {
	private static final String KAKAO_LINK_URL = "kakaolink://sendurl";
	private static final String API_VERSION = "2.0";

	public static KakaoLink getLink(Context context) {
		return new KakaoLink();
	}

	/**
	 * Starts KakaoTalk from activity. Each value is encoded with encoding; the meta-info entries go
	 * as JSON, {"metainfo":[{...},{...}]}. Throws when the encoding is unknown or KakaoTalk is not
	 * installed (ActivityNotFoundException).
	 */
	public void openKakaoAppLink(Activity activity, String url, String message, String appId,
			String appVer, String appName, String encoding,
			ArrayList<Map<String, String>> metaInfoArray) throws UnsupportedEncodingException, JSONException {
		JSONArray metaInfos = new JSONArray();
		for (Map<String, String> metaInfo : metaInfoArray) {
			metaInfos.put(new JSONObject(metaInfo));
		}
		JSONObject metaInfo = new JSONObject().put("metainfo", metaInfos);

		String link = KAKAO_LINK_URL
				+ "?msg=" + URLEncoder.encode(message, encoding)
				+ "&url=" + URLEncoder.encode(url, encoding)
				+ "&appid=" + URLEncoder.encode(appId, encoding)
				+ "&appver=" + URLEncoder.encode(appVer, encoding)
				+ "&appname=" + URLEncoder.encode(appName, encoding)
				+ "&apiver=" + API_VERSION
				+ "&type=app"
				+ "&metainfo=" + URLEncoder.encode(metaInfo.toString(), encoding);
		Log.info("KakaoLink", link);
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
	}
}
