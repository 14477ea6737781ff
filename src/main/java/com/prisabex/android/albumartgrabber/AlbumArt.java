package com.prisabex.android.albumartgrabber;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.prisabex.android.utils.CommsUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Previews an album's art and lets the user pick a replacement from online candidates. The
 * switcher holds two children, the big art and then the gallery, and each showNext toggles between
 * them.
 */
public class AlbumArt extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	public static final String ALBUMART_ACTION_ALBUM_POSITION = "album_id";
	public static final String ALBUMART_ACTION_SHOW_ART = "show_art";

	private static final String PREF_AA_TIP = "aa_tip";

	/**
	 * Whether to load and show the album's current art.
	 */
	private boolean mShowArt = true;

	/**
	 * The view within which we flip between the album art and the gallery of
	 * possible images.
	 */
	private ViewSwitcher mSwitcher = null;

	/**
	 * A gallery view of the different art images found online.
	 */
	private Gallery mGallery = null;

	/**
	 * Save the last art we clicked on to replace the old art.
	 */
	private int mLastClickedPosition = -1;

	/**
	 * Our adapter for the gallery.
	 */
	private AlbumGalleryAdapter mGalleryAdapter = null;

	/**
	 * The ImageView shown in browse mode.
	 */
	private ImageView mArt = null;

	/**
	 * The album whose art we're changing now.
	 */
	private AlbumData mCurrentAlbum = null;

	/**
	 * The URLs of the entire set of art images that could be found online.
	 */
	private List<String> mArts = null;

	/**
	 * The filled out gallery.
	 */
	private List<Bitmap> mArtsBitmaps = null;

	/**
	 * The task to query and get the image arts from servers.
	 */
	private GettingArts mGettingArts = null;

	/**
	 * The button which sets the currently previewed image as the new album art.
	 */
	private Button mChangeButton = null;

	/**
	 * The text shown at the bottom of the screen together with the change
	 * button.
	 */
	private TextView mBottom = null;

	/**
	 * This activity's context.
	 */
	private Context mContext = null;

	/**
	 * Whether the help tip still has to be shown to the user.
	 */
	private boolean mNeedTip = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise the framework throws.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.album_art);

		mContext = this;
		Intent launchIntent = getIntent();

		// Get the album data
		int albumPosition = launchIntent.getExtras().getInt(ALBUMART_ACTION_ALBUM_POSITION);
		// The extra is passed straight to AlbumList.AlbumDataList.get. A missing key gives 0 from
		// Bundle.getInt.
		mCurrentAlbum = AlbumList.AlbumDataList.get(albumPosition);

		// Should the current art be shown?
		mShowArt = launchIntent.getBooleanExtra(ALBUMART_ACTION_SHOW_ART, true);

		// Append the name of the title header with the album name
		setTitle(mCurrentAlbum.name + " | " + mCurrentAlbum.artist);

		// the switcher which keeps the album art and gallery views
		mSwitcher = (ViewSwitcher) findViewById(R.id.album_art_switcher);

		// the big ImageView for the art
		mArt = new ImageView(this);

		// Stays null when mShowArt is false or the file can't be decoded, which opens the gallery
		// at once below.
		Bitmap art = null;

		if (mShowArt) {
			// Load in the current album art for this album (if it has one)
			art = BitmapFactory.decodeFile(mCurrentAlbum.albumArtPath);
			mArt.setImageBitmap(art);
		}
		// The art view is added before the gallery, so the first showNext from the art lands on
		// the gallery.
		mSwitcher.addView(mArt);

		// the gallery view
		mGallery = new Gallery(this);

		mGalleryAdapter = new AlbumGalleryAdapter(this);
		mGallery.setAdapter(mGalleryAdapter);

		mSwitcher.addView(mGallery);
		mGallery.setOnItemClickListener(this);

		mSwitcher.setOnClickListener(this);

		// Set up the change album art button
		mChangeButton = (Button) findViewById(R.id.album_art_change_art_button);
		mChangeButton.setOnClickListener(this);
		mBottom = (TextView) findViewById(R.id.album_art_bottom);

		// Buttons stay hidden until onItemClick picks a downloaded bitmap, so the change button
		// never runs with mLastClickedPosition at -1.
		showButtons(false);

		// The tip is only offered when existing art is on screen, since otherwise the gallery
		// takes over immediately.
		if (art == null)
			showGalleryView();
		else {
			// Show the help tip once
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			mNeedTip = prefs.getBoolean(PREF_AA_TIP, true);

			if (mNeedTip) {
				new AlertDialog.Builder(this).setPositiveButton(R.string.ok,
						null).setTitle(R.string.title_helptip).setMessage(
						R.string.message_aa_helptip).show();
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putBoolean(PREF_AA_TIP, false);
				// The flag is written as soon as the dialog is shown, so the tip appears once even
				// if the activity is left without pressing OK.
				prefsEditor.commit();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/** Click handlers. */
	public void onClick(View v) {
		if (v.getId() == mSwitcher.getId())
			// Clicking on the switcher flips to the gallery.
			showGalleryView();
		else if (v.getId() == mChangeButton.getId()) {
			// setNewAlbumArt writes the file on the UI thread, so the indicator only brackets a
			// blocking call.
			setProgressBarIndeterminateVisibility(true);

			// Set the new album art.
			String newArt = AlbumArtModifier.setNewAlbumArt(this,
					mArtsBitmaps.get(mLastClickedPosition),
					mCurrentAlbum.albumArtPath, mCurrentAlbum.albumId);

			setProgressBarIndeterminateVisibility(false);

			// Clean up
			finish();

			if (newArt == null)
				Toast.makeText(this, R.string.set_art_failed, Toast.LENGTH_SHORT).show();
			else {
				mCurrentAlbum.albumArtPath = newArt;
				Toast.makeText(this, R.string.set_art_success, Toast.LENGTH_SHORT).show();
				AlbumList.AlbumArtChanged = true;
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Recycle the list of bitmaps we've downloaded.
		if (mArtsBitmaps != null) {
			int len = mArtsBitmaps.size();
			for (int i = 0; i < len; ++i)
				mArtsBitmaps.get(i).recycle();
			mArtsBitmaps.clear();
		}
		super.onDestroy();
	}

	/**
	 * Start loading the art candidates if not done yet and flip the switcher
	 * to the next view.
	 */
	private void showGalleryView() {
		// fire up the task to load the gallery of art
		if (mGettingArts == null) {
			// An AsyncTask can execute only once, so the task is created on the first flip only
			// and later flips just toggle views.
			mGettingArts = new GettingArts();
			mGettingArts.execute(null, null, null);
		}

		mSwitcher.setAnimateFirstView(true);
		mSwitcher.showNext();
		showButtons(false);
	}

	/**
	 * Hide or show all the buttons - used to unclutter the screen when browsing
	 * through the art gallery.
	 * 
	 * @param show
	 *            whether to show the buttons
	 */
	private void showButtons(boolean show) {
		int vis = show ? View.VISIBLE : View.GONE;
		mChangeButton.setVisibility(vis);
		mBottom.setVisibility(vis);
	}

	/**
	 * When we click an item in the gallery we flip back to the big preview art
	 * screen, but keep track of which art in the gallery we were viewing.
	 */
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		mSwitcher.setAnimateFirstView(true);
		// The adapter count is set before downloads finish, so a clicked position can be past the
		// bitmaps loaded so far. The placeholder is then shown, the buttons stay hidden and
		// mLastClickedPosition keeps its old value.
		if (mArtsBitmaps.size() > position) {
			mArt.setImageBitmap(mArtsBitmaps.get(position));
			showButtons(true);
			mLastClickedPosition = position;
		} else
			mArt.setImageResource(R.drawable.albumart_mp_unknown);
		mSwitcher.showNext();
	}

	/**
	 * Helper class to talk to the network and load in all the album art
	 * candidates we find, updating the gallery adapter as results arrive.
	 */
	private class GettingArts extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			try {
				mArts = AlbumArtRetriever.getAlbumArtCandidates(
						mCurrentAlbum.name.trim(), mCurrentAlbum.artist.trim(), false);

				int sz = mArts.size();

				// The count is published before any download, so the gallery shows a placeholder
				// for every candidate right away.
				publishProgress(sz);

				// Convert the art images to bitmaps
				mArtsBitmaps = new ArrayList<Bitmap>();

				Bitmap full = null;

				for (int i = 0; i < sz; ++i) {
					full = CommsUtils.loadImageFromNetwork(mArts.get(i));
					// Every candidate is stretched to 320x320 whatever its aspect ratio. The
					// full-size bitmap is freed at once so only the small copies stay in memory;
					// one already 320x320 is its own copy and stays.
					Bitmap small = Bitmap.createScaledBitmap(full, 320, 320, true);
					if (small != full)
						full.recycle();
					mArtsBitmaps.add(small);
					// A null varargs array reaches onProgressUpdate as null, which marks it as a
					// "bitmap added" update.
					publishProgress((Object[]) null);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Any non-null result makes onPostExecute show the network error toast.
				return -1;
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			setProgressBarIndeterminateVisibility(true);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object result) {
			setProgressBarIndeterminateVisibility(false);
			if (result != null)
				Toast.makeText(mContext, R.string.network_error,
						Toast.LENGTH_SHORT).show();
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			if (values != null) {
				Integer sz = (Integer) values[0];

				mGalleryAdapter.setCount(sz);

				if (sz == 0)
					Toast.makeText(mContext, R.string.no_albumart,
							Toast.LENGTH_SHORT).show();
			} else {
				// The adapter gets the same list instance, so it sees every bitmap appended later.
				mGalleryAdapter.setBitmaps(mArtsBitmaps);
				super.onProgressUpdate(values);
			}
		}

	}
}
