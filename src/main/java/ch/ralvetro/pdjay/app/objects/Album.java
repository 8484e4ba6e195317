package ch.ralvetro.pdjay.app.objects;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public class Album implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Ids are handed out in creation order, starting at 0.
	 */
	private static int nextId = 0;

	private Integer id;
	private Integer artist;
	private String name;

	public Album(Integer artist, String name) {
		this.id = nextId++;
		this.artist = artist;
		this.name = name;
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	// A loaded playlist keeps its ids, so new albums continue after them.
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		nextId = Math.max(nextId, id + 1);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Album && artist.equals(((Album) o).artist) && name.equals(((Album) o).name);
	}

	@Override
	public int hashCode() {
		return 31 * artist.hashCode() + name.hashCode();
	}
}
