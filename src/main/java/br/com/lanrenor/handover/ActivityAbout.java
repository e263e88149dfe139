/*
 * Screen that shows the device IMEI, as returned by Utils, under a colored action bar with a white
 * title.
 */
package br.com.lanrenor.handover;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.widget.TextView;

public class ActivityAbout extends AppCompatActivity {

	TextView imei;

	@Override

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		ActionBar bar = getSupportActionBar();
		bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionBarColor)));
		bar.setTitle(Html.fromHtml("<font color=\"#FFFFFF\">" + bar.getTitle() + "</font>"));

		// The IMEI is read once, when the activity is created.
		imei = (TextView) findViewById(R.id.textView5);
		imei.setText("Seu IMEI: " + Utils.getInstance().getImei(getApplicationContext()));
	}
}
