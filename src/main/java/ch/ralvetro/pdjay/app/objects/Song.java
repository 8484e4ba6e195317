package ch.ralvetro.pdjay.app.objects;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

public class Song implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Ids are handed out in creation order, starting at 0.
	 */
	private static int nextId = 0;

	private Integer id;
	private Integer artist;
	private Integer album;
	private String name;
	/**
	 * Length in milliseconds.
	 */
	private int duration;
	private String path;

	public Song(Integer artist, Integer album, String name, int duration, String path) {
		this.id = nextId++;
		this.artist = artist;
		this.album = album;
		this.name = name;
		this.duration = duration;
		this.path = path;
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Integer getArtist() {
		return artist;
	}

	public Integer getAlbum() {
		return album;
	}

	public int getDuration() {
		return duration;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Reads the first artwork embedded in the file each time; null when there is none.
	 */
	public Image getCover() {
		try {
			Tag tag = AudioFileIO.read(new File(path)).getTag();
			Artwork artwork = tag == null ? null : tag.getFirstArtwork();
			if (artwork != null) {
				return (Image) artwork.getImage();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// A loaded playlist keeps its ids, so new songs continue after them.
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		nextId = Math.max(nextId, id + 1);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Song && path.equals(((Song) o).path);
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}
}
