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

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AlbumSelectorTest extends AppTest {
	@Test
	public void aSharedImageBecomesTheArtOfTheChosenAlbum() throws Exception {
		long id = media.add("Ocean Songs", "Blue Band", null);
		Uri image = Uri.fromFile(new File(artFile("shared.jpg", Color.MAGENTA)));
		Robolectric.buildActivity(AlbumSelector.class, new Intent(Intent.ACTION_SEND).setType("image/*")
				.putExtra(Intent.EXTRA_STREAM, image)).create();
		AlbumList albums = Robolectric.buildActivity(AlbumList.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		idle();
		assertEquals(albums.getString(R.string.pls_select_album), albums.getTitle());

		list(albums).performItemClick(list(albums).getChildAt(0), 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(albums.getString(R.string.set_as_the_album_art, "Ocean Songs"), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertColour(Color.MAGENTA, BitmapFactory.decodeFile(artInMediaStore(id)));
		assertEquals(albums.getString(R.string.set_art_success), ShadowToast.getTextOfLatestToast());
		assertTrue(albums.isFinishing());
	}

	@Test
	public void anIntentWithNoImageIsToldAndStartsNothing() {
		AlbumSelector selector = Robolectric.buildActivity(AlbumSelector.class, new Intent(Intent.ACTION_SEND))
				.create().get();

		assertEquals(selector.getString(R.string.cant_get_pic_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
