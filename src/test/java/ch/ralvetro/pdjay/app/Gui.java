package ch.ralvetro.pdjay.app;

import static org.junit.Assert.assertTrue;

import ch.ralvetro.pdjay.app.objects.Song;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Answers modal dialogs as a user would: a file chooser gets the files given to {@link #choose}
 * and its Open pressed; a message has its text kept in {@link #messages} and its button pressed.
 * Each test starts with a new MainWindow, as the program builds it.
 */
abstract class Gui {

	static final File MUSIC = new File("src/test/resources/music");
	static final ResourceBundle TEXT = ResourceBundle.getBundle("i18n.MessagesBundle");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	MainWindow window;
	JFrame frame;
	SongManager smgr;

	@Before
	public void start() throws Exception {
		window = onEdt(MainWindow::new);
		frame = field(window, "frmBjayGui");
		smgr = field(window, "smgr");
	}

	@After
	public void closeWindows() throws Exception {
		onEdt(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
			return null;
		});
	}

	JButton button(String key) {
		return find(frame.getContentPane(), JButton.class, TEXT.getString(key));
	}

	String songCount() throws Exception {
		return Gui.<JLabel>field(window, "lblSongCount").getText();
	}

	/** Imports n copies of song1.mp3, each a song of its own, with the import files button. */
	void importCopies(int n) throws Exception {
		File[] files = new File[n];
		for (int i = 0; i < n; i++) {
			files[i] = new File(tmp.getRoot(), "copy" + i + ".mp3");
			Files.copy(new File(MUSIC, "song1.mp3").toPath(), files[i].toPath());
		}
		choose(files);
		click(button("import_files"));
	}

	Set<String> library() {
		Set<String> songs = new TreeSet<String>();
		for (Song s : smgr.getSongList()) {
			assertTrue(s.getDuration() > 0);
			songs.add(s.getName() + "/" + smgr.getArtist(s.getArtist()) + "/" + smgr.getAlbum(s.getAlbum()));
		}
		return songs;
	}

	static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
	private static volatile File[] files;
	private static final Map<Window, Boolean> answered = new IdentityHashMap<Window, Boolean>();

	static {
		Thread closer = new Thread(() -> {
			while (true) {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing() && answered.put(w, true) == null) {
						answer((JDialog) w);
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		closer.setDaemon(true);
		closer.start();
	}

	static void choose(File... chosen) {
		files = chosen;
	}

	private static void answer(JDialog dialog) {
		JFileChooser chooser = find(dialog, JFileChooser.class, null);
		JOptionPane pane = find(dialog, JOptionPane.class, null);
		SwingUtilities.invokeLater(() -> {
			if (chooser != null) {
				chooser.setSelectedFiles(files);
				chooser.approveSelection();
			} else if (pane != null) {
				messages.add(pane.getMessage().toString());
				find(pane, AbstractButton.class, null).doClick();
			}
		});
	}

	/** Presses the button and returns the window of the type that it opened. */
	static <T extends Window> T open(AbstractButton button, Class<T> type) throws Exception {
		click(button);
		for (Window w : Window.getWindows()) {
			if (type.isInstance(w) && w.isShowing()) {
				return type.cast(w);
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " open");
	}

	/** The first component of the type within root, with the text when one is given. */
	static <T extends Component> T find(Container root, Class<T> type, String text) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
				return type.cast(c);
			}
			T found = c instanceof Container ? find((Container) c, type, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The item with the text in one of the frame's menus. */
	static JMenuItem item(JFrame frame, String text) {
		JMenuBar bar = frame.getJMenuBar();
		for (int i = 0; i < bar.getMenuCount(); i++) {
			for (int j = 0; j < bar.getMenu(i).getItemCount(); j++) {
				JMenuItem item = bar.getMenu(i).getItem(j);
				if (item != null && text.equals(item.getText())) {
					return item;
				}
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}

	static <T> T onEdt(Callable<T> task) throws Exception {
		List<T> result = new ArrayList<T>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.add(task.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return result.get(0);
	}

	static void click(AbstractButton button) throws Exception {
		onEdt(() -> {
			button.doClick();
			return null;
		});
	}

	/** Waits up to ten seconds for the condition. */
	static boolean await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
		}
		return condition.call();
	}
}
