/*
 * Collects a snapshot of the device and app for logging. getInstance lazily creates one shared
 * provider, and setActivity must be called before createClientInfo, because that method reads the
 * package manager, package name and device id through the stored activity. createClientInfo fills
 * a ClientInfo record, and logInfo writes that record as one slash-separated line through Logger.
 */
package app.log;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.evnetia.android.havaplayer.Idle;
import com.evnetia.config.BrandConfig;

import java.util.Locale;

public final class ClientInfoProvider {
	private Activity activity = null;

	private static ClientInfoProvider instance = null;

	/**
	 * Plain mutable record whose fields are all set by createClientInfo; version is left empty
	 * when the package lookup fails.
	 */
	public final class ClientInfo {

		public int reasonCode;
		public String clientId;
		public String type;
		public String version;
		public String language;
		public String osVersion;
		public int connectionType;
		public String oem;

		/**
		 * Joins the fields in declaration order, each with a short label and separated by slashes,
		 * into a single note.
		 */
		public final void logInfo() {
			String messageString = "Reason " + reasonCode;
			messageString += "/Id " + clientId;
			messageString += "/type " + type;
			messageString += "/version " + version;
			messageString += "/lang " + language;
			messageString += "/os " + osVersion;
			messageString += "/connType " + connectionType;
			messageString += "/oem " + oem;

			Logger.note(messageString);
		}
	}

	private ClientInfoProvider() {
	}

	public static ClientInfoProvider getInstance() {
		if (instance == null) {
			/* first call, create */
			instance = new ClientInfoProvider();
		}

		return instance;
	}

	public final void setActivity(Activity activity) {
		this.activity = activity;
	}

	public final ClientInfo createClientInfo(int reason) {

		ClientInfo info = new ClientInfo();
		// Reasons 1 and 2 map to 1, reasons 0 and 3 map to 0, and any other value stays -1, so
		// reason 5 is logged as -1.
		info.reasonCode = -1;

		if (reason == 1 || reason == 2) {
			info.reasonCode = 1;
		} else if (reason == 0 || reason == 3) {
			info.reasonCode = 0;
		}

		// Requires a prior setActivity with an Activity that is an Idle; without it, this cast or
		// dereference throws.
		info.clientId = "Android_" + ((Idle) activity).getClientDeviceId();

		info.type = "Android";

		try {
			PackageInfo pInfo = activity.getPackageManager().getPackageInfo(
			        activity.getPackageName(), 0);
			info.version = BrandConfig.getMobileProductName(activity.getApplicationContext()) + " " + pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			info.version = "";
			Logger.error("Unable to get client version " + e.getMessage());
			e.printStackTrace();
		}

		info.language = Locale.getDefault().getLanguage();

		info.osVersion = "Android " + Build.VERSION.RELEASE;

		// 0 when NetworkUtils reports a local network, otherwise 1.
		info.connectionType = NetworkUtils.onLocalNetwork ? 0 : 1;
		info.oem = BrandConfig.partnerBrand ? "OemPartner" : "OemDefault";

		return info;
	}

}
