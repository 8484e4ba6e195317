/*
 * Reads a playlist file of a given format into the list of media files it names; M3U is the only
 * format handled.
 */
package ch.ralvetro.pdjay.app.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PlaylistParser {

	public List<File> parse(PlaylistType type, File playListFile) {
		// This stays null, and is returned as null, for any type without a case in the switch.
		List<File> fileList = null;
		switch (type) {
		case M3U:
			fileList = parseM3u(playListFile);
			break;
		}
		return fileList;
	}

	private List<File> parseM3u(File file) {
		String line = "";
		List<File> files = new ArrayList<File>();
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(file));
			while ((line = in.readLine()) != null) {
				// Lines starting with "#" (M3U directives or comments) and blank lines name no
				// file.
				if (!line.startsWith("#") && !line.trim().isEmpty()) {
					// Relative entries are resolved against the playlist's directory
					File entry = new File(line);
					files.add(entry.isAbsolute() ? entry : new File(file.getAbsoluteFile().getParentFile(), line));
				}
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return files;
	}

}
