/*
 * Receives a shared image and hands it to the album list. The image Uri comes from the intent data
 * or, failing that, the EXTRA_STREAM extra, and is kept in the static ALBUM_ART that AlbumList
 * reads when a row is confirmed. With a Uri, AlbumList opens in set mode; without one a toast
 * shows. This activity finishes at once either way.
 */
package com.prisabex.android.albumartgrabber;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

public class AlbumSelector extends Activity {
	public static Uri ALBUM_ART = null;
	public static final String SET_ALBUMART = "set_albumart";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ALBUM_ART = getIntent().getData();
		
		if (ALBUM_ART == null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				ALBUM_ART = extras.getParcelable(Intent.EXTRA_STREAM);
			}
		}
		
		if (ALBUM_ART != null) {
			showAlbumList();
		} else {
			Toast.makeText(this, R.string.cant_get_pic_info,
					Toast.LENGTH_SHORT).show();
		}
		
		finish();
	}
	
	private void showAlbumList() {
		Intent intent = new Intent(this, AlbumList.class);
		intent.putExtra(SET_ALBUMART, true);
		startActivity(intent);
	}
}
