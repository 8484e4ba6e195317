package ch.ralvetro.pdjay.app;

import ch.ralvetro.pdjay.app.objects.Song;

import java.io.File;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Plays the songs that SongManager picks, one after another, on a thread of its own. The MP3 is
 * decoded by the mp3spi reader to 16-bit signed PCM and written to the default SourceDataLine.
 */
public class MusicPlayer {

	public enum Status {
		playing, paused, stopped
	}

	volatile Status status = Status.stopped;

	private SongManager smgr;
	/**
	 * The thread that plays now; an older thread ends as soon as it sees it is no longer this one.
	 */
	private volatile Thread playerThread = null;
	private volatile SourceDataLine line = null;
	private volatile boolean skip = false;

	public MusicPlayer(SongManager smgr) {
		this.smgr = smgr;
	}

	/**
	 * With an empty library nothing plays and the status stays stopped.
	 */
	public synchronized void play() {
		if (status != Status.stopped || smgr.getSongCount() == 0) {
			return;
		}
		status = Status.playing;
		playerThread = new PlayerThread();
		playerThread.start();
	}

	public synchronized void stop() {
		status = Status.stopped;
		playerThread = null;
		halt();
		notifyAll();
	}

	/**
	 * Playing and paused toggle; the line holds still while paused. Stopped starts playing.
	 */
	public synchronized void pause() {
		if (status == Status.playing) {
			status = Status.paused;
			if (line != null) {
				line.stop();
			}
		} else if (status == Status.paused) {
			status = Status.playing;
			if (line != null) {
				line.start();
			}
			notifyAll();
		} else {
			play();
		}
	}

	/**
	 * Ends the current song at once; the next one comes from SongManager.getNextSong.
	 */
	public synchronized void nextTrack() {
		if (status == Status.stopped) {
			play();
			return;
		}
		skip = true;
		status = Status.playing;
		halt();
		notifyAll();
	}

	// A write blocked on a stopped or flushed line returns at once.
	private void halt() {
		SourceDataLine l = line;
		if (l != null) {
			l.stop();
			l.flush();
		}
	}

	private boolean isCurrent() {
		return playerThread == Thread.currentThread();
	}

	private synchronized void waitWhilePaused() throws InterruptedException {
		while (status == Status.paused && isCurrent()) {
			wait();
		}
	}

	private void playSong(Song song) throws Exception {
		AudioInputStream mp3 = AudioSystem.getAudioInputStream(new File(song.getPath()));
		AudioFormat base = mp3.getFormat();
		AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, base.getSampleRate(), 16,
				base.getChannels(), base.getChannels() * 2, base.getSampleRate(), false);
		AudioInputStream in = AudioSystem.getAudioInputStream(pcm, mp3);
		SourceDataLine l = AudioSystem.getSourceDataLine(pcm);
		try {
			l.open(pcm);
			synchronized (this) {
				line = l;
				if (status == Status.playing) {
					l.start();
				}
			}
			byte[] buffer = new byte[4096];
			int n = 0;
			while (!skip && isCurrent() && (n = in.read(buffer, 0, buffer.length)) != -1) {
				int written = 0;
				while (written < n && !skip && isCurrent()) {
					waitWhilePaused();
					written += l.write(buffer, written, n - written);
				}
			}
			if (n == -1) {
				l.drain();
			}
		} finally {
			synchronized (this) {
				line = null;
				skip = false;
			}
			l.close();
			in.close();
		}
	}

	private class PlayerThread extends Thread {

		public void run() {
			while (isCurrent()) {
				Song song = smgr.getNextSong();
				smgr.notify(song);
				try {
					playSong(song);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
