package com.cyreno.advertising;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;

/**
 * Full-screen house ad. It shows the asset image "<creative>.png" ("<lcreative>.png" in landscape) and fires the
 * impression link; a tap fires the Kochava link and opens the click URL (the alternate one when nothing opens the
 * first); close, back and the return from the opened link report the dismissal to the controller once.
 * With the extra "demoad" (1 gender, 2 age range) it asks the player instead, and a choice is stored in the
 * "MWAds" preferences, where the controller loads it on the dismissal.
 */
public class MWInternalAdActivity extends Activity {
	private boolean dismissed, adClicked;
	private String clickurl, altclickurl, kochavaurl, gaid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Bundle extras = getIntent().getExtras();
			String creative = extras.getString("creative");
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				creative = extras.getString("lcreative", creative);
			clickurl = extras.getString("clickurl");
			altclickurl = extras.getString("altclickurl");
			kochavaurl = extras.getString("kochavaurl");
			gaid = extras.getString("advertisingid");
			String impurl = extras.getString("impurl");
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); //fullscreen
			FrameLayout main = new FrameLayout(this);
			main.setBackgroundColor(Color.BLACK);
			int demoAd = extras.getInt("demoad");
			if (demoAd > 0)
				main.addView(demoQuestion(demoAd), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			else {
				ImageView image = new ImageView(this);
				try (InputStream in = getAssets().open(creative + ".png")) {
					image.setImageBitmap(BitmapFactory.decodeStream(in));
				}
				image.setOnClickListener(v -> clickAd());
				main.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
			}
			Button close = new Button(this);
			close.setText("X");
			close.setOnClickListener(v -> dismiss());
			main.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
			setContentView(main);
			if ((impurl != null) && (impurl.trim().length() > 0))
				MWInternalVideoActivity.triggerImpressionLink(gaid, impurl);
		} catch (Throwable e) {
			e.printStackTrace();
			dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adClicked)
			dismiss();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (!dismissed) {
			dismissed = true;
			MWAdNetController.internalDismissed();
		}
	}

	@Override
	public void onBackPressed() {
		dismiss();
	}

	/** The demo ad's question: a button for each value that the adapters' gender or age range lists accept. */
	private LinearLayout demoQuestion(int demoAd) {
		String key = demoAd == 1 ? "MWGender" : "MWAgeRange";
		String[] values = demoAd == 1 ? new String[] {"M", "F"} : new String[] {"18-34", "35-44", "45-55", "56+"};
		String[] labels = demoAd == 1 ? new String[] {"Male", "Female"} : values;
		LinearLayout question = new LinearLayout(this);
		question.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(this);
		title.setText(demoAd == 1 ? "Your gender?" : "Your age?");
		title.setTextColor(Color.WHITE);
		question.addView(title);
		for (int i = 0; i < values.length; i++) {
			String value = values[i];
			Button choice = new Button(this);
			choice.setText(labels[i]);
			choice.setOnClickListener(v -> {
				getSharedPreferences("MWAds", MODE_PRIVATE).edit().putString(key, value).commit();
				dismiss();
			});
			question.addView(choice);
		}
		return question;
	}

	private void clickAd() {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(clickurl));
		if (getPackageManager().queryIntentActivities(view, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()
				&& (altclickurl != null) && (altclickurl.trim().length() > 0))
			view.setData(Uri.parse(altclickurl));
		if ((kochavaurl != null) && (kochavaurl.trim().length() > 0))
			MWInternalVideoActivity.triggerKochavaLink(gaid, kochavaurl);
		try {
			view.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			startActivity(view);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		MWAdNetController.internalAdClicked();
		adClicked = true;
	}

	private void dismiss() {
		finish();
		if (!dismissed) {
			dismissed = true;
			MWAdNetController.internalDismissed();
		}
	}
}
