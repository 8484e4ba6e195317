/*
 * Keeps the playlist library as lists of artists, albums and songs linked by ids, plus a
 * vote-ordered top list, and decides which song plays next. add deduplicates artist and album
 * before creating the song, so each song carries the stored ids; viewers look names back up
 * through getArtist and getAlbum. getNextSong takes a forced song first, then the head of the top
 * list, then a shuffled pick, and records it as the now-playing song. Observers added through
 * register receive that song on each notify, and the three library lists can be written to a file
 * and read back in a fixed order.
 */
package ch.ralvetro.pdjay.app;

import ch.ralvetro.pdjay.app.objects.Album;
import ch.ralvetro.pdjay.app.objects.Artist;
import ch.ralvetro.pdjay.app.objects.Song;
import ch.ralvetro.pdjay.app.objects.TopListEntry;
import ch.ralvetro.pdjay.app.objects.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Set;


public class SongManager extends Observable{
	private static final String PLIST_OBJECTS_PACKAGE = "ch.ralvetro.pdjay.app.objects.";
	/**
	 * loadPList accepts only primitives, these JDK value and list types, and classes under the
	 * objects package prefix; any other class in the stream stops the load.
	 */
	private static final Set<String> PLIST_CLASSES = new HashSet<String>(Arrays.asList(
			"java.util.ArrayList", "java.lang.Number", "java.lang.Integer", "java.lang.Long",
			"java.lang.Short", "java.lang.Byte", "java.lang.Double", "java.lang.Float",
			"java.lang.Boolean", "java.lang.Character", "java.lang.String"));
	
	List<Artist> artists = new ArrayList<Artist>();
	List<Album> albums = new ArrayList<Album>();
	List<Song> songs = new ArrayList<Song>();
	List<TopListEntry> toplist = new ArrayList<TopListEntry>();
	MainWindow main = null;
	
	/**
	 * Last song handed out by getNextSong; it is pushed to observers on register, remove and
	 * loadPList.
	 */
	Song nowplaying;
	/**
	 * Set from outside, by the song viewer, to jump the queue; the next getNextSong call consumes
	 * it and clears it.
	 */
	Song forcesong=null;
	
	public SongManager() {
	}
	
	public SongManager(MainWindow main) {
		this.main =main;
	}
	
	/**
	 * Returns the id of an already stored equal artist instead of the passed one, so duplicates
	 * are not added and callers always get the stored id; addAlbum and addSong follow the same
	 * rule.
	 */
	private Integer addArtist(Artist artist) {
		
		for (Artist a: artists) {
			if(a.equals(artist)) {
				return a.getId();
			}
		}
		artists.add(artist);
		return artist.getId();
	}
	
	private Integer addAlbum(Album album) {
		for (Album a: albums) {
			if(a.equals(album)) {
				return a.getId();
			}
		}
		albums.add(album);
		return album.getId();
	}
	
	private Integer addSong(Song song) {
		for (Song s: songs) {
			if(s.equals(song)) {
				return s.getId();
			}
		}
		songs.add(song);
		return song.getId();
	}
	
	public void add(String title, String artist, String album, int duration, String path) {
		Integer aid = addArtist(new Artist(artist));
		// The album is built with the artist id that addArtist returned, and the song gets both
		// stored ids.
		Integer alid = addAlbum(new Album(aid,album));
		addSong(new Song(aid, alid, title, duration, path));
	}
	
