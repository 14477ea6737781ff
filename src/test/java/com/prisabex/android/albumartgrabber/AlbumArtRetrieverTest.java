/*
 * Runs AlbumArtRetriever against the ArtServer catalogue. Gallery searches must keep only
 * full-size, distinct images, scan searches keep the single best match, and getAmazonArt returns
 * an album's large cover URL or null.
 */
package com.prisabex.android.albumartgrabber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class AlbumArtRetrieverTest extends AppTest {
	private static final String IMAGES = "http://ecx.images-amazon.com/images/I/";

	@Test
	public void theStagesFillTheGalleryWithFullImagesOnly() throws Exception {
		// "Nothing Choir" finds only the no-cover image; "Choir" finds 11 albums, each listed
		// twice beside its thumbnail and followed by a GIF.
		List<String> arts = AlbumArtRetriever.getAlbumArtCandidates("Nothing", "Choir", false);

		// Eleven albums match but ten are expected, so the list must stop at ten.
		assertEquals(10, arts.size());
		// Each full image is linked twice on the page, so equal sizes show the duplicates were
		// dropped.
		assertEquals(10, new HashSet<String>(arts).size());
		for (String art : arts) {
			// The ._SL160_ suffix marks the server's thumbnails.
			assertFalse(art, art.contains("._SL160_") || art.equals(IMAGES + "11J2DMYABHL.jpg"));
		}
	}

	@Test
	public void aScanTakesTheBestMatchAlone() throws Exception {
		List<String> arts = AlbumArtRetriever.getAlbumArtCandidates("Ocean Songs", "Blue Band", true);

		// B00ART100 and B00ART115 are catalogue entries 0 and 15, per ArtServer.id.
		assertEquals(List.of(IMAGES + "B00ART100.jpg"), arts);
		assertEquals(List.of(IMAGES + "B00ART115.jpg"),
				AlbumArtRetriever.getAlbumArtCandidates("Ocean & Sky", "Blue Band", true));
	}

	@Test
	public void theLargeCoverOfAnAlbumIsLookedUp() throws Exception {
		assertEquals(IMAGES + "B00ART102.jpg", AlbumArtRetriever.getAmazonArt("Fire Songs Red Band"));
	}

	@Test
	public void noLargeCoverIsFoundForAnUnknownAlbum() throws Exception {
		assertNull(AlbumArtRetriever.getAmazonArt("Zebra Tunes Nobody"));
	}
}
