/*
 * Imports every .mp3 found in a chosen folder and all of its subfolders into the shared
 * SongManager, on a background thread so the dialog handler returns at once. actionPerformed
 * starts an ImportFolderThread, whose run calls addFiles. addFiles recurses into directories,
 * reads the ID3v2 tags and duration of each file, and updates the JLabel with the song count after
 * each MP3. The LicenseManager is consulted before every directory entry so the scan stops at the
 * trial limit.
 */
package ch.ralvetro.pdjay.app;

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

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;
import org.tritonus.share.sampled.file.TAudioFileFormat;

public class ImportFolderListener implements ActionListener {

	SongManager smgr = null;
	LicenseManager lmgr = null;
	JLabel lbl = null;

	public ImportFolderListener(SongManager smgr, LicenseManager lmgr, JLabel lbl) {
		super();
		this.smgr = smgr;
		this.lmgr = lmgr;
		this.lbl = lbl;
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		final JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int returnVal = chooser.showOpenDialog(null);
		
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			// Only one directory can be returned, because multi-selection is left off.
			final File file = chooser.getSelectedFile();
			ImportFolderThread importThread = new ImportFolderThread(file);
			
			importThread.start();

		}
	}
	
	private void addFiles(File folder){

		// null when the folder cannot be read; it is skipped and the import goes on
		File[] entries = folder.listFiles();
		if (entries == null) return;
		for(File d : entries){
			
			// This break ends only the current directory level; each enclosing recursive call
			// checks again on its next entry and stops there too.
			if (lmgr.isTrialLimit(smgr))
				break;
			
			System.out.println(d.getName());
			
			// Case-sensitive substring test, so a directory whose name contains ".mp3" enters this
			// branch and then also the recursion below.
			if(d.getName().contains(".mp3")){
				try {
					MP3File f = (MP3File) AudioFileIO.read(d);
					AbstractID3v2Tag v2 = f.getID3v2Tag();
					String artist = v2.getFirst(FieldKey.ARTIST);
					String album = v2.getFirst(FieldKey.ALBUM);
					if(album.equals("")) album = "Unknown";
					String title = v2.getFirst(FieldKey.TITLE);
					int duration = getDuration(d);
					String path = d.getAbsolutePath();
					
					smgr.add(title, artist, album, duration, path);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				System.out.println(smgr.toString());
				lbl.setText(smgr.getSongCount()+"");
			}
			
			// Depth-first: the contents of a subfolder are added before the remaining entries of
			// this folder.
			if(d.isDirectory()){
				
				addFiles(d);
				
			}
			
		}
		
	}
	
	/**
	 * Same conversion as in the file importer: the microseconds in the Tritonus "duration"
	 * property are divided by 1000, e.g. 180,500,000 becomes 180500 ms.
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
	
	/**
	 * Carries the chosen folder to a separate thread, so the recursive scan and any trial-limit
	 * dialogs run outside the event handler.
	 */
	class ImportFolderThread extends Thread{
		
		File file;
		
		public ImportFolderThread(File file){
			
			this.file = file;
			
		}
		
		public void run(){
			
			addFiles(file);
			
		}
		
	}
}
