package com.prisabex.android.albumartgrabber;

import android.util.Log;

import com.prisabex.android.utils.SignedRequestsHelper;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Class which asks albumart.org for specific album art for a particular search
 * term or for a particular artist/album name combination.
 */
public class AlbumArtRetriever {
	/**
	 * The query URL used to look up thumbnails.
	 */
	private static final String sUrl = "http://www.albumart.org/index.php?"
			+ "srchkey=%s&itempage=1&newsearch=1&searchindex=Music";

	/**
	 * Number of images to fetch.
	 */
	private static int sGallerySize = 10;

	/**
	 * Get the best album art found using the given search terms.
	 * 
	 * @param search
	 *            the search terms
	 * @return the URL of a large art image
	 */
	public static String getAmazonArt(String search) throws IOException {
		// Two requests: a search limited to one item whose id is cut from between the ASIN tags,
		// then an image lookup for that id. Returns null if either step finds no match.
		String response = null;
		String largeImage = null;
		String amazonItem = null;

		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = null;

		// Strip off the common html-unfriendly characters.
		search = search.replaceAll("\"", " ").replaceAll("/", " ").replaceAll(
				":", " ").replaceAll(" ", "+");

		// Search with just a single result
		SignedRequestsHelper helper = new SignedRequestsHelper();
		Map<String, String> params = new HashMap<String, String>();
		params.put("Service", "AWSECommerceService");
		params.put("Operation", "ItemSearch");
		params.put("SearchIndex", "Music");
		params.put("Keywords", search);
		params.put("Count", "1");

		String requestUrl = helper.sign(params);

		// Make the request to get the Amazon item ID
		try {
			// Execute the request and get the ASIN from the result.
			httpget = new HttpGet(requestUrl);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			response = httpclient.execute(httpget, responseHandler);

			// The ASIN.
			int start = response.indexOf("<ASIN>");
			int end = response.indexOf("</ASIN>");

			// 6 is the length of "<ASIN>". IOException from this first request is not caught here
			// and reaches the caller.
			if (start > 0 && end > 0)
				amazonItem = response.substring(start + 6, end);
		} catch (ClientProtocolException e) {
			Log.d(e.getMessage(), e.toString());
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			Log.d("AlbumArtRetriever:getAlbumArtCandidates", e.getMessage()
					.toString());
			e.printStackTrace();
		}

		if (amazonItem == null)
			return null;

		// Construct the item lookup request
		params.clear();
		params.put("Service", "AWSECommerceService");
		params.put("Operation", "ItemLookup");
		params.put("ItemId", amazonItem);
		params.put("ResponseGroup", "Images");

		requestUrl = helper.sign(params);

		try {
			// execute the request and get the link to the large image.
			httpget = new HttpGet(requestUrl);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			response = httpclient.execute(httpget, responseHandler);

			// the URL for the largest image.
			int start = response.indexOf("<LargeImage><URL>");
			int end = response
					.indexOf("</URL><Height Units=\"pixels\">500</Height>"
							+ "<Width Units=\"pixels\">500</Width></LargeImage>");

			// 17 is the length of "<LargeImage><URL>". The end marker only matches a 500x500 pixel
			// image; any other size leaves largeImage null.
			if (start > 0 && end > 0)
				largeImage = response.substring(start + 17, end);
		} catch (ClientProtocolException e) {
			Log.d(e.getMessage(), e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			Log.d("AlbumArtRetriever:getAlbumArtCandidates", e.getMessage()
					.toString());
			e.printStackTrace();
		}

		return largeImage;
	}

	/**
	 * Request thumbnails from the server and collect them as art candidates,
	 * first searching by album and artist name together, then by artist name
	 * and finally by album name alone, as long as fewer than sGallerySize
	 * candidates were found.
	 * 
	 * @param albumName
	 *            the album this is for
	 * @param albumArtist
	 *            the artist of the album
	 * @param auto
	 *            whether this method is being called automatically from
	 *            scanning
	 * @return the URLs of the art candidates
	 */
	public static List<String> getAlbumArtCandidates(String albumName,
			String albumArtist, boolean auto) throws IOException {
		List<String> arts = new ArrayList<String>();

		// sGallerySize is static, so this also sets the per-search limit used by the private
		// overload.
		if (auto)
			sGallerySize = 1;
		else
			sGallerySize = 10;

		// Search for albums by name and artist
		List<String> artsBoth = getAlbumArtCandidates(albumName + " "
				+ albumArtist);
		// Each stage appends at most sGallerySize minus the current size. For example, 4 from this
		// search plus 9 from the artist search adds 6 more, reaching 10, and the album-name search
		// is skipped.
		int artsBothSize = artsBoth.size();
		int len = 0;

		if (artsBothSize > 0) {
			len = arts.size();
			// Fill up until the end of the gallery
			for (int j = 0; j < sGallerySize - len && j < artsBothSize; ++j)
				arts.add(artsBoth.get(j));
		}

		// If we didn't get enough - search by artist name
		if (arts.size() < sGallerySize) {
			List<String> artsArtist = getAlbumArtCandidates(albumArtist);
			int artsArtistSize = artsArtist.size();

			if (artsArtistSize > 0) {
				len = arts.size();
				for (int j = 0; j < sGallerySize - len && j < artsArtistSize; ++j)
					arts.add(artsArtist.get(j));
			}
		}

		// If that still didn't get enough, search by album name alone
		if (arts.size() < sGallerySize) {
			List<String> artsName = getAlbumArtCandidates(albumName);
			int artsNameSize = artsName.size();
			
			if (artsNameSize > 0) {
				len = arts.size();
				for (int j = 0; j < sGallerySize - len && j < artsNameSize; ++j)
					arts.add(artsName.get(j));
			}
		}

		return arts;
	}

	/**
	 * Submit a search query to albumart.org and collect all results. We're only
	 * interested in the full-size album art in the results, picked out of the
	 * HTML response.
	 * 
	 * @param search
	 *            the search terms
	 * @return a set of art candidate
	 */
	private static List<String> getAlbumArtCandidates(String search)
			throws IOException {
		// Quotes, slashes and colons become spaces, then the terms are URL encoded, spaces as '+'.
		// For example "Red/Blue: One & Two" becomes "Red+Blue++One+%26+Two".
		String response = null;
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = null;
		List<String> arts = new ArrayList<String>();

		// Strip off the common html-unfriendly characters.
		search = URLEncoder.encode(search.replaceAll("\"", " ").replaceAll("/", " ").replaceAll(
				":", " "), "UTF-8");

		// Construct the search request
		String requestUrl = String.format(sUrl, search);

		try {
			// Execute the request and get the list of art candidates.
			httpget = new HttpGet(requestUrl);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			// BasicResponseHandler throws for statuses of 300 and above. The exception is caught
			// below, giving an empty list.
			response = httpclient.execute(httpget, responseHandler);

			int start = 0;
			int end = 0;
			int count = 0;

			start = response.indexOf("http://ecx.images-amazon.com/images/",
					start);
			// The URL is taken to run up to the next ".jpg"; end + 4 keeps the extension.
			end = response.indexOf(".jpg", start);

			// Search through the response to pick out the high resolution JPEG
			// images and skip the low - resolution GIFs and the proprietary
			// thumbnails.
			// Also omit the "no-cover-art" image from the results.
			while (start > 0 && end > 0 && count <= sGallerySize) {
				String url = response.substring(start, end + 4);

				// The ".gif" test also drops a span that starts at a GIF and runs on to a later
				// ".jpg".
				if (!url
						.equalsIgnoreCase("http://ecx.images-amazon.com/images/I/11J2DMYABHL.jpg")
						&& !arts.contains(url)
						&& url.indexOf("._SL160_.jpg") < 0
						&& url.indexOf(".gif") < 0) {
					arts.add(url);
					++count;
				}

				// Searching from end moves past the URL just read, so it isn't matched again.
				start = response.indexOf("http://ecx.images-amazon.com/images/",
						end);
				end = response.indexOf(".jpg", start);
			}
		} catch (ClientProtocolException e) {
			Log.d(e.getMessage(), e.toString());
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			Log.d("AlbumArtRetriever:getAlbumArtCandidates", e.getMessage()
					.toString());
			e.printStackTrace();
		}

		return arts;
	}
}
