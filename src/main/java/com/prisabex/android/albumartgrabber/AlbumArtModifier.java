package com.prisabex.android.albumartgrabber;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.prisabex.android.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Class dedicated to performing low level work with album art. */
public class AlbumArtModifier {
	/**
	 * Column names of the media store album art table that the insert below fills.
	 */
	private static final String   sAlbumArtPath = "_data";
	private static final String   sAlbumArtId = "album_id";
	private static final Uri      sArtworkUri = Uri.parse("content://media/external/audio/albumart");
	private static final String   sAlbumThumbPath = "/albumthumbs/";

	/**
	 * Replace the current album art with the given bitmap.
	 * @param src the bitmap from which the art will be created
	 * @param currentArt the path to the current art file (null if no file exists)
	 * @param albumId the id of the album whose art we're changing
	 * @return the path of the written art file, or null on failure
	 */
	public static String setNewAlbumArt(Context context, Bitmap src, String currentArt, String albumId){
		// An existing file is overwritten in place, so its media store row keeps pointing at valid
		// art.
		String newArt = createAlbumArtThumb(src, currentArt);

		// Only worry about adding a new reference if we didn't have an existing
		// thumb, and if the file was saved with no problems.
		if (newArt != null && currentArt == null){
			ContentValues values = new ContentValues();
			values.put(sAlbumArtId, albumId);
			values.put(sAlbumArtPath, newArt);
			context.getContentResolver().insert(sArtworkUri, values);
		}
		return newArt;
	}

	/**
	 * Generate the thumbnail file for the given album art bitmap.
	 * @param bm The thumbnail.
	 * @param out The output file
	 */
	public static String createAlbumArtThumb(Bitmap bm, String out) {
	    // Returns the written path, or null when the file couldn't be created or compressed. A
	    // failed compress deletes the partial file.
	    OutputStream outstream;
		try {
			// Construct the thumb file name if it doesn't exist
			if (out == null)
				out = Environment.getExternalStorageDirectory() +
					sAlbumThumbPath +
					String.valueOf(System.currentTimeMillis());

			FileUtils.ensureFileExists(out);
			outstream = new FileOutputStream(out);
			
		    // Bitmaps without a config are copied to RGB_565 before compressing
		    Bitmap out_bm = bm.getConfig() == null ?
		    		bm.copy(Bitmap.Config.RGB_565, false) : bm;
		    
			// JPEG at quality 75 on the 0 to 100 scale.
			boolean success = out_bm.compress(Bitmap.CompressFormat.JPEG, 75, outstream);

		    outstream.close();
		    if (!success) {
		        File f = new File(out);
		        f.delete();
		        out = null;
		    }
		}
		catch (FileNotFoundException e) { Log.e("AlbumArtModifier", "error creating file", e); out = null; }
		catch (IOException e) { Log.e("AlbumArtModifier", "error creating file", e); out = null; }
		return out;
	}
}