	/**
	 * Drops the song and the first top-list entry for it; the break ends the loop right after
	 * removing from the list being iterated. Any exception, including one from an unset main
	 * window, is printed and swallowed.
	 */
	public void remove(Song song) {
		try{
			songs.remove(song);
			for(TopListEntry tl: toplist) {
				if(tl.getSong().equals(song)) {
					toplist.remove(tl);
					break;
				}
			}
			// Re-sends the current song so observers such as the song viewer refresh their song
			// count.
			notify(nowplaying);
			main.updateTopList();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getArtist(Integer id) {
		for(Artist a: artists) {
			if(a.getId().equals(id)) {
				return a.getName();
			}
		}
		// Fallback text when no artist has the id, so callers never receive null.
		return "Unkown";
	}
	
	public String getAlbum(Integer id) {
		for(Album a: albums) {
			if(a.getId().equals(id)) {
				return a.getName();
			}
		}
		return "Unkown";
	}
	
	public int getSongCount() {
		return songs.size();
	}
	
	/**
	 * The forced song is looked up again by id, so it yields null if that song was removed in the
	 * meantime. The shuffle branch needs at least one stored song, because get(0) throws on an
	 * empty list.
	 */
	public Song getNextSong() {
		Song song=null;
		
		if(forcesong != null) {
			song = getSongbyId(forcesong.getId());
			forcesong = null;
		}
		else if(toplist.size() > 0) {
			song = toplist.get(0).getSong();
			// The played entry leaves the top list with its votes, and the next entry moves to the
			// head.
			toplist.remove(0);
			main.updateTopList();
		}
		else {
			// Shuffling reorders the stored songs themselves, not a copy.
			Collections.shuffle(songs);
			song = songs.get(0);
		}
		nowplaying = song;
		return song;
	}
	
	public Song getNowPlayingSong() {
		return nowplaying;
	}
	
	/**
	 * Linear search by id; returns null when no stored song matches.
	 */
	public Song getSongbyId(int id) {
		for(Song s: songs) {
			if(s.getId().equals(id)) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Returns false when the user already voted for this song, or no stored song has the id; a song
	 * not yet in the top list gets a new entry with this first vote.
	 */
	public boolean voteSong(int songId, User user) {
		Boolean voted = false;
		Boolean success = false;
		
		System.out.println("Voted Id:"+songId+" User: "+user.toString());
		
		// Every entry is scanned. voted marks that an entry for the id exists even when this user
		// had already voted, which stops a second entry from being created below.
		for(TopListEntry t: toplist) {
			Song song = t.getSong();
			if(song.getId() == songId) {
				if(!t.getUsers().contains(user)) {
					System.out.println("Got match");
					t.vote(user);
					success = true;
				}
				voted = true;
			}
		}
		
		if(!voted && getSongbyId(songId) != null) {
			TopListEntry t = new TopListEntry(getSongbyId(songId));			
			toplist.add(t);
			t.vote(user);
			success = true;
		}

		// Re-sorts by TopListEntry's natural order after every vote attempt; main must be set for
		// the refresh.
		Collections.sort(toplist);
		main.updateTopList();
		return success;
	}

	public List<TopListEntry> getTopList() {
		return toplist;
	}
	
	@Override
	public String toString() {
		String ret = "";
		for(Song s: songs) {
			ret += "sId: "+s.getId()+" Title: "+s.getName()+" aId:"+s.getArtist()+" Artist: "+
					getArtist(s.getArtist())+" albId:"+s.getAlbum()+" Album: "+getAlbum(s.getAlbum())+
					" Duration: "+s.getDuration()+" Path: "+s.getPath()+"\n";
		}
		return ret;
	}

	/**
	 * Returns 0 for a song that has no top-list entry.
	 */
	public int getVotes(Song song) {
		for(TopListEntry t: toplist) {
			if(t.getSong().getId().equals(song.getId())) {
				return t.getVotes();
			}
		}
		return 0;
	}
	
	/**
	 * These getters return the live lists, so callers see later changes, but loadPList replaces
	 * the fields, so references taken earlier then point at the old lists.
	 */
	public List<Artist> getArtistList() {
		return artists;
	}
	
	public List<Album> getAlbumList() {
		return albums;
	}
	
	public List<Song> getSongList() {
		return songs;
	}

	/**
	 * Each register overload sends the current song to every observer, not only the new one, so
	 * existing windows refresh too.
	 */
	public void register(MusicViewer mv) {
		addObserver(mv);
		if(nowplaying != null){
			notify(nowplaying);
		}
	}
	
	public void register(SongViewer sv) {
		addObserver(sv);
		if(nowplaying != null){
			notify(nowplaying);
		}
	}
	public void register(MainWindow window) {
		addObserver(window);
		if(nowplaying != null){
			notify(nowplaying);
		}
	}
	
	public void unregister(MusicViewer mv) {
		deleteObserver(mv);
	}
	
	public void unregister(SongViewer sv) {
		deleteObserver(sv);
	}
	
	/**
	 * Observable delivers only after setChanged, so both calls are needed; nothing is sent when no
	 * observer is registered.
	 */
	public void notify(Song song) {
		if (countObservers() > 0) {
			setChanged();
			notifyObservers(song);
		}
	}
	
	/**
	 * Writes artists, albums and songs as three objects in that order; the top list and the
	 * now-playing song are not stored. Errors are printed, not thrown.
	 */
	public void savePList(File file) {
		try(FileOutputStream saveFile=new FileOutputStream(file)){
			ObjectOutputStream save = new ObjectOutputStream(saveFile);
			save.writeObject(artists);
			save.writeObject(albums);
			save.writeObject(songs);
			save.close();
		}
		catch(Exception e){ e.printStackTrace(); }
	}
	
	@SuppressWarnings("unchecked")
	public void loadPList(File file) {
		try(FileInputStream saveFile=new FileInputStream(file)){
            ObjectInputStream save=openPListStream(saveFile);
           
            artists = (List<Artist>) save.readObject();
            albums = (List<Album>) save.readObject(); 
            songs = (List<Song>) save.readObject();
            save.close();
            notify(nowplaying);
		}
		catch(Exception e){ e.printStackTrace(); }
	}
	
	/**
	 * Resolves each class normally, then unwraps array types to their element type and rejects
	 * what is not primitive, listed, or under the objects package. Superclass descriptors such as
	 * Number pass through here as well; for example Song[] passes through Song, while a HashMap
	 * raises InvalidClassException.
	 */
	private static ObjectInputStream openPListStream(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				Class<?> cls = super.resolveClass(desc);
				Class<?> base = cls;
				while (base.isArray()) {
					base = base.getComponentType();
				}
				String name = base.getName();
				if (!base.isPrimitive() && !PLIST_CLASSES.contains(name) && !name.startsWith(PLIST_OBJECTS_PACKAGE)) {
					throw new InvalidClassException(desc.getName(), "Unexpected class in playlist file");
				}
				return cls;
			}
		};
	}

}
