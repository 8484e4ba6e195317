package ch.ralvetro.pdjay.app.objects;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public class Artist implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Ids are handed out in creation order, starting at 0.
	 */
	private static int nextId = 0;

	private Integer id;
	private String name;

	public Artist(String name) {
		this.id = nextId++;
		this.name = name;
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	// A loaded playlist keeps its ids, so new artists continue after them.
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		nextId = Math.max(nextId, id + 1);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Artist && name.equals(((Artist) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
