package com.norvilix.gcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.ansca.corona.CoronaActivity;
import com.norvilix.tomokidsUpinIpinPlaytime.R;

/**
 * Shows a pushed message (extra "alert") in a dialog. When extra "flag" is false the game was not
 * running, so the button opens it; when true the button only closes the screen.
 */
public class ShowGCMMessage extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final boolean flag = getIntent().getBooleanExtra("flag", false);

		new AlertDialog.Builder(this)
			.setTitle(R.string.app_name)
			.setMessage(getIntent().getStringExtra("alert"))
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (!flag) {
						startActivity(new Intent(ShowGCMMessage.this, CoronaActivity.class));
					}
					finish();
				}
			})
			.show();
	}
}
