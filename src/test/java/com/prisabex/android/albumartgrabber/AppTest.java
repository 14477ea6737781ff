package com.prisabex.android.albumartgrabber;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.MediaStoreProvider;

/** The media store stand-in and the app's background tasks run in turn with the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected MediaStoreProvider media;

	@Before
	public void setUpHost() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static ListView list(AlbumList activity) {
		return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Long-presses the album's row and picks the context menu entry at the given index. */
	protected static void contextMenu(AlbumList activity, int position, int entry) {
		list(activity).getChildAt(position).performLongClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, 0);
		idle();
	}

	protected static String artInMediaStore(long albumId) {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
				MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[] { "album_art" }, "_id = ?",
				new String[] { String.valueOf(albumId) }, null);
		cursor.moveToFirst();
		String art = cursor.getString(0);
		cursor.close();
		return art;
	}

	/** Asserts that the image file is, near enough for JPEG, of the given colour. */
	protected static void assertColour(int colour, String path) {
		int pixel = BitmapFactory.decodeFile(path).getPixel(10, 10);
		assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - Color.red(colour)) < 24
				&& Math.abs(Color.green(pixel) - Color.green(colour)) < 24
				&& Math.abs(Color.blue(pixel) - Color.blue(colour)) < 24);
	}
}
