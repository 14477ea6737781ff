/*
 * Drives AlbumArt through AlbumList as a user would: the list activity is built first, a tap or
 * context menu entry starts AlbumArt, and art() builds it from the intent the list started. The
 * tests cover picking a gallery candidate and writing it over the old art file, opening straight
 * on the gallery, and the toasts shown for no results and for an unreachable server.
 */
package com.prisabex.android.albumartgrabber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.Gallery;
import android.widget.ViewSwitcher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AlbumArtTest extends AppTest {
	private static final int SELECT_FROM_INTERNET = 0;

	/**
	 * Set by albums() and read by art(), so albums() must run before art().
	 */
	private ActivityController<AlbumList> albums;

	private AlbumList albums() {
		albums = Robolectric.buildActivity(AlbumList.class).setup();
		idle();
		return albums.get();
	}

	private AlbumArt art() {
		// Takes the next intent the list started, so this must follow the action that launched
		// AlbumArt.
		AlbumArt art = Robolectric.buildActivity(AlbumArt.class, shadowOf(albums.get()).getNextStartedActivity())
				.setup().get();
		idle();
		return art;
	}

	/** Taps the first album. */
	private AlbumArt tapAlbum() {
		list(albums()).performItemClick(list(albums.get()).getChildAt(0), 0, 0);
		return art();
	}

	/** The candidate is 320 pixels square, the size that AlbumArt scales candidates to. */
	@Test
	public void aCandidateFoundOnlineBecomesTheAlbumArt() throws Exception {
		String old = artFile("ocean.jpg", Color.YELLOW);
		media.add("Ocean Songs", "Blue Band", old);
		AlbumArt art = tapAlbum();
		assertEquals(art.getString(R.string.message_aa_helptip),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		ViewSwitcher switcher = (ViewSwitcher) art.findViewById(R.id.album_art_switcher);
		switcher.performClick();
		// Lets the candidate search finish so the gallery has items to click.
		idle();
		((Gallery) switcher.getChildAt(1)).performItemClick(null, 0, 0);
		art.findViewById(R.id.album_art_change_art_button).performClick();

		assertColour(OCEAN, BitmapFactory.decodeFile(old));
		assertEquals(art.getString(R.string.set_art_success), ShadowToast.getTextOfLatestToast());
		// Takes the list through stop and restart so its row is drawn again after the change.
		albums.pause().stop().restart().start().resume();
		idle();
		assertColour(OCEAN, rowArt(albums.get(), 0));
	}

	@Test
	public void selectFromInternetOpensStraightOnTheGallery() throws Exception {
		media.add("Ocean Songs", "Blue Band", artFile("ocean.jpg", Color.YELLOW));
		contextMenu(albums(), 0, SELECT_FROM_INTERNET);

		ViewSwitcher switcher = (ViewSwitcher) art().findViewById(R.id.album_art_switcher);

		assertEquals(1, switcher.getDisplayedChild());
		assertTrue(((Gallery) switcher.getChildAt(1)).getAdapter().getCount() > 0);
	}

	@Test
	public void noArtFoundOnlineIsTold() {
		media.add("Zebra Tunes", "Nobody", null);

		AlbumArt art = tapAlbum();

		assertEquals(art.getString(R.string.no_albumart), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anUnreachableServerIsTold() {
		// Stopped before the album is tapped, so the candidate search cannot connect. The @After
		// in AppTest stops it again.
		server.stop();
		media.add("Ocean Songs", "Blue Band", null);

		AlbumArt art = tapAlbum();

		assertEquals(art.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
	}
}
