/*
 * Lists the device's albums from the media store and attaches new cover art to them. The albums
 * load on a worker thread into the static AlbumDataList, which AlbumListAdapter reads directly and
 * the AlbumArt screen reaches by position. When started with the SET_ALBUMART extra, a tap asks
 * whether to attach the image that AlbumSelector stored in ALBUM_ART, and the activity finishes
 * after the write. Otherwise a tap opens AlbumArt, the context menu picks art from the internet or
 * a cropped gallery image, and the options menu fetches art for many albums at once. Art is
 * written through AlbumArtModifier.setNewAlbumArt inside AsyncTasks, and the shared static
 * SelectedAlbum tells each step which album is meant.
 */
package com.prisabex.android.albumartgrabber;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.prisabex.android.utils.CommsUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AlbumList extends Activity implements AdapterView.OnItemClickListener,
		DialogInterface.OnClickListener {
	/**
	 * Column order must match the index constants below, which getAlbums uses to read each cursor
	 * row.
	 */
	public static final String[] ALBUM_PROJECTION = new String[] { MediaStore.Audio.Albums._ID,
			MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.ALBUM_ART };

    public static final int ALBUM_ID = 0;
    public static final int ALBUM_NAME = 1;
    public static final int ALBUM_ARTIST = 2;
    public static final int ALBUM_ALBUM_ART = 3;
    
	/**
	 * Request code for the gallery crop, matched again in onActivityResult.
	 */
	private static final int ACTION_SELECT_ART = 0;

	private static final int DIALOG_PROGRESS = 1;

	private static final int CONTEXT_SELECT_GALLERY = 1;
	private static final int CONTEXT_SELECT_INTERNET = 2;
	/**
	 * Shared with AlbumListAdapter, whose count and rows come from here, and with AlbumArt by
	 * position; onCreate replaces it.
	 */
	public static List<AlbumData> AlbumDataList = null;

	private AlbumListAdapter mListAdapter = null;
	private ListView mAlbumList;
	/**
	 * True when started with SET_ALBUMART; it switches what a tap does and hides both menus.
	 */
	private boolean mSetAlbumArt = false;
	private boolean mNeedTip = true;

	/**
	 * Set when art changed elsewhere; onResume then refreshes the row at SelectedAlbum and clears
	 * it.
	 */
	public static boolean AlbumArtChanged = false;
	/**
	 * Index into AlbumDataList of the album being changed; -1 until a row is chosen, and
	 * attachImageToAlbum gives null for -1.
	 */
	public static int SelectedAlbum = -1;
	/**
	 * The newest AlbumList, used by the tasks for dialogs and toasts.
	 */
	private static Activity sContext = null;
	/**
	 * True while GettingArts runs; taps, the context menu and the options menu are all ignored
	 * meanwhile.
	 */
	private boolean mCheckingMissingArts = false;

	private static final int GET_ART_FOR_ALL = 1;
	private static final int GET_ART_FOR_NEEDED = 2;

	private static final String PREF_AL_TIP = "al_tip";

	private static final String UNKNOWN = "<unknown>";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mSetAlbumArt = getIntent().getBooleanExtra(AlbumSelector.SET_ALBUMART,
				false);

		if (mSetAlbumArt) {
			setTitle(R.string.pls_select_album);
		}

		mNeedTip = getPreferences(MODE_PRIVATE).getBoolean(PREF_AL_TIP, true);
		sContext = this;
		// Must come before setContentView below, or Android refuses the window feature.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		mAlbumList = new ListView(this);
		mAlbumList.setClickable(true);
		setContentView(mAlbumList);
		registerForContextMenu(mAlbumList);

		// Filled by GettingAlbumsTask; an empty list exists at once so the options menu can read
		// its size before loading ends.
		AlbumDataList = new ArrayList<AlbumData>();

		new GettingAlbumsTask().execute(null, null, null);

		if (mNeedTip) {

			new AlertDialog.Builder(this).setPositiveButton(R.string.ok, null)
					.setTitle(R.string.title_helptip)
					.setMessage(R.string.message_al_helptip).show();

			// The tip is marked as shown as soon as it opens, so it appears only on the first
			// launch.
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean(PREF_AL_TIP, false);
			editor.commit();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only the SelectedAlbum row's cached image is dropped, so just that cover is decoded
		// again.
		if (AlbumArtChanged) {
			updateAlbumGrid();
			AlbumArtChanged = false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (mSetAlbumArt || mCheckingMissingArts || AlbumDataList.size() == 0) {
			return super.onCreateOptionsMenu(menu);
		}

		menu.addSubMenu(Menu.NONE, GET_ART_FOR_NEEDED, 0,
				R.string.get_art_for_needed);
		menu.addSubMenu(Menu.NONE, GET_ART_FOR_ALL, 0,
				R.string.get_art_for_all);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		switch (item.getItemId()) {
		case CONTEXT_SELECT_INTERNET:
			// AlbumArt is opened with the show-art flag off, for the long-pressed row.
			SelectedAlbum = info.position;
			Intent intent = new Intent(this, AlbumArt.class);
			intent.putExtra(AlbumArt.ALBUMART_ACTION_ALBUM_POSITION, SelectedAlbum);
			intent.putExtra(AlbumArt.ALBUMART_ACTION_SHOW_ART, false);
			startActivity(intent);
			return true;
		case CONTEXT_SELECT_GALLERY:
			SelectedAlbum = info.position;
			// Asks an image picker for a square 320 by 320 crop, with the bitmap returned in the
			// "data" extra because return-data is true; onActivityResult handles it.
			intent = new Intent(Intent.ACTION_GET_CONTENT, null);
			intent.setType("image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 320);
			intent.putExtra("outputY", 320);
			intent.putExtra("noFaceDetection", true);
			intent.putExtra("scale", true);
			intent.putExtra("mediaTypes", 1);

			try {
				intent.putExtra("return-data", true);
				startActivityForResult(intent, ACTION_SELECT_ART);
			} catch (ActivityNotFoundException e) {
				Log.e("AlbumList", "Could not start gallery activity", e);
				Toast.makeText(this, R.string.cant_get_pic_info,
						Toast.LENGTH_SHORT).show();
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (mCheckingMissingArts || mSetAlbumArt) {
			return;
		}
		menu.setHeaderTitle(R.string.select_context_title);
		menu.add(Menu.NONE, CONTEXT_SELECT_INTERNET, 0, R.string.select_from_internet);

		menu.add(Menu.NONE, CONTEXT_SELECT_GALLERY, 1, R.string.select_from_gallery);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (mCheckingMissingArts) {
			return;
		}

		// Set before either branch, because the attach task and AlbumArt both read it.
		SelectedAlbum = position;
		if (mSetAlbumArt) {
			if (AlbumSelector.ALBUM_ART != null) {
				AlbumData album = AlbumDataList.get(position);
				String str = getString(R.string.set_as_the_album_art);
				String message = String.format(str, album.name);

				// Pressing OK calls onClick below, which reads and attaches the shared image.
				new AlertDialog.Builder(this).setPositiveButton(R.string.ok,
						this).setMessage(message).show();
			} else {
				Toast.makeText(this, R.string.set_art_failed,
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Intent intent = new Intent(this, AlbumArt.class);
			intent.putExtra(AlbumArt.ALBUMART_ACTION_ALBUM_POSITION, position);
			startActivity(intent);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = null;

		switch (id) {
		// Shown by AttachImageToAlbumTask before it writes and removed when it finishes.
		case DIALOG_PROGRESS:
			dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.dlg_changing));
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			break;
		}

		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ACTION_SELECT_ART:
			if (data != null) {
				AlbumSelector.ALBUM_ART = data.getData();
				Bundle extras = data.getExtras();
				if (extras != null) {
					// The cropped bitmap is written; the Uri stored above is not read on this
					// path.
					Bitmap bitmap = extras.getParcelable("data");
					if (bitmap != null) {
						new AttachImageToAlbumTask().execute(bitmap);
					}
				}
			}
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case GET_ART_FOR_ALL:
			// True fetches art for every album; false only for albums with no art file on disk.
			new GettingArts().execute(true);
			break;
		case GET_ART_FOR_NEEDED:
			new GettingArts().execute(false);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			InputStream in = getContentResolver().openInputStream(AlbumSelector.ALBUM_ART);
			Bitmap image;
			try {
				image = BitmapFactory.decodeStream(in);
			} finally {
				// openInputStream gives null when the provider has no file; decodeStream then gives
				// null too.
				if (in != null) {
					in.close();
				}
			}
			// Only an image that decodes is attached, as in onActivityResult.
			if (image != null) {
				new AttachImageToAlbumTask().execute(image);
				return;
			}
		} catch (IOException e) {
			Log.e("AlbumList", "Could not read the shared image", e);
		}
		Toast.makeText(this, R.string.set_art_failed, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Runs on a worker thread. Replaces the art of the album at SelectedAlbum, passing its current
	 * art path and id, and keeps the new path only when the write gives one. The bitmap is
	 * recycled after the write, so callers must not reuse it; the result is the new path or null.
	 */
	private String attachImageToAlbum(Bitmap image) {
		String newPath = null;
		if (SelectedAlbum == -1) {
			return newPath;
		}

		AlbumData album = AlbumDataList.get(SelectedAlbum);

		newPath = AlbumArtModifier.setNewAlbumArt(this, image,
				album.albumArtPath, album.albumId);

		if (newPath != null) {
			album.albumArtPath = newPath;
		}

		image.recycle();

		return newPath;
	}

	/**
	 * Runs on a worker thread. Rows come sorted by album name; rows whose name is null or equals
	 * "<unknown>" ignoring case are left out, so list positions do not match cursor positions.
	 */
	private void getAlbums() {
		     
		Cursor cursor = getContentResolver().query(
				MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, ALBUM_PROJECTION,
				null, null, MediaStore.Audio.Albums.ALBUM + " ASC");

		if ((cursor != null) && cursor.moveToFirst()) {
			do {
				if ((cursor.getString(ALBUM_NAME) != null)
						&& (!cursor.getString(ALBUM_NAME).equalsIgnoreCase(UNKNOWN))) {
					AlbumData album = new AlbumData();
					album.albumId = cursor.getString(ALBUM_ID);
					album.name = cursor.getString(ALBUM_NAME);
					album.artist = cursor.getString(ALBUM_ARTIST);
					album.albumArtPath = cursor.getString(ALBUM_ALBUM_ART);
					AlbumDataList.add(album);
				}
			} while (cursor.moveToNext());
		}
		// Closed here, since query leaves it to the caller; an empty result is closed too.
		if (cursor != null) {
			cursor.close();
		}

	}

	/**
	 * The first call creates the adapter and click listener; later calls drop the cache entry for
	 * the SelectedAlbum album and redraw.
	 */
	private void updateAlbumGrid() {
		if (mListAdapter == null) {
			mListAdapter = new AlbumListAdapter(this, R.layout.album_art_list);
			
			mAlbumList.setAdapter(mListAdapter);
			mAlbumList.setOnItemClickListener(this);
		} else {
			mListAdapter.notifyDataChanged(AlbumDataList.get(SelectedAlbum));
		}
	}

	/**
	 * Takes one Bitmap and returns the new art path, or null when nothing was written.
	 */
	private class AttachImageToAlbumTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {
			Bitmap image = (Bitmap) params[0];
			return attachImageToAlbum(image);
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			sContext.removeDialog(DIALOG_PROGRESS);
			if (result != null) {
				updateAlbumGrid();

				Toast.makeText(sContext, R.string.set_art_success,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(sContext, R.string.set_art_failed,
						Toast.LENGTH_SHORT).show();
			}

			// In set mode the flag makes an AlbumList resumed after this one refresh its row, and
			// this one closes.
			if (mSetAlbumArt) {
				AlbumArtChanged = true;
				finish();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			sContext.showDialog(DIALOG_PROGRESS);
		}

	}

	/**
	 * Bulk fetch. The parameter is the get-all flag; progress values are the new path or null, the
	 * index and the count; the result is how many arts were written, or null after an IOException.
	 */
	private class GettingArts extends AsyncTask<Object, Object, Object> {
		/**
		 * The list the run was started on; a recreated activity puts a new one in AlbumDataList.
		 */
		private final List<AlbumData> mAlbums = AlbumDataList;

		@Override
		protected Object doInBackground(Object... params) {
			int size = mAlbums.size();
			boolean getAll = (Boolean) params[0];
			List<String> artList;
			Bitmap image;
			String newPath = null;
			int changedSize = 0;

			for (int i = 0; i < size; i++) {
				AlbumData currentAlbum = mAlbums.get(i);
				 
				// A progress call with a null path only updates the title count.
				publishProgress(null, i, size);
				// Unless fetching for all albums, skip those whose art file already exists
				if (!getAll) {
					if ((currentAlbum.albumArtPath != null)
							&& new File(currentAlbum.albumArtPath).exists()) {
						continue;
					}
				}

				try {
					// Searches by trimmed album name and artist and only the first candidate is
					// downloaded.
					artList = AlbumArtRetriever.getAlbumArtCandidates(
							currentAlbum.name.trim(), currentAlbum.artist,
							true);

					if (artList.size() == 0) {
						continue;
					}

					image = CommsUtils.loadImageFromNetwork(artList.get(0));

					if (image != null) {
						newPath = AlbumArtModifier.setNewAlbumArt(
								sContext, image,
								currentAlbum.albumArtPath, currentAlbum.albumId);

						image.recycle();

						if (newPath != null) {
							publishProgress(newPath, i, size);
							changedSize++;
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					// One IOException ends the whole run; the null result makes onPostExecute show
					// a network error.
					return null;
				}
			}

			return changedSize;
		}

		@Override
		protected void onPreExecute() {
			AlbumList.this.setProgressBarIndeterminateVisibility(true);
			AlbumList.this.setTitle(R.string.gettting_albumarts);
			// Cleared again in onPostExecute.
			mCheckingMissingArts = true;

			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			AlbumList.this.setProgressBarIndeterminateVisibility(false);
			mCheckingMissingArts = false;
			AlbumList.this.setTitle(R.string.app_name);

			if (result != null) {
				Integer changedSize = (Integer) result;
				if (changedSize == null) {
					changedSize = 0;
				}
				String message = changedSize.toString() + " "
						+ sContext.getString(R.string.albumarts_generated);
				Toast.makeText(sContext, message, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(sContext, R.string.network_error,
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			if (values != null) {
				int i = (Integer) values[1];
				int size = (Integer) values[2];

				// The title is reset to its base text first, so counts do not pile up; at i = 2 of
				// 10 it reads the base title plus "3 of 10".
				AlbumList.this.setTitle(R.string.gettting_albumarts);
				String currentTitle = AlbumList.this.getTitle().toString();
				String progress = String.valueOf(i + 1) + " of " + size;
				AlbumList.this.setTitle(currentTitle + " " + progress);

				String newPath = (String) values[0];

				if (newPath != null) {
					// The path is stored on the UI thread, into the list this run started with.
					mAlbums.get(i).albumArtPath = newPath;

					mListAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Loads the albums off the UI thread, then builds the adapter in onPostExecute.
	 */
	private class GettingAlbumsTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			getAlbums();
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AlbumList.this.setProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			updateAlbumGrid();
			AlbumList.this.setProgressBarIndeterminateVisibility(false);
		}
	}
}
