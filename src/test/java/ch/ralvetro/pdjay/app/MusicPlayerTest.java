/*
 * Plays real MP3 files through the window's MusicPlayer and checks what the viewers and
 * SongManager show. Each test imports song1.mp3, the songs of list.m3u and sub/cover.mp3, and the
 * player is stopped afterwards, which clears its thread field so the playing thread ends. The
 * tests cover the viewer's labels and cover image, playing a chosen song, a voted song coming
 * next, pausing and resuming, stopping and an empty library.
 */
package ch.ralvetro.pdjay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.ralvetro.pdjay.app.objects.Song;
import ch.ralvetro.pdjay.app.objects.User;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MusicPlayerTest extends Gui {

	MusicPlayer player;

	@Before
	public void importSongs() throws Exception {
		// Read before the import, from the window built by Gui's start.
		player = field(window, "player");
		choose(new File(MUSIC, "song1.mp3"), new File(MUSIC, "list.m3u"), new File(MUSIC, "sub/cover.mp3"));
		click(button("import_files"));
	}

	@After
	public void stopMusic() {
		player.stop();
	}

	Song song(String title) {
		for (Song s : smgr.getSongList()) {
			if (s.getName().equals(title)) {
				return s;
			}
		}
		return null;
	}

	@Test
	public void startPlaysAndViewerShowsSongAndCover() throws Exception {
		MusicViewer viewer = open(button("music_player"), MusicViewer.class);
		click(button("music_start"));
		assertEquals(MusicPlayer.Status.playing, player.status);
		JLabel title = field(viewer, "lblSong");
		JLabel artist = field(viewer, "lblArtist");
		JLabel album = field(viewer, "lblAlbum");
		// The now-playing song is set by the player thread, so it is awaited.
		assertTrue(await(() -> smgr.getNowPlayingSong() != null));
		assertTrue(smgr.getSongList().contains(smgr.getNowPlayingSong()));
		// forcesong makes the next track Covered, whose embedded artwork is then checked by the
		// colour of one pixel.
		smgr.forcesong = song("Covered");
		click(find(viewer.getContentPane(), JButton.class, TEXT.getString("nextTrack")));
		JLabel cover = field(viewer, "lblCoverImg");
		assertTrue(await(() -> cover.getIcon() != null
				&& ((BufferedImage) ((ImageIcon) cover.getIcon()).getImage()).getRGB(40, 40) == 0xffff0000));
		assertEquals("Covered", title.getText());
		assertEquals("Gamma", artist.getText());
		assertEquals("Art", album.getText());

		// Exit while music plays shows the still_playing message, which Gui's closer answers.
		click(button("exit"));
		assertTrue(await(() -> messages.contains(TEXT.getString("still_playing"))));
		click(button("music_stop"));
		assertEquals(MusicPlayer.Status.stopped, player.status);
	}

	@Test
	public void playNowThenVotedSongPlayNext() throws Exception {
		player.play();
		SongViewer viewer = open(button("song_viewer"), SongViewer.class);
		JTable table = find(viewer.getContentPane(), JTable.class, null);
		Song pick = song("Third Rail");
		// The row is found by the id string in column 0, as the table's row order need not match
		// any title.
		for (int row = 0; row < table.getRowCount(); row++) {
			if (table.getValueAt(row, 0).equals(pick.getId().toString())) {
				table.setRowSelectionInterval(row, row);
			}
		}
		click(find(viewer.getContentPane(), JButton.class, TEXT.getString("play")));
		assertTrue(await(() -> smgr.getNowPlayingSong() == pick));

		Song voted = song("Second Wind");
		// An unknown id is refused.
		assertFalse(smgr.voteSong(-1, new User()));
		smgr.voteSong(voted.getId(), new User());
		// Ends the current song at once; the voted song plays next and leaves the top list empty.
		player.nextTrack();
		assertTrue(await(() -> smgr.getNowPlayingSong() == voted));
		assertTrue(smgr.getTopList().isEmpty());
	}

	@Test
	public void pauseHoldsSongsFollowAndStopEnds() throws Exception {
		AtomicInteger started = new AtomicInteger();
		// Counts each song that starts, as SongManager notifies its observers with every new song.
		smgr.addObserver((o, song) -> started.incrementAndGet());
		player.play();
		assertTrue(await(() -> started.get() == 1));
		player.pause();
		assertEquals(MusicPlayer.Status.paused, player.status);
		int held = started.get();
		Thread.sleep(2000);
		// While paused no song ends, so no new one starts during two seconds.
		assertEquals(held, started.get());
		player.pause();
		assertEquals(MusicPlayer.Status.playing, player.status);
		// After resuming, songs end and at least two more start.
		assertTrue(await(() -> started.get() >= held + 2));
		player.stop();
		assertEquals(MusicPlayer.Status.stopped, player.status);
		int count = started.get();
		Thread.sleep(2000);
		assertEquals(count, started.get());
	}

	@Test
	public void emptyLibraryStaysStopped() throws Exception {
		// A new window with an empty library: music_start leaves the player stopped and nothing
		// playing.
		start();
		player = field(window, "player");
		click(button("music_start"));
		assertEquals(MusicPlayer.Status.stopped, player.status);
		assertNull(smgr.getNowPlayingSong());
	}
}
