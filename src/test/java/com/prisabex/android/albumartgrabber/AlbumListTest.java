/*
 * Tests AlbumList: which albums it lists and in what order, and that the help tip shows once. It
 * also covers setting art from a picked gallery image, the toast when no picker exists, and the
 * menu entries that fetch art for albums lacking it or for all albums, including when the list
 * activity is rebuilt before the fetch runs.
 */
package com.prisabex.android.albumartgrabber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class AlbumListTest extends AppTest {
	private static final int SELECT_FROM_GALLERY = 1;

	@Test
	public void listsNamedAlbumsSortedAndShowsTheTipOnce() throws Exception {
		media.add("Zebra Tunes", "Nobody", null);
		media.add("<unknown>", "Unknown artist", null);
		media.add(null, "No name", null);
		media.add("Fire Songs", "Red Band", artFile("fire.jpg", Color.RED));

		AlbumList activity = Robolectric.buildActivity(AlbumList.class).setup().get();
		idle();

		// Of the four rows, the "<unknown>" and null-named albums are left out, and Fire Songs
		// sorts before Zebra Tunes though it was added after it.
		assertEquals(2, AlbumList.AlbumDataList.size());
		assertEquals("Fire Songs", AlbumList.AlbumDataList.get(0).name);
		assertEquals("Zebra Tunes", AlbumList.AlbumDataList.get(1).name);
		assertColour(Color.RED, rowArt(activity, 0));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.message_al_helptip),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// A second launch in the same test must not show the tip again: one dialog in all.
		Robolectric.buildActivity(AlbumList.class).setup();
		idle();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void aPictureFromTheGalleryBecomesTheAlbumArt() {
		long id = media.add("Ocean Songs", "Blue Band", null);
		AlbumList activity = Robolectric.buildActivity(AlbumList.class).setup().get();
		idle();

		contextMenu(activity, 0, SELECT_FROM_GALLERY);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// Answers the pick with RESULT_OK and a 320-pixel red bitmap in the "data" extra.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("data", solid(320, Color.RED)));
		idle();

		String art = AlbumList.AlbumDataList.get(0).albumArtPath;
		assertColour(Color.RED, BitmapFactory.decodeFile(art));
		assertEquals(art, artInMediaStore(id));
		assertEquals(activity.getString(R.string.set_art_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noPickerOnTheDeviceIsToldAndChangesNothing() {
		long id = media.add("Ocean Songs", "Blue Band", null);
		AlbumList activity = Robolectric.buildActivity(AlbumList.class).setup().get();
		idle();
		// With activity checks on, Robolectric throws ActivityNotFoundException for an intent that
		// no installed activity resolves, as a device without a picker would.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

		contextMenu(activity, 0, SELECT_FROM_GALLERY);

		assertEquals(activity.getString(R.string.cant_get_pic_info), ShadowToast.getTextOfLatestToast());
		assertNull(artInMediaStore(id));
	}

	@Test
	public void artIsFetchedForTheAlbumsWithoutIt() throws Exception {
		String kept = artFile("fire.jpg", Color.YELLOW);
		media.add("Fire Songs", "Red Band", kept);
		long ocean = media.add("Ocean Songs", "Blue Band", null);
		AlbumList activity = Robolectric.buildActivity(AlbumList.class).setup().get();
		idle();

		menu(activity, R.string.get_art_for_needed);

		// Fire Songs already had art, so the test expects only Ocean Songs to be fetched: the Fire
		// Songs file stays yellow and the count is 1.
		assertColour(Color.YELLOW, BitmapFactory.decodeFile(kept));
		assertColour(OCEAN, BitmapFactory.decodeFile(artInMediaStore(ocean)));
		assertEquals("1 " + activity.getString(R.string.albumarts_generated), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void artIsFetchedForAllAlbums() throws Exception {
		String replaced = artFile("ocean.jpg", Color.YELLOW);
		media.add("Ocean Songs", "Blue Band", replaced);
		AlbumList activity = Robolectric.buildActivity(AlbumList.class).setup().get();
		idle();

		menu(activity, R.string.get_art_for_all);

		// The existing file is written over, so this entry fetches albums even when they already
		// have art.
		assertColour(OCEAN, BitmapFactory.decodeFile(replaced));
		assertEquals("1 " + activity.getString(R.string.albumarts_generated), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fetchingGoesOnWhenTheListIsRecreated() {
		long ocean = media.add("Ocean Songs", "Blue Band", null);
		AlbumList activity = Robolectric.buildActivity(AlbumList.class).setup().get();
		idle();
		List<Runnable> tasks = new ArrayList<Runnable>();
		// Collects AsyncTask work instead of running it, replacing AppTest's inline executor, so
		// the fetch stays queued until a new AlbumList exists. tasks.get(0) is that fetch.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);

		menu(activity, R.string.get_art_for_all);
		// Rotated: the new activity's list is still loading when the fetch runs.
		Robolectric.buildActivity(AlbumList.class).setup();
		tasks.get(0).run();
		idle();

		assertColour(OCEAN, BitmapFactory.decodeFile(artInMediaStore(ocean)));
	}
}
