/*
 * Drives the main window through Gui's helpers and checks what a user sees: the start warning,
 * buttons and menus, importing single files, playlists and whole folders, saving and loading a
 * playlist, and the song viewer's list, search and removal. Imported songs are compared as
 * title/artist/album strings from library() and through the song count label.
 */
package ch.ralvetro.pdjay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ch.ralvetro.pdjay.app.objects.Song;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.Test;

public class MainWindowTest extends Gui {

	/**
	 * The frame is made visible on the event thread so isShowing holds for its buttons; the
	 * licence warning was captured while the window was built.
	 */
	@Test
	public void startWarnsAndShowsButtonsAndMenus() throws Exception {
		onEdt(() -> {
			frame.setVisible(true);
			return null;
		});
		assertTrue(messages.contains(TEXT.getString("no_invalid_license")));
		for (String key : new String[] { "music_start", "music_stop", "import_files", "server_start", "server_stop",
				"import_folder", "usermanager", "music_player", "song_viewer", "exit" }) {
			assertTrue(key, button(key).isShowing());
		}
		JMenuBar bar = frame.getJMenuBar();
		List<String> menus = new ArrayList<String>();
		for (int i = 0; i < bar.getMenuCount(); i++) {
			menus.add(bar.getMenu(i).getText());
		}
		assertEquals(Arrays.asList("Playlist", TEXT.getString("music"), "Server", TEXT.getString("user"),
				TEXT.getString("license")), menus);
		assertNotNull(item(frame, TEXT.getString("usermanager")));
	}

	@Test
	public void importFilesFromMenuReadsTagsAndPlaylist() throws Exception {
		// This playlist holds an absolute path followed by an empty line; the expected set gets
		// exactly one song from it.
		File absolute = tmp.newFile("absolute.m3u");
		Files.write(absolute.toPath(), Arrays.asList(new File(MUSIC, "sub/cover.mp3").getAbsolutePath(), ""));
		choose(new File(MUSIC, "song1.mp3"), new File("src/test/resources/untagged.mp3"), new File(MUSIC, "list.m3u"),
				absolute);
		click(item(frame, TEXT.getString("import_files")));
		assertEquals(new TreeSet<String>(Arrays.asList("First Light/Alpha Band/Dawn", "Second Wind/Alpha Band/Dawn",
				"Third Rail/Beta Crew/Night", "Covered/Gamma/Art")), library());
		assertEquals("4", songCount());
	}

	@Test
	public void importStopsAtTrialLimit() throws Exception {
		// Eleven copies are chosen but only ten are kept, and the trial limit message is shown.
		importCopies(11);
		assertEquals(10, smgr.getSongCount());
		assertTrue(messages.contains(TEXT.getString("triallimit")));
	}

	@Test
	public void importFolderTakesSubfolders() throws Exception {
		choose(MUSIC);
		click(button("import_folder"));
		// The count is awaited rather than read at once, as the folder import may finish after the
		// click returns.
		assertTrue(await(() -> "4".equals(songCount())));
		assertTrue(library().containsAll(Arrays.asList("Covered/Gamma/Art", "Third Rail/Beta Crew/Night")));
	}

	@Test
	public void playlistComesBackAndOtherClassesAreRefused() throws Exception {
		choose(new File(MUSIC, "list.m3u"));
		click(button("import_files"));
		Set<String> songs = library();
		// Saved without an extension; the load below opens the same name with .pdjpl added.
		File party = new File(tmp.getRoot(), "party");
		choose(party);
		click(item(frame, TEXT.getString("plsave")));

		// Builds a new window and SongManager, so the playlist is loaded into an empty library.
		start();
		choose(new File(party.getPath() + ".pdjpl"));
		click(item(frame, TEXT.getString("plload")));
		assertEquals(songs, library());

		// A serialized list of dates is not a playlist; loading it must leave the very same song
		// list object in place.
		File other = tmp.newFile("other.pdjpl");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(other))) {
			out.writeObject(new ArrayList<Date>(Arrays.asList(new Date())));
		}
		List<Song> before = smgr.getSongList();
		choose(other);
		click(item(frame, TEXT.getString("plload")));
		assertSame(before, smgr.getSongList());
		assertEquals(songs, library());
	}

	@Test
	public void songViewerListsSearchesAndRemoves() throws Exception {
		choose(new File(MUSIC, "song1.mp3"), new File(MUSIC, "list.m3u"));
		click(button("import_files"));
		SongViewer viewer = open(button("song_viewer"), SongViewer.class);
		MusicViewer player = open(button("music_player"), MusicViewer.class);
		JTable table = find(viewer.getContentPane(), JTable.class, null);
		JButton remove = find(viewer.getContentPane(), JButton.class, TEXT.getString("remove"));
		// After Play and the first Remove all three imported songs are still listed, and rows
		// follow the song list's order with the id in column 0.
		click(find(viewer.getContentPane(), JButton.class, TEXT.getString("play")));
		click(remove);
		assertEquals(3, table.getRowCount());
		assertEquals(smgr.getSongList().get(2).getId().toString(), table.getValueAt(2, 0));
		JTextField search = find(viewer.getContentPane(), JTextField.class, null);
		// Search matches case-insensitively on the artist as well as the title: beta finds Third
		// Rail by Beta Crew, and WIND finds Second Wind.
		onEdt(() -> {
			search.setText("beta");
			return null;
		});
		assertEquals(1, table.getRowCount());
		assertEquals("Third Rail", table.getValueAt(0, 1));
		onEdt(() -> {
			search.setText("WIND");
			table.setRowSelectionInterval(0, 0);
			return null;
		});
		assertEquals("Second Wind", table.getValueAt(0, 1));
		click(remove);
		assertEquals(new TreeSet<String>(Arrays.asList("First Light/Alpha Band/Dawn", "Third Rail/Beta Crew/Night")),
				library());
		// Both the viewer's and the main window's count labels follow the removal.
		assertEquals("2", Gui.<JLabel>field(viewer, "lblSongCount").getText());
		assertEquals("2", songCount());
		click(find(player.getContentPane(), JButton.class, TEXT.getString("vote_random")));
		assertEquals("Third Rail", Gui.<JTable>field(window, "table").getValueAt(0, 0));
	}
}
