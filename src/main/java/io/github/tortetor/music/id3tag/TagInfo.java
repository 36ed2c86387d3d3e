/*
 * Holds the values read from one audio file's tag; the editing screen compares its edits with the
 * artist, album and title and updates those three after a successful write. The other six values
 * are set only by the constructor and are never read back.
 */
package io.github.tortetor.music.id3tag;

public class TagInfo {

	private String album;
	private String artist;
	private String title;

	private String albumArtist;
	private String genre;
	private String year;
	private String comment;
	private String track;
	private String trackTotal;

	public TagInfo(String artist, String album, String title, String albumArtist, String genre, String year, String comment, String track, String trackTotal) {
		this.artist = artist;
		this.album = album;
		this.title = title;

		this.albumArtist = albumArtist;
		this.genre = genre;
		this.year = year;

		this.comment = comment;
		this.track = track;
		this.trackTotal = trackTotal;
	}

	public String getAlbum() {
		return this.album;
	}

	public String getArtist() {
		return this.artist;
	}

	public String getTitle() {
		return this.title;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
