/*
 * Base for the app's Robolectric tests. Before each test it makes AsyncTask work run inline,
 * registers MediaStoreProvider under the media authority, starts ArtServer on the catalogue and
 * clears AlbumList.AlbumArtChanged; after each test it stops the server. The static helpers drive
 * the list activity's rows and menus and check images by colour, so the tests share this one
 * fixture.
 */
package com.prisabex.android.albumartgrabber;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.ArtServer;
import stubs.MediaStoreProvider;

/**
 * The media store and web stand-ins; the app's background tasks run in turn with the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/** The colour of Ocean Songs by Blue Band in the web stand-in's catalogue. */
	protected static final int OCEAN = 0xFF2040E0;

	protected MediaStoreProvider media;
	protected ArtServer server;

	@Before
	public void setUpHost() throws Exception {
		// Background work then runs on the calling thread, while work posted to the main looper
		// waits for idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		server = new ArtServer("stubs/catalogue.txt");
		// As in a new process.
		AlbumList.AlbumArtChanged = false;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static ListView list(AlbumList activity) {
		// Precondition: AlbumList's content view has the list as its first child; the cast fails
		// otherwise.
		return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Long-presses the album's row and picks the context menu entry at the given index. */
	protected static void contextMenu(AlbumList activity, int position, int entry) {
		list(activity).getChildAt(position).performLongClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, 0);
		idle();
	}

	/** Opens the options menu, as the menu key does, and picks the entry of the given title. */
	protected static void menu(AlbumList activity, int title) {
		activity.openOptionsMenu();
		Menu menu = shadowOf(activity).getOptionsMenu();
		// There is no break: every item whose title matches is performed, and a title with no
		// match does nothing.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().equals(activity.getString(title))) {
				menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
			}
		}
		idle();
	}

	/** Draws the art of the row at the given position. */
	protected static Bitmap rowArt(AlbumList activity, int position) {
		// 64 by 64, the same size that artFile writes.
		Bitmap row = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		((ImageView) list(activity).getChildAt(position).findViewById(R.id.album_art)).getDrawable()
				.draw(new Canvas(row));
		return row;
	}

	protected static Bitmap solid(int size, int colour) {
		Bitmap image = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		image.eraseColor(colour);
		return image;
	}

	/** Writes an art file of the given colour, as large as a row's image. */
	protected static String artFile(String name, int colour) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// JPEG at quality 90 is lossy, which is why assertColour allows a margin.
			solid(64, colour).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file.getPath();
	}

	protected static String artInMediaStore(long albumId) {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
				MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[] { "album_art" }, "_id = ?",
				new String[] { String.valueOf(albumId) }, null);
		// The album must exist: with no row, getString on the unmoved cursor throws.
		cursor.moveToFirst();
		String art = cursor.getString(0);
		cursor.close();
		return art;
	}

	/** Asserts that the image is, near enough for JPEG, of the given colour. */
	protected static void assertColour(int colour, Bitmap image) {
		int pixel = image.getPixel(10, 10);
		// Each channel must differ by less than 24. A red of 0x30 checked against 0x20 passes with
		// a gap of 16; checked against 0x48 it fails with a gap of exactly 24.
		assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - Color.red(colour)) < 24
				&& Math.abs(Color.green(pixel) - Color.green(colour)) < 24
				&& Math.abs(Color.blue(pixel) - Color.blue(colour)) < 24);
	}
}
