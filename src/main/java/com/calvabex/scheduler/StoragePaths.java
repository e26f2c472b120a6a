package com.calvabex.scheduler;

import android.content.Context;
import android.os.Environment;

import app.log.Logger;

import com.evnetia.androidplayer.R;

import java.io.File;
import java.util.Random;

/**
 * Builds the storage paths used for downloaded video files.
 */
public final class StoragePaths {

  // --------------------- Static Methods ----------------------- //

  public static String getVideoDirectory(final Context context) {
    String videoDirName = "video";

    // Base is the external storage root plus the package name, ending with a separator, e.g.
    // "/sdcard/pkg/".
    String directoryPath = (new StringBuilder(String.valueOf(Environment.getExternalStorageDirectory().getPath()))).append(File.separator).append(context.getPackageName()).append(File.separator).toString();

    // Files found in a localized folder are moved into the "video" folder with a random prefix.
    if (!context.getString(R.string.RELATIVE_MP4_FILE_PATH).equals(videoDirName)) {
      File localizedVideoDirectory = new File((new StringBuilder(String.valueOf(directoryPath))).append(context.getString(R.string.RELATIVE_MP4_FILE_PATH)).toString());
      if (localizedVideoDirectory.exists()) {
        Logger.info("Localized folder name exist. lets change it");

        // The prefix keeps moved files from overwriting files of the same name already in "video",
        // e.g. "12_-7_clip.mp4". It is not guaranteed unique.
        String prefixForFile = (new StringBuilder(String.valueOf((new Random()).nextInt()))).append("_").append((new Random()).nextInt()).append("_").toString();
        File[] localizedChildren = localizedVideoDirectory.listFiles();
        for (int i = 0; (localizedChildren != null) && (i < localizedChildren.length); i++) {
          File newFile = new File((new StringBuilder(String.valueOf(directoryPath))).append(videoDirName).append(File.separator).append(prefixForFile).toString() + localizedChildren[i].getName());
          // Results of renameTo and delete are ignored; a file that fails to move stays behind,
          // and the directory then stays because it is not empty.
          localizedChildren[i].renameTo(newFile);
        }

        localizedVideoDirectory.delete();
      }
    }

    directoryPath = (new StringBuilder(String.valueOf(directoryPath))).append(videoDirName).append(File.separator).toString();
    return directoryPath;
  }

  /**
   * Returns the thumbnail size suffix as a string.
   *
   * @return A string of the size of the thumbnail in the format of "_"+size
   */
  public static String getSizeSuffix(int thumbnailSize) {
    // Sizes other than 3 and 1 give an empty suffix, so the default size has no suffix.
    String sizeSuffix = "";

    switch (thumbnailSize) {
      case 3:
        sizeSuffix = "_small";
        break;

      case 1:
        sizeSuffix = "_large";
        break;
    }
    return sizeSuffix;
  }
}
