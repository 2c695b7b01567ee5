/*
 * Plays a video ad that ships in the app's assets as a full-screen activity. onCreate copies the
 * asset named by the "creative" extra to a cache file, plays it in a VideoView, and puts a small
 * button in the top-left corner. CountDownTask polls the playback position on a background thread
 * and shows the seconds left on that button. The completion listener turns the button into "X" and
 * sets clickable, which gates the close button, the back key and tap-through. A tap after
 * completion opens clickurl and reports a click to MWAdNetController, and onResume then closes the
 * activity. dismiss and onDestroy both report internalVideoDismissed, and the dismissed flag keeps
 * it from being reported twice.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.appcompat.widget.AppCompatButton;

import com.cyreno.mwes.MWESController;
import com.cyreno.mwx2.MWXSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MWInternalVideoActivity extends Activity {

	/**
	 * Static so that the static CountDownTask can reach it; it always holds the button of the most
	 * recently created activity.
	 */
	private static MWInternalCloseButton	closeButton;
	/**
	 * clickable turns true only on playback completion; dismissed stops onDestroy from reporting
	 * again after dismiss; adClicked makes onResume close the ad once the user comes back from the
	 * click target.
	 */
	private boolean							clickable, dismissed, adClicked;
	private String							creative, clickurl, kochavaurl;
	private File							tempFile;

	private static class CountDownTask extends AsyncTask<VideoView, Integer, Void> {

		@Override
		protected Void doInBackground(VideoView... list) {
			try {
				// Whole seconds, truncated by integer division: a 15.8 s video gives 15, and the
				// loop ends once the current whole second reaches 15.
				int duration = list[0].getDuration() / 1000;
				int oldCurrentPosition = 0;
				while (true) {
					final int currentPosition = list[0].getCurrentPosition() / 1000;
					if (currentPosition >= duration)	//The current position is fetched from the video player
						break;
					else if (oldCurrentPosition != currentPosition) {
						publishProgress(duration - currentPosition);
						oldCurrentPosition = currentPosition;
						Thread.sleep(500);
					}
				}
			} catch (Throwable ignore) {
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			try {
				// At zero seconds left a blank space is shown instead of "0".
				if (values[0] >= 1)
					closeButton.setText(String.valueOf(values[0]));
				else
					closeButton.setText(" ");
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			creative = getIntent().getExtras().getString("creative");
			clickurl = getIntent().getExtras().getString("clickurl");
			kochavaurl = getIntent().getExtras().getString("kochavaurl");
			String impurl = getIntent().getExtras().getString("impurl");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); // allow all orientations
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); //fullscreen
			RelativeLayout mainRL = new RelativeLayout(this);
			mainRL.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
			mainRL.setBackgroundColor(Color.BLACK);

			//Write the video to the temp file location
			tempFile = new File(this.getCacheDir(), "temp.mp4");
			// Fixed name in the cache directory; an existing temp.mp4 is overwritten by the
			// FileOutputStream below.
			tempFile.createNewFile();
			try (InputStream in = getAssets().open(creative + ".mp4");
					OutputStream out = new FileOutputStream(tempFile)) {
				// The buffer is sized from in.available(), and the loop keeps copying until read
				// returns -1.
				byte[] buffer = new byte[in.available()];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				out.flush();
			}

			final VideoView view = new VideoView(this);
			RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			layoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
			view.setLayoutParams(layoutParam);
			// Playback reads the cache copy, not the asset itself.
			view.setVideoURI(Uri.parse(tempFile.getPath()));
			// The countdown starts only once the player is prepared, so the duration is known.
			// clickable is reset here, so close, back and tap stay disabled during playback.
			view.setOnPreparedListener(mp -> {
                mp.setLooping(false);
                closeButton.setTextSize(16);
                closeButton.setText("");
                view.start();
                clickable = false;
                new CountDownTask().execute(view);
            });
			// Taps do nothing until playback has completed.
			view.setOnClickListener(v -> {
                if (clickable) {
                    clickAd();
                    view.setVideoURI(null);
                }
            });
			view.setOnCompletionListener(mp -> {
                // Guards against completion arriving when no button was created.
                if (closeButton != null) {
                    closeButton.setTextSize(26);
                    closeButton.setText("X");
                }
                clickable = true;
            });
			mainRL.addView(view);
			closeButton = new MWInternalCloseButton(this);
			closeButton.setOnClickListener(v -> {
                if (clickable)
                    dismiss();
            });
			// Index -1 appends the button after the video, so it is drawn on top of it.
			mainRL.addView(closeButton, -1);
			// The impression is fired once per onCreate on its own thread, with "InternalVideo"
			// passed as the gaid argument.
			if ((impurl != null) && (impurl.trim().length() > 0))
				triggerImpressionLink("InternalVideo", impurl);
			adClicked = false;
			setContentView(mainRL);
		} catch (Throwable e) {
			e.printStackTrace();
			dismiss();
			if(tempFile != null)
				tempFile.delete();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After a click, returning from the opened target closes the ad.
		if (adClicked)
			dismiss();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Covers destruction without dismiss, for example by the system, so the dismissal is
			// still reported exactly once.
			if (!dismissed) {
				MWAdNetController.internalVideoDismissed();
				dismissed = true;
			}
			if(tempFile != null)
				tempFile.delete();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Fills the URL template and sends a GET request on a new thread. %s is filled with
	 * String.format; otherwise "device_id=device_id" is first turned into a %s slot. Then
	 * [GAID]/{GAID} are replaced, and [MWID]/{MWID} get the MWID or are removed when it is null.
	 * Example: "d=%s&m={MWID}" with "InternalVideo" and a null MWID becomes "d=InternalVideo&m=".
	 */
	public static void triggerKochavaLink(final String gaid, final String urlTemplate) {
		new Thread(() -> {
            try {
                String res = urlTemplate;
                String gaidLocal = gaid;
                if (gaidLocal == null)
                    gaidLocal = "0";
                // Any other format specifier in the template is also interpreted by String.format;
                // a malformed one throws, the catch logs it, and no request is sent.
                if (res.contains("%s"))
                    res = String.format(res, gaidLocal);
                else {
                    Log.d("MWInternalVideoActivity", "triggerKochavaLink() URL = " + res);
                    if (res.contains("device_id=device_id")) {
                        res = res.replace("device_id=device_id", "device_id=%s");
                        res = String.format(res, gaidLocal);
                    }
                }
                if (res.contains("[GAID]"))
                    res = res.replace("[GAID]", gaidLocal);
                if (res.contains("{GAID}"))
                    res = res.replace("{GAID}", gaidLocal);
                String localMwid = MWESController.getMWID();
                if (localMwid == null) {
                    res = res.replace("[MWID]", "");
                    res = res.replace("{MWID}", "");
                } else {
                    res = res.replace("[MWID]", localMwid);
                    res = res.replace("{MWID}", localMwid);
                }
                URL url = new URL(res);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Opening the input stream sends the request; the body is not read before
                // disconnecting.
                conn.getInputStream();
                conn.disconnect();
            } catch (Throwable t) {
                Log.i("MWInternalVideoActivity", "Exception", t);
            }
        }).start();
	}

	/**
	 * Same substitution and request as triggerKochavaLink, plus an error log when %s is missing.
	 */
	public static void triggerImpressionLink(final String gaid, final String urlTemplate) {
		new Thread(() -> {
            try {
                String res = urlTemplate;
                String gaidLocal = gaid;
                if (gaidLocal == null)
                    gaidLocal = "0";
                if (res.contains("%s"))
                    res = String.format(res, gaidLocal);
                else {
                    Log.e("MWInternalVideoActivity", "triggerImpressionLink() Error: No %s present in Impression URL (attempting to rectify)");
                    Log.d("MWInternalVideoActivity", "triggerImpressionLink() URL = " + res);
                    if (res.contains("device_id=device_id")) {
                        res = res.replace("device_id=device_id", "device_id=%s");
                        res = String.format(res, gaidLocal);
                    }
                }
                if (res.contains("[GAID]"))
                    res = res.replace("[GAID]", gaidLocal);
                if (res.contains("{GAID}"))
                    res = res.replace("{GAID}", gaidLocal);
                String localMwid = MWESController.getMWID();
                // Copies the MWID, even null, into MWXSettings.mwid on every impression.
                MWXSettings.mwid = localMwid;
                if (localMwid == null) {
                    res = res.replace("[MWID]", "");
                    res = res.replace("{MWID}", "");
                } else {
                    res = res.replace("[MWID]", localMwid);
                    res = res.replace("{MWID}", localMwid);
                }
                URL url = new URL(res);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.getInputStream();
                conn.disconnect();
            } catch (Throwable t) {
                Log.i("MWInternalVideoActivity", "Exception", t);
            }
        }).start();
	}

	/**
	 * The target is opened, and the tracking link fired, only when some activity resolves
	 * clickurl. The click is reported and adClicked set either way, so onResume closes the ad even
	 * when nothing opened.
	 */
	private void clickAd() {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickurl));
			if (isCallable(intent)) {
				if ((kochavaurl != null) && (kochavaurl.trim().length() > 0))
					triggerKochavaLink("InternalVideo", kochavaurl);
				// Opens the target as a separate document task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				startActivity(intent);
			}
			MWAdNetController.internalAdClicked();
			adClicked = true;
		} catch (Throwable ignore) {
		}
	}

	private boolean isCallable(Intent intent) {
		try {
			// Any exception from the package manager counts as not callable.
			return !getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
		} catch (Throwable e) {
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		try {
			// super is not called, so back never closes the activity while the video plays.
			if (clickable)
				dismiss();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unused")
    private void log(String msg) {
		Log.d("MWInternalVideoActivity", msg);
	}

	private void dismiss() {
		try {
			// If tempFile is null, the delete throws and the rest is skipped; dismissed stays
			// false, so onDestroy reports instead.
			finish();
			tempFile.delete();
			MWAdNetController.internalVideoDismissed();
			dismissed = true;
		} catch (Throwable ignore) {
		}
	}

	private int convertDipToPx(Context context, int dip) {
		// Converts dp to pixels with the display density; for example, 50 dp at density 2.0 gives
		// 100 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
	}

	/**
	 * A square button 50 dp on each side, pinned top-left, with right-aligned text; its padding
	 * values are raw pixels, not dp.
	 */
	class MWInternalCloseButton extends AppCompatButton {
		/**
		 * Runs as a field initializer after super(context), so getContext is already available.
		 */
		public final int	size	= convertDipToPx(super.getContext(), 50);

		protected MWInternalCloseButton(Context context) {
			super(context);
			try {
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				setLayoutParams(layoutParams);
				setWidth(size);
				setHeight(size);
				setTextSize(16);
				setTextColor(Color.WHITE);
				setBackground(getBackground());
				setGravity(Gravity.RIGHT);
				setPadding(0, 15, 30, 0);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
}
