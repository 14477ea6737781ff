// Stand-in for the device's media store provider (authority "media"): the albums table that
// AlbumList queries and the album art table that AlbumArtModifier inserts into, in an in-memory
// SQLite database. Register it with Robolectric.setupContentProvider(MediaStoreProvider.class,
// "media"), then seed it with add().
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class MediaStoreProvider extends ContentProvider {
	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT, artist TEXT, album_art TEXT)");
		return true;
	}

	/** Adds an album and returns its id. */
	public long add(String album, String artist, String albumArt) {
		ContentValues values = new ContentValues();
		values.put("album", album);
		values.put("artist", artist);
		values.put("album_art", albumArt);
		return mDb.insert("albums", null, values);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		if (!uri.getPath().equals("/external/audio/albums")) {
			return null;
		}
		return mDb.query("albums", projection, selection, selectionArgs, null, null, sortOrder);
	}

	/** An album art row sets that album's album_art. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (!uri.getPath().equals("/external/audio/albumart")) {
			return null;
		}
		ContentValues art = new ContentValues();
		art.put("album_art", values.getAsString("_data"));
		mDb.update("albums", art, "_id = ?", new String[] { values.getAsString("album_id") });
		return uri.buildUpon().appendPath(values.getAsString("album_id")).build();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Update and delete change no row and always return 0 in this stub, unlike the device's
		// media store, which applies them to the matching rows.
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
