/*
 * Activity base that fetches channel-logo data in two chained server requests and shows a progress
 * dialog meanwhile. downloadEpg sends a type-17 request for the region and last update date. If
 * the stored date for that region differs, a type-18 request downloads logos into the folder
 * logo_<region>_<date>; each way the chain ends in these listeners calls completionCallback.
 * checkIrXmlUpdate separately runs a type-19 version check at most once per 24 hours, then a
 * type-20 download if the version changed, guarded by the static irXmlUpdating flag.
 * showLogoOrFallback draws a channel from the downloaded folder, else its name, else a bundled
 * icon.
 */
package com.calvabex.common;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.log.Logger;
import app.netaddr.TextTruncator;

import com.calvabex.api.Callback;
import com.calvabex.api.HttpUtils;
import com.calvabex.api.IrDownloadRequest;
import com.calvabex.api.RequestCallback;
import com.calvabex.api.ServerRequest;
import com.calvabex.api.ServerRequestTask;
import com.calvabex.api.ServerResponse;
import com.calvabex.api.SourceLogosRequest2;
import com.calvabex.api.SourceLogosResponse;
import com.calvabex.api.VersionResponse;
import com.evnetia.android.havaplayer.device.HavaEntry;
import com.evnetia.android.havaplayer.device.HavaManager;
import com.evnetia.android.havaplayer.util.AppPreferences;
import com.evnetia.androidplayer.R;
import com.evnetia.config.BrandConfig;
import com.evnetia.epg.EpgManager;
import com.evnetia.resources.AppResources;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Field;

