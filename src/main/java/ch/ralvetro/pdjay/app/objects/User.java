/*
 * Keeps a guest's id and the time of each of their votes; the no-argument constructor makes a
 * random UUID id, and equality, hashing and toString all go by the id alone.
 */
package ch.ralvetro.pdjay.app.objects;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class User {

	private String id;
	/**
	 * Time of each vote in milliseconds, oldest first.
	 */
	private List<Long> votes = new ArrayList<Long>();

	public User() {
		this(UUID.randomUUID().toString());
	}

	public User(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/**
	 * Returns the list field itself, so a caller sees later votes and can change the list.
	 */
	public List<Long> getVotes() {
		return votes;
	}

	/**
	 * Appends, so the oldest vote stays first.
	 */
	public void vote() {
		votes.add(System.currentTimeMillis());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof User && id.equals(((User) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
