/*
 * Tracks connected users by id and limits their votes to vote_limit within a sliding window of
 * vote_interval milliseconds. doLogin registers a user and returns a token. vote forwards the vote
 * to SongManager and records it on the user only when the song manager accepts it. Observers such
 * as UserViewer receive the user list after each change.
 */
package ch.ralvetro.pdjay.app;

import ch.ralvetro.pdjay.app.objects.Song;
import ch.ralvetro.pdjay.app.objects.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class UserManager extends Observable {
	
	SongManager smgr;
	List<User> users = new ArrayList<User>();
	
	int vote_limit = 5;
	/**
	 * Five minutes in milliseconds, 300000.
	 */
	int vote_interval = 5*60*1000;
	int maxusers = 25;
	
	public UserManager(SongManager smgr) {
		this.smgr = smgr;
	}
	
	/**
	 * Returns the id of an existing equal user instead of adding a duplicate, so observers are
	 * notified only for new users.
	 */
	public String addUser(String uuid) {
		User user = new User(uuid);
		
		/* Does the User already exists? */
		for(User u: users) {
			if(u.equals(user)) {
				return u.getId();
			}
		}
		/* Add user to userlist */
		users.add(user);
		
		/* Notify Observers */
		notify(users);
		
		/* Return User ID */
		return user.getId();
	}
	
	public User getUserbyId(String uuid) {
		for(User u: users) {
			if(u.getId().equals(uuid)) {
				return u;
			}
		}
		return null;
	}
	
	/* Login */
	public String doLogin(String uuid) {
		String user_token=null;
		long cur_time=0;
		
		/* User ID */
		user_token = "id="+addUser(uuid);
		
		/* Time */
		cur_time = System.currentTimeMillis(); 
		user_token += "#"+cur_time;
		
		return user_token;
	}
	
	public boolean isLoggedIn(String uuid) {
		for(User u: users) {
			if(u.getId().equals(uuid)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isVoteAllowed(String uuid) {
		long curtime = System.currentTimeMillis();
		int counter=0;
		
		// Only vote times after now minus the interval count; with the limit of 5, a fifth vote in
		// the last five minutes blocks the next one. Unknown users are refused.
		curtime -= vote_interval;
		
		/* Get User Votes */
		User user = getUserbyId(uuid);
		
		if(user != null) {
			List<Long> votes = user.getVotes();
			/* Calculate votes */
			for(long time: votes) {
				if(time > curtime) {
					counter++;		
				}
			}
			if(counter >= vote_limit) {
				return false;
			}
			else {
				return true;
			}
		}
		return false;
	}
	
	public boolean vote(Song song, String uuid) {
		/* Get User */
		User user = getUserbyId(uuid);
		
		// The user's vote record is updated only when SongManager accepted the vote, so a repeat
		// vote for the same song does not count against the limit.
		if(user != null && smgr.voteSong(song.getId(), user)) {
			user.vote();
			/* Notify Observer */
			notify(users);
			return true;
		}
		return false;
	}
	
	public int timeToVote(String uuid) {
		long curtime = System.currentTimeMillis();
		
		curtime -= vote_interval;
		
		/* Get User Votes */
		User user = getUserbyId(uuid);
		
		if(user != null) {
			List<Long> votes = user.getVotes();
			/* Calculate votes */
			for(long time: votes) {
				// Example: with the cutoff at now minus 300000, a vote 60000 ms ago lies 240000 ms
				// past the cutoff, giving 240 seconds. The int cast applies before the division.
				// The first vote inside the window in list order decides; an unknown user or no
				// recent votes gives 0.
				if(time > curtime) {
					/* Next time the user is able to vote */
					return (int)(time-curtime)/1000;
				}
			}
		}
		return 0;
	}
	
	public void register(UserViewer viewer) {
		addObserver(viewer);
		// users is never null here, so registering always sends the list to all observers.
		if(users != null){
			notify(users);
		}
	}
	
	public void unregister(UserViewer viewer) {
		deleteObserver(viewer);
	}
		
	public void notify(List<User> users) {
		if (countObservers() > 0) {
			setChanged();
			notifyObservers(users);
		}
	}
}
