/*
 * Caches two typefaces loaded from app assets in static fields and applies them to text views.
 * loadFonts must run before any apply method; until then the fields are null and setTypeface
 * receives null.
 */
package com.calvabex.common;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.evnetia.androidplayer.R;
import com.evnetia.config.BrandConfig;

public final class FontHelper {

	/**
	 * Static, so one load serves every caller in the process until loadFonts runs again.
	 */
	private static Typeface regularTypeface = null;
	private static Typeface boldTypeface = null;

	public static void loadFonts(AssetManager asset) {
		regularTypeface = Typeface.createFromAsset(asset, "Roboto-Regular.ttf");
		boldTypeface = Typeface.createFromAsset(asset, "Roboto-Bold.ttf");
	}

	public static void applyRegular(TextView view) {
		view.setTypeface(regularTypeface);
	}

	public static void applyBold(TextView view) {
		view.setTypeface(boldTypeface);
	}

	/**
	 * Acts only when the brand enables bold fonts. Each of the three ids is looked up under the
	 * given view and set to bold only if found, so layouts lacking some ids are accepted.
	 */
	public static void applyBoldToHeaders(View view) {
		if (BrandConfig.useBoldFonts) {
			if (view.findViewById(R.id.section_header) != null) {
				((TextView) view.findViewById(R.id.section_header))
						.setTypeface(boldTypeface);
			}
			if (view.findViewById(R.id.channel_number) != null) {
				((TextView) view.findViewById(R.id.channel_number))
						.setTypeface(boldTypeface);
			}
			if (view.findViewById(R.id.channel_name) != null) {
				((TextView) view.findViewById(R.id.channel_name))
						.setTypeface(boldTypeface);
			}
		}
	}
}
