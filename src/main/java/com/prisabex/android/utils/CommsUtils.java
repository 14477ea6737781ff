/*
 * Opens a stream on the URL, decodes its bytes into a Bitmap, and closes the stream in finally
 * whether decoding returns a bitmap, returns null or throws.
 */
package com.prisabex.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class CommsUtils {

  /**
   * Downloads the image at the given URL and decodes it; null when the data is no image.
   */
  public static Bitmap loadImageFromNetwork(String url) throws IOException {

    InputStream in = new URL(url).openStream();

    try {

      return BitmapFactory.decodeStream(in);

    } finally {

      in.close();
    }
  }
}
