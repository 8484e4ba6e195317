/*
 * Builds and runs the main control window: it creates one song manager, user manager, music player
 * and web server as fields, lays out a button grid, a top-list table, a song-count label and a
 * menu bar, and wires each control to small listener classes that call those shared objects. Start
 * and stop controls for the player and the server come as button and menu pairs that the listeners
 * enable and disable together, so only the action that fits the current state can be chosen. The
 * window observes the song manager and rewrites the count label on each notification, while
 * updateTopList refills the table from the manager's top list. Closing, by button or window
 * control, goes through checkExit, which quits the process only when the player is stopped.
 */
package ch.ralvetro.pdjay.app;

import ch.ralvetro.pdjay.app.objects.TopListEntry;
import ch.ralvetro.pdjay.app.webservice.WebServer;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

public class MainWindow implements Observer {

	private JFrame frmBjayGui;
	private JTable table;
	private JButton btnStartPlayer;
	private JButton btnStopPlayer;
	private JButton btnStartWebserver;
	private JButton btnStopWebserver;
	private JButton btnSongViewer;
	private JMenuItem menuPLload;
	private JMenuItem menuPLsave;
	private JMenuItem menuPLViewer;
	private JMenuItem menuMPplay;
	private JMenuItem menuMPstop;
	private JMenuItem menuWSstart;
	private JMenuItem menuWSstop;
	/**
	 * Field initializers run before the constructor body, so the managers, player and server exist
	 * before the message bundle and the GUI are built; the user manager, player and web server all
	 * receive this one song manager.
	 */
	private SongManager smgr = new SongManager(this);
	private UserManager umgr = new UserManager(smgr);
	/**
	 * Stays null until the constructor has loaded the message bundle, because the license manager
	 * is built from it; initialize hands it to the import listeners and the license viewer, so it
	 * must be set before initialize runs.
	 */
	private LicenseManager lmgr = null;
	private MusicPlayer player = new MusicPlayer(smgr);
	private WebServer wserv = new WebServer(smgr, umgr);
	private ResourceBundle messages;
	private JPanel panel_1;
	private JLabel lblSongCount;
	private JPanel panel_2;
	private JLabel lblToplist;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// The window is built and shown on the Swing event thread, where Swing components are
		// meant to be created and used.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					// With debug false, System.out is redirected to pdjay.log in the working
					// directory; System.err is not redirected, so printStackTrace output still
					// goes to the console.
					boolean debug = false;
					if (!debug) {
						PrintStream out = new PrintStream(
								new FileOutputStream("pdjay.log"));
						System.setOut(out);
					}
					MainWindow window = new MainWindow();
					window.frmBjayGui.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public MainWindow() {
		// load internationalization
		Locale locale = Locale.getDefault();
		String lang = locale.getDisplayLanguage();
		String country = locale.getDisplayCountry();
		Locale currentLocale = new Locale(lang, country);
		// Every later getString call needs its key in this bundle, otherwise ResourceBundle throws
		// MissingResourceException while the GUI is being built.
		messages = ResourceBundle.getBundle("i18n.MessagesBundle", currentLocale);
		// initialize license manager
		lmgr = new LicenseManager(messages);
		// initialize the GUI
		initialize();
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		// register this window as observer to song manager
		smgr.register(this);
		frmBjayGui = new JFrame();
		frmBjayGui.setTitle("PDJay Home Control GUI");
		frmBjayGui.setBounds(100, 100, 580, 327);
		// The frame never closes by itself: the close control is routed to checkExit, which keeps
		// the window open while the player is not stopped.
		frmBjayGui.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frmBjayGui.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent windowEvent) {
				checkExit();
			}
		});
		// UIManager's look and feel is global and only affects components created after this call,
		// which is why it is set before any button or menu is built.
		try {
			// set OSX specific menu
			System.setProperty("apple.laf.useScreenMenuBar", "true");
			// set native look and feel
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		// set application icons
        try {
        	// Any exception while loading the four icon sizes is swallowed, leaving the frame
        	// without these icons.
        	Image icon256 = new ImageIcon("res/logo256.png").getImage();
        	Image icon48 = new ImageIcon("res/logo48.png").getImage();
        	Image icon32 = new ImageIcon("res/logo32.png").getImage();
        	Image icon16 = new ImageIcon("res/logo16.png").getImage();
        	ArrayList<Image> images = new ArrayList<Image>();
        	images.add(icon256);
        	images.add(icon48);
        	images.add(icon32);
        	images.add(icon16);
        	frmBjayGui.setIconImages(images);
        } catch (Exception e1) {

        }
		
		// prepare menu
		btnStartPlayer = new JButton(messages.getString("music_start"));
		// The player and server controls are fields because the listener classes toggle them; the
		// menu items get mnemonics Q, W, E and R here, apart from the Alt accelerators set further
		// down.
		btnStopPlayer = new JButton(messages.getString("music_stop"));
		btnStartWebserver = new JButton(messages.getString("server_start"));
		btnStopWebserver = new JButton(messages.getString("server_stop"));
		menuPLload = new JMenuItem(messages.getString("plload"));
		menuPLsave = new JMenuItem(messages.getString("plsave"));
		menuMPplay = new JMenuItem(messages.getString("music_start"), KeyEvent.VK_Q);
		menuMPstop = new JMenuItem(messages.getString("music_stop"), KeyEvent.VK_W);
		menuWSstart = new JMenuItem(messages.getString("server_start"), KeyEvent.VK_E);
		menuWSstop = new JMenuItem(messages.getString("server_stop"), KeyEvent.VK_R);
		
		// top control panel
		final JPanel panel = new JPanel();
		frmBjayGui.getContentPane().add(panel, BorderLayout.NORTH);
		// Three columns with rows added as needed; the add calls below fill it row by row, so the
		// ten buttons end up as player start, player stop, import files, then server start, server
		// stop, import folder, then user manager, music player, song viewer, and exit alone in a
		// fourth row.
		panel.setLayout(new GridLayout(0, 3, 0, 0));

		btnStartPlayer.addActionListener(new MPStart());
		panel.add(btnStartPlayer);

		btnStopPlayer.addActionListener(new MPStop());
		// Only start is enabled at first; MPStart and MPStop keep each start/stop pair and the
		// matching menu items opposite to each other.
		btnStopPlayer.setEnabled(false);
		panel.add(btnStopPlayer);

		JButton btnImportFiles = new JButton(messages.getString("import_files"));
		panel.add(btnImportFiles);

		btnStartWebserver.addActionListener(new WSStart());
		panel.add(btnStartWebserver);

		btnStopWebserver.addActionListener(new WSStop());
		btnStopWebserver.setEnabled(false);
		panel.add(btnStopWebserver);

		final JButton btnMusicPlayer = new JButton(messages.getString("music_player"));
		btnMusicPlayer.addActionListener(new MusicViewerAL());

		JButton btnImportFolder = new JButton(messages.getString("import_folder"));
		panel.add(btnImportFolder);

		JButton btnBenutzermanager = new JButton(messages.getString("usermanager"));
		btnBenutzermanager.addActionListener(new UserViewerAL());
		panel.add(btnBenutzermanager);

		panel.add(btnMusicPlayer);
		
		JButton btnExit = new JButton(messages.getString("exit"));
		btnExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				checkExit();
			}
		});
		
		btnSongViewer = new JButton(messages.getString("song_viewer"));
		btnSongViewer.addActionListener(new SongViewerAL());
		panel.add(btnSongViewer);
		
		panel.add(btnExit);

		// central toplist
		panel_2 = new JPanel();
		frmBjayGui.getContentPane().add(panel_2, BorderLayout.CENTER);
		panel_2.setLayout(new BorderLayout(0, 0));
		
		table = new JTable();
		JScrollPane scrollPane = new JScrollPane(table);
		panel_2.add(scrollPane);
		
		lblToplist = new JLabel("Top List:");
		panel_2.add(lblToplist, BorderLayout.NORTH);
		
		// set the toplist column names
		DefaultTableModel tableModel = (DefaultTableModel) table.getModel();
		// Headers are set here and again in updateTopList; title and votes come from the bundle,
		// artist and album are fixed text.
		String colName[] = { messages.getString("title"), "Artist", "Album", messages.getString("votes")};
		tableModel.setColumnIdentifiers(colName);

		// top menu bar
		JMenuBar menuBar = new JMenuBar();
		JMenu menu = new JMenu("Playlist");
		menuBar.add(menu);
		menuPLload.addActionListener(new PLLoad());
		menu.add(menuPLload);
		menuPLsave.addActionListener(new PLSave());
		menu.add(menuPLsave);
		menuPLViewer = new JMenuItem(messages.getString("song_viewer"));
		menuPLViewer.addActionListener(new SongViewerAL());
		menu.add(menuPLViewer);
		
		menu = new JMenu(messages.getString("music"));
		menu.setMnemonic(java.awt.event.KeyEvent.VK_E);
		menuBar.add(menu);

		menuMPplay.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, ActionEvent.ALT_MASK));
		menuMPplay.addActionListener(new MPStart());
		menu.add(menuMPplay);

		menuMPstop.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, ActionEvent.ALT_MASK));
		menuMPstop.setEnabled(false);
		menuMPstop.addActionListener(new MPStop());
		menu.add(menuMPstop);
		
		menu.addSeparator();
		
		// The count label is created before its status panel exists because the import-files menu
		// listener built two lines below needs a reference to it; all three import listeners share
		// this one label.
		lblSongCount = new JLabel("0 " + messages.getString("load_songs"));
		JMenuItem menuItem = new JMenuItem(messages.getString("import_files"), KeyEvent.VK_O);
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, ActionEvent.ALT_MASK));
		menuItem.addActionListener(new ImportFilesListener(smgr, lmgr, lblSongCount));
		menu.add(menuItem);

		// This import-folder item gets its listener and is added to the Music menu only after the
		// status panel is built, so the folder-import controls are wired further down.
		menuItem = new JMenuItem(messages.getString("import_folder"));
		menuItem.setMnemonic(java.awt.event.KeyEvent.VK_F);
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, ActionEvent.ALT_MASK));

		panel_1 = new JPanel();
		frmBjayGui.getContentPane().add(panel_1, BorderLayout.SOUTH);
		panel_1.setLayout(new BorderLayout(0, 0));
		
		JLabel lblSongsLoaded = new JLabel(messages.getString("songs_loaded") + ": ");
		panel_1.add(lblSongsLoaded, BorderLayout.WEST);
		
		panel_1.add(lblSongCount);
		btnImportFiles.addActionListener(new ImportFilesListener(smgr, lmgr, lblSongCount));
		
		btnImportFolder.addActionListener(new ImportFolderListener(smgr, lmgr, lblSongCount));
		menuItem.addActionListener(new ImportFolderListener(smgr, lmgr, lblSongCount));
		menu.add(menuItem);

		menu = new JMenu("Server");
		menu.setMnemonic(java.awt.event.KeyEvent.VK_R);

		menuWSstart.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, ActionEvent.ALT_MASK));
		menuWSstart.addActionListener(new WSStart());
		menu.add(menuWSstart);

		menuWSstop.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.ALT_MASK));
		menuWSstop.setEnabled(false);
		menuWSstop.addActionListener(new WSStop());
		menu.add(menuWSstop);
		menuBar.add(menu);
		
		menu = new JMenu(messages.getString("user"));
		menu.setMnemonic(java.awt.event.KeyEvent.VK_B);
		
		menuItem = new JMenuItem(messages.getString("usermanager"));
		menuItem.setMnemonic(java.awt.event.KeyEvent.VK_F);
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, ActionEvent.ALT_MASK));

		menuItem.addActionListener(new UserViewerAL());
		menu.add(menuItem);
		menuBar.add(menu);
		
		menu = new JMenu(messages.getString("license"));
		menu.setMnemonic(java.awt.event.KeyEvent.VK_B);
		
		menuItem = new JMenuItem(messages.getString("licensemanager"));
		menuItem.setMnemonic(java.awt.event.KeyEvent.VK_L);
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, ActionEvent.ALT_MASK));

		menuItem.addActionListener(new LicenseViewerAL());
		menu.add(menuItem);
		menuBar.add(menu);

		frmBjayGui.setJMenuBar(menuBar);
	}
	
	
	private void checkExit() {
		// Exit is refused with a warning dialog while the player status is anything other than
		// stopped; otherwise the JVM ends with status 0.
		if (player.status != MusicPlayer.Status.stopped) {
            JOptionPane.showMessageDialog(new Frame(), messages.getString("still_playing"), "PDJay Home",
            					JOptionPane.WARNING_MESSAGE);
        } else {
        	System.exit(0);
        }
	}

	// update the toplist table
	public void updateTopList() {
		DefaultTableModel tableModel = (DefaultTableModel) table.getModel();
		// remove the old data from the table
		List<TopListEntry> toplist = smgr.getTopList();
		tableModel.setNumRows(0);
		String colName[] = { messages.getString("title"), "Artist", "Album", messages.getString("votes")};
		tableModel.setColumnIdentifiers(colName);
		for (TopListEntry t : toplist) {
			String[] data= new String[4];
			data[0] = t.getSong().getName();
			data[1] = smgr.getArtist(t.getSong().getArtist());
			data[2] = smgr.getAlbum(t.getSong().getAlbum());
			data[3] = String.valueOf(t.getVotes());
			tableModel.addRow(data);
		}
		table.setModel(tableModel);
	}

	private class MPStart implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			// The player is called first, then both the button pair and the menu pair flip, so
			// starting from either the toolbar or the menu leaves all four controls consistent.
			player.play();
			btnStopPlayer.setEnabled(true);
			btnStartPlayer.setEnabled(false);
			menuMPstop.setEnabled(true);
			menuMPplay.setEnabled(false);
		}

	}

	private class MPStop implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			player.stop();
			btnStopPlayer.setEnabled(false);
			btnStartPlayer.setEnabled(true);
			menuMPstop.setEnabled(false);
			menuMPplay.setEnabled(true);
		}

	}

	private class WSStart implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			// Same pattern as the player: start the server, then swap the enabled state of both
			// server button and menu pairs.
			wserv.startServer();
			btnStartWebserver.setEnabled(false);
			btnStopWebserver.setEnabled(true);
			menuWSstart.setEnabled(false);
			menuWSstop.setEnabled(true);
		}

	}

	private class WSStop implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			wserv.stopServer();
			btnStartWebserver.setEnabled(true);
			btnStopWebserver.setEnabled(false);
			menuWSstart.setEnabled(true);
			menuWSstop.setEnabled(false);
		}

	}

	private class PLLoad implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			JFileChooser chooser = new JFileChooser();
			FileNameExtensionFilter filter = new FileNameExtensionFilter(
					"PDJay Playlists", "pdjpl");
			chooser.setFileFilter(filter);
			// Cancelling leaves the playlist untouched; the extension filter only limits what the
			// dialog lists, so any chosen file is passed to loadPList.
			int returnVal = chooser.showOpenDialog(null);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File file = chooser.getSelectedFile();
				smgr.loadPList(file);
			}
		}

	}

	private class PLSave implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			JFileChooser chooser = new JFileChooser();
			FileNameExtensionFilter filter = new FileNameExtensionFilter(
					"PDJay Playlists", "pdjpl");
			chooser.setFileFilter(filter);
			int returnVal = chooser.showSaveDialog(null);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File file;
				// The extension is appended when the chosen path does not contain .pdjpl anywhere:
				// choosing mix saves to mix.pdjpl in the chosen folder, while mix.pdjpl is kept as
				// is.
				if (!chooser.getSelectedFile().toString().contains(".pdjpl"))
					file = new File(chooser.getSelectedFile()
							.getAbsoluteFile() + ".pdjpl");
				else
					file = chooser.getSelectedFile();
				smgr.savePList(file);
			}
		}

	}

	private class SongViewerAL implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			 // Each click opens a new, separate viewer window that shares the same song manager
			 // and player.
			 new SongViewer(smgr, player).setVisible(true);
			}


	}
	
	private class UserViewerAL implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			 new UserViewer(umgr).setVisible(true);
			}


	}
	
	private class MusicViewerAL implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			 new MusicViewer(smgr, player).setVisible(true);
			}


	}
	
	private class LicenseViewerAL implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			 new LicenseViewer(lmgr).setVisible(true);
			}


	}

	@Override
	public void update(Observable o, Object arg) {
		// The notification argument is ignored and the label gets only the number, replacing the
		// initial text made of 0 and the load_songs message; with 12 songs it reads 12.
		lblSongCount.setText(smgr.getSongCount() + "");
	}

}
