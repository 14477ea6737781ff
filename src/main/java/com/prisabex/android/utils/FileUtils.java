/*
 * Creates a missing file only when the first directory in its path already exists, and returns
 * true if the file exists or was created.
 */
package com.prisabex.android.utils;

import android.util.Log;

import java.io.File;
import java.io.IOException;

public class FileUtils {

  public static boolean ensureFileExists(String f) {

    boolean result = true;

    File file = new File(f);

    if ( !file.exists() ) {

      // For "/sdcard/app/log.txt" this finds index 7, so the directory checked is "/sdcard".
      int index = f.indexOf('/', 1);

      // Paths such as "log.txt" or "/log.txt" have no slash after the first character, so they
      // fail.
      if ( index < 1 ) {

	result = false;

      } else {

	// Only create the file when its top-level directory already exists
	String subdir = f.substring(0, index);

	File root = new File(subdir);

	if ( root.exists() ) {

	  file.getParentFile().mkdirs();

	  try {

	    result = file.createNewFile();

	  } catch (IOException e) {

	    result = false;

	    Log.d("FileUtils", "File creation failed for " + f);
	  }
	} else {

	  result = false;
	}
      }
    }

    return result;
  }
}
