package com.prisabex.android.albumartgrabber;

/**
 * Helper class to hold information for a particular album.
 */
public class AlbumData {
	/**
	 * The name of this album.
	 */
	public String name;
	
	/**
	 * The artist of this album.
	 */
	public String artist;
	
	/**
	 * Whether we need to scan this album again, or it's not in the database.
	 */
	public boolean needSync = true;
	
	/**
	 * The ID of the album in the android embedded database, kept as a string.
	 */
	public String albumId;
	
	/**
	 * The path to this album's art if it has one.
	 */
	public String albumArtPath;
}