public class HBaseHttpActivity extends HBaseActivity {
	/**
	 * Task of the running EPG or logo request; onStop cancels it and sets it to null.
	 */
	public ServerRequestTask downloadTask = null;
	/**
	 * Also serves as the monitor for onStop and setDownloading, as well as holding the flag.
	 */
	protected Boolean downloading = Boolean.valueOf(false);
	/**
	 * Handed to every EPG and logo request as its session. startRequest sets stopRequested to
	 * false and onStop sets it to true.
	 */
	public StopFlag cancelFlag = null;
	private ProgressDialog progressDialog;
	private Callback completionCallback = null;
	/**
	 * Static: the last valid type-17 response, shared by all instances. logoDownloadListener
	 * builds the folder name from its region and date, and showChannelLogo reads them.
	 */
	public static SourceLogosResponse currentLogo = null;
	private Drawable defaultIcon;
	public boolean refreshEnabled = true;
	/**
	 * Lookup order for logo files; for each extension, the plain name is tried before the _92X36
	 * variant.
	 */
	public static String[] imageExtensions = new String[] { ".png", ".PNG",
			".jpg", ".JPG", ".jpeg", ".JPEG" };

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must exist before any request starts, since setCancelled synchronizes on it and
		// synchronizing on null throws NullPointerException.
		cancelFlag = new StopFlag();
	}

	protected void onStop() {
		synchronized (downloading) {
			// The stop flag is raised before the task is cancelled, so a request still running can
			// see it through its session.
			setCancelled(true);
			if (downloadTask != null) {
				downloadTask.cancel(true);
				downloadTask = null;
			}
			setDownloading(false);
		}
		super.onStop();
	}

	protected void onDestroy() {
		downloadTask = null;
		downloading = false;
		// After this, setCancelled throws NullPointerException, so no listener may start a request
		// after destruction.
		cancelFlag = null;
		super.onDestroy();
	}

	public final void setDownloading(boolean state) {
		synchronized (downloading) {
			downloading = state;
		}
	}

	public final void setCancelled(boolean state) {
		synchronized (cancelFlag) {
			cancelFlag.stopRequested = state;
		}
	}

	/**
	 * Second stage (type 18). It runs only after epgDownloadListener has stored a non-null
	 * currentLogo, which startRequest dereferences.
	 */
	public RequestCallback logoDownloadListener = new RequestCallback() {
		public final int startRequest(ServerRequest rqst) {
			// With region r1 and date 100, the folder is logo_r1_100, the same name
			// showLogoOrFallback passes to getDir.
			String resName = "logo_" + currentLogo.region + "_"
					+ currentLogo.lastUpdateDate;
			setCancelled(false);
			setDownloading(true);
			// The request shares cancelFlag, so onStop can stop this download.
			rqst.session = cancelFlag;
			((SourceLogosRequest2) rqst).context = getApplicationContext();
			((SourceLogosRequest2) rqst).region = currentLogo.region;
			((SourceLogosRequest2) rqst).folderName = resName;
			return 0;
		}

		public final int handleResponse(ServerResponse rsp) {
			// Only a type-18 response with status 0 saves the region's date. A failed download
			// keeps the old stored date, so the next run downloads again.
			if (rsp != null && rsp.expectedType == 18 && rsp.statusCode == 0) {
				Logger.error("Logos downloaded successfully");
				AppPreferences.saveRoviValue(getApplicationContext(),
						currentLogo.region, currentLogo.lastUpdateDate);
				if (completionCallback != null) {
					completionCallback.onComplete();
				}
			} else {
				Logger.error("Attention :: Unable to download logos");
				if (completionCallback != null) {
					completionCallback.onComplete();
				}
			}
			// Dismisses the dialog opened in downloadEpg and kept open through the first stage.
			setDownloading(false);
			hideProgress();
			return 0;
		}

		public void cancel() {
			if (completionCallback != null) {
				completionCallback.onComplete();
			}
		}
	};

	/**
	 * First stage (type 17): learns the region and its last update date, then decides whether
	 * logos must be downloaded.
	 */
	public RequestCallback epgDownloadListener = new RequestCallback() {
		public final int startRequest(ServerRequest rqst) {
			setCancelled(false);
			setDownloading(true);
			rqst.session = cancelFlag;
			return 0;
		}

		@SuppressWarnings("static-access")
		public final int handleResponse(ServerResponse rsp) {
			// Cleared at once; the logo stage sets it again if it starts.
			setDownloading(false);
			// Any missing or empty field ends the chain here: the dialog closes, the callback
			// fires, and no folders are touched.
			if (rsp == null || rsp.expectedType != 17
					|| ((SourceLogosResponse) rsp).lastUpdateDate == null
					|| ((SourceLogosResponse) rsp).lastUpdateDate.length() <= 0
					|| ((SourceLogosResponse) rsp).region == null
					|| ((SourceLogosResponse) rsp).region.length() <= 0) {
				Logger.error("Attention:: Unable to get logo refresh time");
				hideProgress();
				if (completionCallback != null) {
					completionCallback.onComplete();
				}
				return 0;
			}
			// Stored statically before the folder cleanup, because the filter below and the logo
			// stage both read it.
			currentLogo = (SourceLogosResponse) rsp;
			SourceLogosResponse info = (SourceLogosResponse) rsp;
			String timeValue = AppPreferences.getRoviValue(
					getApplicationContext(), currentLogo.region);
			Logger.error("Current time = " + info.lastUpdateDate
					+ " Last Update time = " + timeValue);
			// Logo folders of other regions are removed along with their stored times
			File parent = getFilesDir().getParentFile();
			// Android's getDir places app_<name> folders in the parent of getFilesDir. With
			// current region r1, app_logo_r2_100 matches and is removed, while app_logo_r1_90 does
			// not match and is kept.
			FileFilter filter = new FileFilter() {
				public boolean accept(File file) {
					return (file.isDirectory()
							&& file.getName().contains("logo_")
							&& !file.getName().contains(
									"logo_" + currentLogo.region) ? true : false);
				}
			};

			File[] files = parent.listFiles(filter);
			for (int i = 0; i < files.length; i++) {
				File logoFile = files[i];
				String name = logoFile.getName();
				// For app_logo_r2_100, the text after logo_ is r2_100 and the part before its
				// first underscore is r2. Blanking r2's stored date makes a later return to r2
				// download again.
				String fileNameSubstring = name
						.substring(name.indexOf("logo_") + 5);
				String timeStringName = fileNameSubstring.substring(0,
						fileNameSubstring.indexOf("_"));
				AppPreferences.saveRoviValue(getApplicationContext(),
						timeStringName, "");
				HttpUtils.deleteRecursively(logoFile);
			}
			// Example: stored 90 against server 100 starts a type-18 download; equal values skip
			// it.
			if (!timeValue.equals(currentLogo.lastUpdateDate)) {
				String title = (favoriteMode ? getString(R.string.home_favorite_text_vulkano)
						: getString(R.string.progress_tv_guide));
				// The dialog from downloadEpg is still open, so this only updates its title and
				// message.
				showProgress(
						title,
						HBaseHttpActivity.this.getResources()
								.getString(R.string.fetching_epg_information),
						((DialogInterface.OnCancelListener) null));
				HavaEntry selectedHava = HavaManager.getInstance(
						getApplicationContext()).getSelectedEntry();
				// Reuses the EPG base URL. The selected entry must be non-null because its name
				// feeds the progress text.
				downloadTask = new ServerRequestTask(
						18,
						EpgManager.getInstance().getSettings().getBaseUrl(),
						logoDownloadListener,
						getApplicationContext(),
						HBaseHttpActivity.this.getResources()
								.getString(R.string.progress_tv_guide),
						HBaseHttpActivity.this
								.getResources()
								.getString(R.string.progress_discovering,
										TextTruncator.truncate(selectedHava
												.getName())));
				downloadTask.setUseWakeLock(false);
				showProgress(title,
						HBaseHttpActivity.this.getResources()
								.getString(R.string.fetching_epg_information),
						((DialogInterface.OnCancelListener) null));
				downloadTask.execute(new Void[0]);
			} else {
				// Logos are current: close the dialog and end the chain.
				Logger.error("We have latest logos so no need to download again");
				hideProgress();
				if (completionCallback != null) {
					completionCallback.onComplete();
				}
			}
			return 0;
		}

		public void cancel() {
			if (completionCallback != null) {
				completionCallback.onComplete();
			}
		}
	};

	/**
	 * One dialog instance is created lazily and reused. A null cancelListener leaves any earlier
	 * listener in place, and show is called only when the dialog is hidden, so repeated calls just
	 * retitle it.
	 */
	public final void showProgress(String title, String message,
			DialogInterface.OnCancelListener cancelListener) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCanceledOnTouchOutside(false);
		}
		if (cancelListener != null) {
			progressDialog.setOnCancelListener(cancelListener);
		}
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	public final void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// Dropping the reference makes the next showProgress build a fresh dialog with no old
		// cancel listener.
		progressDialog = null;
	}

	/**
	 * Chooses the favorite title over the TV-guide title for both stages; set on each downloadEpg
	 * call.
	 */
	private boolean favoriteMode = false;

	/**
	 * Entry point of the logo chain. It replaces any earlier completionCallback and downloadTask,
	 * so only the latest caller is notified.
	 */
	public final void downloadEpg(Callback callback,
			DialogInterface.OnCancelListener cancelListener, boolean isFavorite) {
		completionCallback = callback;
		favoriteMode = isFavorite;
		HavaEntry selectedHava = HavaManager.getInstance(
				getApplicationContext()).getSelectedEntry();
		downloadTask = new ServerRequestTask(
				17,
				EpgManager.getInstance().getSettings().getBaseUrl(),
				epgDownloadListener,
				getApplicationContext(),
				getResources().getString(R.string.progress_tv_guide),
				getResources().getString(
						R.string.progress_discovering,
						TextTruncator.truncate(selectedHava.getName())));
		downloadTask.setUseWakeLock(false);
		String title = (isFavorite ? getString(R.string.home_favorite_text_vulkano)
				: getString(R.string.progress_tv_guide));
		showProgress(title,
				getResources().getString(R.string.fetching_epg_information),
				cancelListener);
		downloadTask.execute(new Void[0]);
	}

	public final void showChannelLogo(View img, View alternate,
			String channelLogo, String channelIcon, String channelName) {
		// With no type-17 result yet, empty strings make showLogoOrFallback skip the file lookup.
		showLogoOrFallback(
				img,
				alternate,
				channelLogo,
				channelIcon,
				channelName,
				(currentLogo != null ? currentLogo.lastUpdateDate : ""),
				(currentLogo != null ? currentLogo.region : ""));
	}

	// Shows the downloaded logo if present, otherwise the channel name,
	// otherwise a bundled icon
	public final void showLogoOrFallback(View imageView, View textView,
			String channelLogo, String channelIcon, String channelName,
			String lastUpdateDate, String region) {
		boolean displayed = false;
		// Region, date and logo name must all be non-empty to form a folder and file name.
		if (channelLogo != null && channelLogo.length() > 0 && region != null
				&& region.length() > 0 && lastUpdateDate != null
				&& lastUpdateDate.length() > 0) {
			Uri uri = null;
			// getDir with mode 0 (private) opens or creates app_logo_<region>_<date>.
			String md = "logo_" + region + "_" + lastUpdateDate;
			File mediaDir = getDir(md, 0);
			File logoPath = null;
			// For logo abc, the tries run abc.png, abc_92X36.png, abc.PNG, abc_92X36.PNG, and so
			// on; the first existing file wins, and logoPath ends null if none exists.
			for (int i = 0; i < imageExtensions.length; ++i) {
				logoPath = new File(mediaDir, channelLogo + imageExtensions[i]);
				if (logoPath.exists()) {
					break;
				}
				logoPath = new File(mediaDir, channelLogo + "_92X36"
						+ imageExtensions[i]);
				if (logoPath.exists()) {
					break;
				}
				logoPath = null;
			}
			if (logoPath != null && logoPath.exists()) {
				if (channelLogo != null) {
					try {
						// Any failure here is logged and leaves displayed false, so a fallback
						// below still fills the views.
						uri = Uri.parse(logoPath.getPath());
						((ImageView) imageView).setImageURI(uri);
						imageView.setVisibility(View.VISIBLE);
						// INVISIBLE rather than GONE, so the hidden view keeps its layout space.
						textView.setVisibility(View.INVISIBLE);
						displayed = true;
					} catch (Exception ex) {
						Logger.logException(ex);
					}
				}
			}
		}
		if (!displayed) {
			if (channelName != null && channelName.length() > 0) {
				if (BrandConfig.useBoldFonts) {
					FontHelper.applyBold((TextView) textView);
				}
				((TextView) textView).setText(channelName);
				imageView.setVisibility(View.INVISIBLE);
				textView.setVisibility(View.VISIBLE);
			} else {
				try {
					// Resolves the icon by name: channelIcon 12 gives the field s12_h4_aa. A
					// missing field, including one built from a null icon, throws and falls to the
					// default icon.
					Class<?> resourceClass = AppResources.Drawable2.class;
					Field field = resourceClass.getField("s" + channelIcon
							+ "_h4_aa");
					int fieldValue = (Integer) field.get(null);
					((ImageView) imageView).setImageResource(fieldValue);
				} catch (Exception ex) {
					// The default drawable is loaded once per activity and reused afterwards.
					if (defaultIcon == null) {
						Logger.info("Default icon is null. creating bitmap");
						defaultIcon = getResources().getDrawable(
								R.drawable.channelicon);
					}
					((ImageView) imageView).setImageDrawable(defaultIcon);
				}
				imageView.setVisibility(View.VISIBLE);
				textView.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Static: the latest type-19 result. The download listener reads its version for the folder
	 * name and the saved version.
	 */
	public static VersionResponse irXmlResponse = null;
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms. Being static final, this Integer is also the single
	 * monitor guarding irXmlUpdating across all instances.
	 */
	private static final Integer updateIntervalMillis = 24 * 60 * 60 * 1000;

	public RequestCallback irXmlDownloadListener = new RequestCallback() {
		@SuppressWarnings("static-access")
		public final int startRequest(ServerRequest rqst) {
			// A fresh flag per request, so onStop's cancelFlag never stops IR downloads.
			rqst.session = new StopFlag((byte) 0);
			((IrDownloadRequest) rqst).source = getApplicationContext();
			((IrDownloadRequest) rqst).destination = "irxmls_"
					+ irXmlResponse.version;
			return 0;
		}

		@SuppressWarnings("static-access")
		public final int handleResponse(ServerResponse rsp) {
			// On failure neither the time nor the version is saved, so the next checkIrXmlUpdate
			// call tries again without waiting out the interval.
			if (rsp != null && rsp.expectedType == 20 && rsp.statusCode == 0) {
				Logger.error("IR xml downloaded successfully");
				AppPreferences.saveIrXmlDownloadTime(getApplicationContext());
				AppPreferences.saveIrXmlVersion(getApplicationContext(),
						irXmlResponse.version);
			} else {
				Logger.error("Attention :: Unable to download IR XML's");
			}
			// Every ending of the IR chain clears the flag; otherwise checkIrXmlUpdate would never
			// start another check.
			synchronized (updateIntervalMillis) {
				irXmlUpdating = false;
			}
			return 0;
		}

		public void cancel() {
			synchronized (updateIntervalMillis) {
				irXmlUpdating = false;
			}
		}
	};

	/**
	 * Type-19 stage: compares the server version with the stored one and starts the download if
	 * they differ.
	 */
	private RequestCallback irXmlVersionListener = new RequestCallback() {
		@SuppressWarnings("static-access")
		public int startRequest(ServerRequest rqst) {
			rqst.session = new StopFlag((byte) 0);
			return 0;
		}

		public int handleResponse(ServerResponse rsp) {
			if (rsp != null && rsp.expectedType == 19) {
				irXmlResponse = (VersionResponse) rsp;
				final long localIrXmlVersion = AppPreferences
						.getIrXmlVersion(getApplicationContext());
				// IR XML folders of other versions are removed
				File parent = getFilesDir().getParentFile();
				// Keeps the locally stored version's folder and removes every other irxmls_ folder
				// before any new download starts.
				FileFilter filter = new FileFilter() {
					public boolean accept(File file) {
						return (file.isDirectory()
								&& file.getName().contains("irxmls_")
								&& !file.getName().contains(
										"irxmls_" + localIrXmlVersion) ? true
								: false);
					}
				};
				File[] files = parent.listFiles(filter);
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						File logoFile = files[i];
						HttpUtils.deleteRecursively(logoFile);
					}
				}
				// Example: local 6 and server 7 start a type-20 download. Once it succeeds, 7 is
				// saved and the next version check removes irxmls_6.
				boolean updateRequired = (localIrXmlVersion != irXmlResponse.version);
				if (updateRequired) {
					Logger.error("XML update available. lets download it new one = "
							+ irXmlResponse.version
							+ " Old one = "
							+ localIrXmlVersion);
					ServerRequestTask downloadTask = new ServerRequestTask(20,
							null, irXmlDownloadListener,
							getApplicationContext(), "", "");
					downloadTask.setUseWakeLock(false);
					downloadTask.execute(new Void[0]);
				} else {
					// Same version: record the check time so the next one waits a full interval.
					AppPreferences.saveIrXmlDownloadTime(getApplicationContext());
					synchronized (updateIntervalMillis) {
						irXmlUpdating = false;
					}
				}
			} else {
				Logger.error("Failed to get IR XML version");
				synchronized (updateIntervalMillis) {
					irXmlUpdating = false;
				}
			}
			return 0;
		}

		public void cancel() {
			synchronized (updateIntervalMillis) {
				irXmlUpdating = false;
			}
		}
	};

	/**
	 * Static: true from the start of a version check until its chain ends, so overlapping checks
	 * from several activities are refused.
	 */
	private static Boolean irXmlUpdating = Boolean.valueOf(false);

	public final void checkIrXmlUpdate() {
		synchronized (updateIntervalMillis) {
			if (!irXmlUpdating) {
				long currMillis = System.currentTimeMillis();
				long irXmlDownloadTime = AppPreferences
						.getIrXmlDownloadTime(getApplicationContext());
				// Example: last download at time t, so a call at t + 23 h does nothing and a call
				// at t + 24 h starts a check.
				if (currMillis - irXmlDownloadTime >= updateIntervalMillis) {
					ServerRequestTask downloadTask = new ServerRequestTask(19,
							null, irXmlVersionListener, getApplicationContext(),
							"", "");
					downloadTask.setUseWakeLock(false);
					downloadTask.execute(new Void[0]);
					synchronized (updateIntervalMillis) {
						// Set inside the outer lock right after starting, so a concurrent caller
						// blocked on the monitor sees true; the inner lock re-enters the same
						// monitor.
						irXmlUpdating = true;
					}
				}
			}
		}
	}
}
