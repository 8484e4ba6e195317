/*
 * Lets the user pick MP3 files and M3U playlists in a dialog, then adds each track's ID3v2 artist,
 * album and title, its duration and its absolute path to the shared SongManager. actionPerformed
 * walks the selection and expands playlists through PlaylistParser. It hands every track to
 * readMP3, which reads the tags and calls getDuration. The LicenseManager is asked before each
 * track, so unlicensed imports stop at the trial limit, and the JLabel shows the song count once
 * the loop ends.
 */
package ch.ralvetro.pdjay.app;

import ch.ralvetro.pdjay.app.utils.PlaylistParser;
import ch.ralvetro.pdjay.app.utils.PlaylistType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;
import org.tritonus.share.sampled.file.TAudioFileFormat;

public class ImportFilesListener implements ActionListener {

	/**
	 * Shared with the creator of this listener: songs are added to smgr, lmgr decides the trial
	 * limit, and lbl receives the song count as text.
	 */
	SongManager smgr = null;
	LicenseManager lmgr = null;
	JLabel lbl = null;

	public ImportFilesListener(SongManager smgr, LicenseManager lmgr, JLabel lbl) {
		super();
		this.smgr = smgr;
		this.lmgr = lmgr;
		this.lbl = lbl;
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		// Datei auswählen
		final JFileChooser chooser = new JFileChooser();
		FileNameExtensionFilter filter = new FileNameExtensionFilter("Music Playlists & Files",
				"mp3", "m3u");
		chooser.setFileFilter(filter);
		chooser.setMultiSelectionEnabled(true);
		// Blocks until the dialog closes, and the whole import then runs on the calling thread
		// before actionPerformed returns.
		int returnVal = chooser.showOpenDialog(null);

		if (returnVal == JFileChooser.APPROVE_OPTION) {

			for (File file : chooser.getSelectedFiles()) {

				// Checked before every selected entry, so once the library holds 10 or more songs
				// without a valid license, the rest of the selection is ignored; isTrialLimit also
				// shows its warning dialog each time it returns true.
				if (lmgr.isTrialLimit(smgr))
					break;

				// Case-sensitive substring test on the name, so a file named "Song.MP3" matches
				// neither branch and is skipped.
				if (file.getName().contains(".mp3"))
					readMP3(file);
				else if (file.getName().contains(".m3u")) {
					
					PlaylistParser plsParser = new PlaylistParser();
					// Each playlist entry gets its own limit check because one playlist can hold
					// many tracks; this break only leaves the playlist, and the outer check then
					// ends the whole loop.
					for(File fileFromPlaylist : plsParser.parse(PlaylistType.M3U, file)) {
						if (lmgr.isTrialLimit(smgr))
							break;
						else
							readMP3(fileFromPlaylist);
					}
				}
			}

			System.out.println(smgr.toString());
			lbl.setText(smgr.getSongCount() + "");
		}
	}

	// einfügen eines mp3 files in die mp3 liste
	private void readMP3(File file) {
		// Any failure while reading tags or duration lands in one of the catches below, so the
		// file is skipped with a stack trace and nothing is added.
		try {

			MP3File f = (MP3File) AudioFileIO.read(file);
			AbstractID3v2Tag v2 = f.getID3v2Tag();
			// Turns a file without an ID3v2 tag into a TagException, so the catch below skips it
			// rather than adding an empty entry.
			if (v2 == null) throw new TagException("No ID3v2 tag: " + file);
			String artist = v2.getFirst(FieldKey.ARTIST);
			String album = v2.getFirst(FieldKey.ALBUM);
			// Only an empty album gets a replacement; empty artist or title strings are stored as
			// they are.
			if(album.equals("")) album = "Unknown";
			String title = v2.getFirst(FieldKey.TITLE);
			// Milliseconds, as computed by getDuration.
			int duration = getDuration(file);
			String path = file.getAbsolutePath();

			smgr.add(title, artist, album, duration, path);
		} catch (CannotReadException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (TagException e1) {
			e1.printStackTrace();
		} catch (ReadOnlyFileException e1) {
			e1.printStackTrace();
		} catch (UnsupportedAudioFileException e1) {
			e1.printStackTrace();
		} catch (InvalidAudioFrameException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the length in milliseconds from the "duration" property of a Tritonus
	 * TAudioFileFormat, which holds microseconds; e.g. 215,000,000 µs divided by 1000 gives 215000
	 * ms. Formats of any other class are rejected with UnsupportedAudioFileException, so readMP3
	 * skips the file.
	 */
	private int getDuration(File file) throws UnsupportedAudioFileException,
			IOException {

		AudioFileFormat fileFormat = AudioSystem.getAudioFileFormat(file);

		if (fileFormat instanceof TAudioFileFormat) {
			Map properties = ((TAudioFileFormat) fileFormat).properties();
			Long microseconds = (Long) properties.get("duration");
			return (int) (microseconds / 1000);
		} else {
			throw new UnsupportedAudioFileException();
		}
	}
}
