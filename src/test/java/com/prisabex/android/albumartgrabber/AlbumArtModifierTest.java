/*
 * Tests AlbumArtModifier.setNewAlbumArt against the MediaStoreProvider set up by AppTest. Without
 * an old path, it writes a new file under albumthumbs on external storage and records that file as
 * the album's art. With an old path, it writes the image over that file and adds no art row. Under
 * a missing top folder, it returns null.
 */
package com.prisabex.android.albumartgrabber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AlbumArtModifierTest extends AppTest {
	@Test
	public void aNewArtFileIsRegisteredInTheMediaStore() {
		long id = media.add("Ocean Songs", "Blue Band", null);

		String art = AlbumArtModifier.setNewAlbumArt(RuntimeEnvironment.getApplication(), solid(64, Color.GREEN), null,
				String.valueOf(id));

		assertTrue(art, art.startsWith(Environment.getExternalStorageDirectory() + "/albumthumbs/"));
		assertColour(Color.GREEN, BitmapFactory.decodeFile(art));
		assertEquals(art, artInMediaStore(id));
	}

	@Test
	public void anExistingArtFileIsWrittenOverWithoutANewMediaStoreRow() throws Exception {
		long id = media.add("Ocean Songs", "Blue Band", null);
		File old = new File(Environment.getExternalStorageDirectory(), "old.jpg");
		new FileOutputStream(old).close();

		String art = AlbumArtModifier.setNewAlbumArt(RuntimeEnvironment.getApplication(), solid(64, Color.GREEN),
				old.getPath(), String.valueOf(id));

		assertEquals(old.getPath(), art);
		assertColour(Color.GREEN, BitmapFactory.decodeFile(art));
		// The album was added with null art, so null here shows that no art row was inserted for
		// it.
		assertNull(artInMediaStore(id));
	}

	@Test
	public void noFileIsMadeWhenItsTopFolderIsMissing() {
		long id = media.add("Ocean Songs", "Blue Band", null);

		assertNull(AlbumArtModifier.setNewAlbumArt(RuntimeEnvironment.getApplication(), solid(64, Color.GREEN),
				"/no-such-folder/art/1.jpg", String.valueOf(id)));
		// The missing folder chain must not be created to make room for the file.
		assertTrue(!new File("/no-such-folder").exists());
	}
}
