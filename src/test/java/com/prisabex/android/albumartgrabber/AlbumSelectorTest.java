/*
 * Tests sharing an image into the app. AlbumSelector receives an ACTION_SEND intent and starts
 * AlbumList in set mode, where tapping an album asks for confirmation and the positive button sets
 * the shared file as that album's art. A shared file that is not an image and a share with no
 * stream are covered too.
 */
package com.prisabex.android.albumartgrabber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AlbumSelectorTest extends AppTest {
	/** Shares the file to the app and sets it as the art of the first album. */
	private static AlbumList share(String file) {
		Robolectric.buildActivity(AlbumSelector.class, new Intent(Intent.ACTION_SEND).setType("image/*")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(file)))).create();
		// AlbumSelector only gets create(). The intent it started is handed to a new AlbumList,
		// whose title shows set mode.
		AlbumList albums = Robolectric.buildActivity(AlbumList.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		idle();
		assertEquals(albums.getString(R.string.pls_select_album), albums.getTitle());

		list(albums).performItemClick(list(albums).getChildAt(0), 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation names the tapped album, so every caller must seed Ocean Songs as the
		// first album.
		assertEquals(albums.getString(R.string.set_as_the_album_art, "Ocean Songs"), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the posted work that writes the art before the caller asserts.
		idle();
		return albums;
	}

	@Test
	public void aSharedImageBecomesTheArtOfTheChosenAlbum() throws Exception {
		long id = media.add("Ocean Songs", "Blue Band", null);

		AlbumList albums = share(artFile("shared.jpg", Color.MAGENTA));

		assertColour(Color.MAGENTA, BitmapFactory.decodeFile(artInMediaStore(id)));
		assertEquals(albums.getString(R.string.set_art_success), ShadowToast.getTextOfLatestToast());
		// The test requires the list to finish after a successful set, ending the share.
		assertTrue(albums.isFinishing());
	}

	@Test
	public void aSharedFileThatIsNoImageLeavesTheArt() throws Exception {
		String art = artFile("ocean.jpg", Color.YELLOW);
		media.add("Ocean Songs", "Blue Band", art);
		File text = new File(Environment.getExternalStorageDirectory(), "notes.txt");
		Files.write(text.toPath(), "No image".getBytes(StandardCharsets.UTF_8));

		AlbumList albums = share(text.getPath());

		assertColour(Color.YELLOW, BitmapFactory.decodeFile(art));
		// The text file does not decode as an image, so the Ocean Songs file keeps its yellow and
		// the failure toast shows.
		assertEquals(albums.getString(R.string.set_art_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anIntentWithNoImageIsToldAndStartsNothing() {
		AlbumSelector selector = Robolectric.buildActivity(AlbumSelector.class, new Intent(Intent.ACTION_SEND))
				.create().get();

		assertEquals(selector.getString(R.string.cant_get_pic_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
