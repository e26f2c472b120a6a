package com.evnetia.config;

import android.content.Context;

import app.log.Logger;

import com.evnetia.android.havaplayer.device.HavaEntry;
import com.evnetia.android.havaplayer.device.HavaManager;
import com.evnetia.android.havaplayer.video.VideoConnectionController;
import com.evnetia.androidplayer.R;

import java.util.Calendar;

/**
 * The Class BrandConfig.
 */
public final class BrandConfig {

	/** The OEM brand flag. */
	public static boolean oemBrand = false;

	/** The tablet. */
	public static boolean tablet = false;

	/** The paid app. */
	public static boolean paidApp = false;

	/** The service enabled. */
	public static boolean serviceEnabled = true;

	/** The mobile enabled. */
	public static boolean mobileEnabled = true;

	/** The trial. */
	public static boolean trial = true;

	/** The debug. */
	public static boolean debug = false;

	/** The partner (reseller) brand flag. */
	public static boolean partnerBrand = false;

	/** Build options of branded builds. */
	public static boolean useBoldFonts = false;
	public static boolean hideDeviceSettings = false;
	public static boolean disableUpnp = false;
	public static boolean largeFileSupport = false;

	/** The test mode. */
	public static boolean testMode = false;

	/** The offline. */
	public static boolean offline = false;

	/**
	 * Sets the service enabled.
	 *
	 * @param serviceEnabled the new service enabled
	 */
	public static void setServiceEnabled(final boolean serviceEnabled) {
		// These flags are static and shared across the whole process, with no synchronization.
		BrandConfig.serviceEnabled = serviceEnabled;
	}

	/**
	 * Sets the mobile enabled.
	 *
	 * @param mobileEnabled the new mobile enabled
	 */
	public static void setMobileEnabled(final boolean mobileEnabled) {
		BrandConfig.mobileEnabled = mobileEnabled;
	}

	/**
	 * Gets the service enabled.
	 *
	 * @return the service enabled
	 */
	public static boolean getServiceEnabled() {
		return BrandConfig.serviceEnabled;
	}

	/**
	 * Gets the mobile enabled.
	 *
	 * @return the mobile enabled
	 */
	public static boolean getMobileEnabled() {
		return BrandConfig.mobileEnabled;
	}

	/**
	 * Gets the brand name.
	 *
	 * @param context the context
	 * @return the brand name
	 */
	public static String getBrandName(final Context context) {
		// The OEM brand takes priority over the reseller brand when both are set.
		return context.getString(oemBrand ? R.string.brand_name_belkin
				: (partnerBrand ? R.string.brand_name_streambox
						: R.string.brand_name_monsoon));
	}

	/**
	 * Gets the product name.
	 *
	 * @param context the context
	 * @return the product name
	 */
	public static String getProductName(final Context context) {
		return context.getString(oemBrand ? R.string.product_name_belkin
				: R.string.product_name_monsoon);

	}

	/**
	 * Gets the mobile product name.
	 *
	 * @param context the context
	 * @return the mobile product name
	 */
	public static String getMobileProductName(final Context context) {
		return context.getString(oemBrand ? R.string.product_name_mobile_belkin
				: R.string.product_name_mobile_monsoon);

	}

	/**
	 * Gets the app title.
	 *
	 * @param context the context
	 * @return the app title
	 */
	public static CharSequence getAppTitle(final Context context) {
		// Paid and free titles apply only when the OEM brand is off.
		if (oemBrand) {
			return context.getString(R.string.product_name_belkin);
		}
		return context.getString(paidApp ? R.string.paid_app_name
				: R.string.free_app_name);
	}

	/**
	 * Gets the copyright line.
	 *
	 * @param context the context
	 * @return the copyright line
	 */
	public static Object getCopyrightLine(final Context context) {
		final String years = context
				.getString(oemBrand ? R.string.copyright_years_belkin
						: R.string.copyright_years_monsoon);

		final Calendar cal = Calendar.getInstance();
		// Only the last two digits of the year are appended, for example 2031 gives "31". Years
		// 2000 to 2009 give a single digit, such as "5".
		final int year = (cal.get(Calendar.YEAR) % 100);

		return years + year;
	}

	/**
	 * Gets the background resource.
	 *
	 * @param currentEntry the current entry
	 * @return the background resource
	 */
	public static int getBackgroundResource(final HavaEntry currentEntry) {
		// The OEM brand wins first. Otherwise an entry whose description is "EMTEC" (ignoring
		// case) picks its own background, and only then does the reseller check apply. An entry
		// with a null description throws.
		return oemBrand ? R.drawable.belkin_epg_background
				: currentEntry != null
				&& currentEntry.getDescription()
				.equalsIgnoreCase("EMTEC") ? R.drawable.background_emtec
						: (partnerBrand ? R.drawable.streambox_blankscreen_sugarloaf
								: R.drawable.blankscreen_sugarloaf);
	}

	/**
	 * Gets the channel item layout.
	 *
	 * @return the channel item layout
	 */
	public static int getChannelItemLayout() {
		return oemBrand ? R.layout.belkin_channel_item : R.layout.channel_item;
	}

	/**
	 * Gets the section header layout.
	 *
	 * @return the section header layout
	 */
	public static int getSectionHeaderLayout() {
		return oemBrand ? R.layout.belkin_section_header_item
				: R.layout.section_header_item;
	}

	/**
	 * Checks if is supported.
	 *
	 * @param context the context
	 * @return true, if is supported
	 */
	public static boolean isSupported(final Context context) {
		boolean isSupported = false;
		VideoConnectionController controller = VideoConnectionController
				.getInstance();
		final HavaManager currentHavaManager = HavaManager
				.getInstance(context);
		// The selected entry is dereferenced without a null check, so a device must be selected
		// before this is called.
		final HavaEntry selectedEntry = currentHavaManager.getSelectedEntry();

		// This needs a paid or OEM build, a controller that is not idle, and a local entry. On the
		// OEM brand the server must also be busy.
		if ((paidApp || oemBrand) && !(VideoConnectionController.isBufferIdle())
				&& !(selectedEntry.isRemote())
				&& !(oemBrand && !VideoConnectionController.canRecordTrial())) {
			isSupported = true;
		} else {
			isSupported = false;
		}
		// The result is logged at error level so it appears whatever the log level is set to.
		Logger.error("Before connection type check SUPPORTED FLAG = "
				+ isSupported);

		return isSupported;
	}

	/**
	 * Gets the country config url.
	 *
	 * @return the country config url
	 */
	public static String getCountryConfigUrl() {
		return BrandConfig.oemBrand ? "http://config.example/Feature/OemCountryConfig.xml"
				: "http://config.example/Feature/DefaultCountryConfig.xml";
	}

	public static boolean isEpgProviderHidden() {
		return false;
	}

	public static boolean isRecordingDisabled() {
		return false;
	}

	/**
	 * Checks if is unsupported.
	 *
	 * @return true, if is unsupported
	 */
	public static boolean isUnsupported() {
		// This always returns false, so no configuration is ever reported as unsupported.
		return false;
	}

}
