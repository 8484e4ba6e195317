/*
 * Pairs a song with its vote count and the voting users, ordered so that sorting puts the
 * most-voted songs first.
 */
package ch.ralvetro.pdjay.app.objects;

import java.util.ArrayList;
import java.util.List;

public class TopListEntry implements Comparable<TopListEntry> {
	Song song;
	int votes = 0;
	List<User> userlist = new ArrayList<User>();

	public TopListEntry(Song song) {
		super();
		this.song = song;
		this.votes = 0;
	}

	public int getVotes() {
		return votes;
	}

	public Song getSong() {
		return song;
	}

	public void vote(User user) {
		votes++;
		userlist.add(user);
	}

	public List<User> getUsers() {
		return userlist;
	}

	@Override
	public int compareTo(TopListEntry o) {
		// The comparison is reversed: 5 votes against 3 returns -1, so the 5-vote entry sorts
		// ahead.
		if (this.getVotes() < o.getVotes()) {
			return 1;
		} else if (o.getVotes() < this.getVotes()) {
			return -1;
		} else {
			return 0;
		}
	}

}
