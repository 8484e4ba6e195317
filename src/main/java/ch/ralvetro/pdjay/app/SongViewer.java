/*
 * Window listing the library's songs in a filterable table, with buttons to play the selected song
 * at once, remove it, or close. The table is rebuilt from SongManager's song list on opening,
 * after a removal, and on each edit of the search field; column 0 holds the song id, which playNow
 * and removeSong parse to find the song again. The window registers with SongManager as an
 * observer and unregisters when closed, and each notification only refreshes the song-count label.
 * Playing sets the manager's forced song before asking the player for the next track.
 */
package ch.ralvetro.pdjay.app;

import ch.ralvetro.pdjay.app.objects.Song;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;

public class SongViewer extends JFrame implements Observer {
	
	/* Serial Version UID */
	private static final long serialVersionUID = -8487397412821771189L;
	
	/* Window */
	private JFrame frmBjayGui;
	private JTable table;
	
	/* Buttons */
	private JButton btnPlay;
	private JButton btnRemove;
	
	/* Shared Resources */
	private SongManager smgr;
	private MusicPlayer player;
	
	/* Translations */
	private ResourceBundle messages;
	private JPanel panel_1;
	private JLabel lblSongCount;

	private JPanel panel_2;
	private JLabel lblSongList;
	
	/**
	 * Reference to this window for the anonymous listeners, where this means the listener.
	 */
	private SongViewer myHandle = null;
	private JPanel panel_3;
	private JLabel lblSearch;
	private JTextField tfSearch;
	
	public SongViewer(SongManager smgr, MusicPlayer player) {		
		/* Set local handle */
		myHandle=this;
		
		/* Set shared resources */
		this.smgr = smgr;
		this.player = player;
		
		/* Set translations */
		Locale locale = Locale.getDefault();
		String lang = locale.getDisplayLanguage();
		String country = locale.getDisplayCountry();
		// Builds a Locale from the display names of the default language and country, then loads
		// the message bundle through ResourceBundle's fallback search.
		Locale currentLocale = new Locale(lang, country);
		this.messages = ResourceBundle.getBundle("i18n.MessagesBundle", currentLocale);
			
		/* Initialize main window */
		initialize();
	}
	
	private void initialize() {
		frmBjayGui = this;
		
		/* Set window parameters */
		frmBjayGui.setTitle("PDJay - " + messages.getString("song_viewer"));
		frmBjayGui.setBounds(120, 120, 580, 420);
		frmBjayGui.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(0, 0));
			
		btnPlay = new JButton(messages.getString("play"));
		btnRemove = new JButton(messages.getString("remove"));

		JPanel panel = new JPanel();
		panel.setAlignmentY(0.0f);
		panel.setAlignmentX(0.0f);
		frmBjayGui.getContentPane().add(panel, BorderLayout.NORTH);
		// Three equal columns in one row hold the Play, Remove and Close buttons.
		panel.setLayout(new GridLayout(0, 3, 0, 0));

		/* Action Listeners */
		btnPlay.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				playNow();
			}
		});
		panel.add(btnPlay);


		btnRemove.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				removeSong();
			}
		});
		panel.add(btnRemove);

		JButton btnExit = new JButton(messages.getString("close"));
		btnExit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Unregisters before disposing; the dispose override then unregisters again, which
				// deleteObserver ignores.
				smgr.unregister(myHandle);
				frmBjayGui.dispose();
			}
		});
		panel.add(btnExit);
			
			
		JPanel panel_4 = new JPanel();
		getContentPane().add(panel_4, BorderLayout.CENTER);
		panel_4.setLayout(new BorderLayout(0, 0));
		
		panel_3 = new JPanel();
		panel_4.add(panel_3, BorderLayout.NORTH);
		panel_3.setAlignmentY(1.0f);
		panel_3.setAlignmentX(1.0f);
		panel_3.setLayout(new BorderLayout(0, 0));
		
		lblSearch = new JLabel("Search:");
		panel_3.add(lblSearch, BorderLayout.NORTH);
		
		tfSearch = new JTextField();
		// Every insert, removal or attribute change in the search text refilters the table through
		// updateSongList(String).
		tfSearch.getDocument().addDocumentListener(new DocumentListener() {
			  public void changedUpdate(DocumentEvent e) {
				  updateSongList(tfSearch.getText());
			  }
			  public void removeUpdate(DocumentEvent e) {
				  updateSongList(tfSearch.getText());
			  }
			  public void insertUpdate(DocumentEvent e) {
				  updateSongList(tfSearch.getText());
			  }
		});
		panel_3.add(tfSearch, BorderLayout.SOUTH);
		tfSearch.setColumns(10);
		
		panel_2 = new JPanel();
		panel_4.add(panel_2, BorderLayout.CENTER);
		panel_2.setLayout(new BorderLayout(0, 0));
		
		lblSongList = new JLabel("Song List:");
		panel_2.add(lblSongList, BorderLayout.NORTH);

		table = new JTable();
		JScrollPane sclPane = new JScrollPane(table);
		panel_2.add(sclPane, BorderLayout.CENTER);
		
		panel_1 = new JPanel();
		panel_4.add(panel_1, BorderLayout.SOUTH);
		panel_1.setLayout(new BorderLayout(0, 0));
		
		JLabel lblSongsLoaded = new JLabel(messages.getString("songs_loaded") + ": ");
		panel_1.add(lblSongsLoaded, BorderLayout.WEST);
		
		lblSongCount = new JLabel("0 " + messages.getString("load_songs"));
		panel_1.add(lblSongCount);

		/* Create Columns */
		DefaultTableModel tableModel = (DefaultTableModel) table.getModel();
		// These headers are replaced at once by updateSongList below with Id, title, Artist and
		// Album, which puts the id in column 0.
		String[] colName = { messages.getString("title"),  "Artist", "Album", messages.getString("votes")};
		tableModel.setColumnIdentifiers(colName);

		/* Register for Music Playback Updates */
		smgr.register(this);
			
		/* Update Playlist */
		updateSongList();
	}
		
	private void playNow() {
		// Does nothing without a selection. The view row is mapped to the model row, which matters
		// only when a row sorter is set.
		if (table.getSelectedRow() == -1) return;
		/* Get Song Data */
		int row = table.convertRowIndexToModel(table.getSelectedRow());
		DefaultTableModel model = ((DefaultTableModel) table.getModel());
		String data = model.getValueAt(row, 0).toString();
		
		System.out.println("Play Song: " + data);
		
		// The forced song is what SongManager.getNextSong returns on its next call; an id missing
		// from the list leaves it null.
		smgr.forcesong = smgr.getSongbyId(Integer.parseInt(data));
		player.nextTrack();
	}
	
	private void removeSong() {
		if (table.getSelectedRow() == -1) return;
		/* Get Song Data */
		int row = table.convertRowIndexToModel(table.getSelectedRow());
		DefaultTableModel model = ((DefaultTableModel) table.getModel());
		String data = model.getValueAt(row, 0).toString();
		
		System.out.println("Remove Song: " + data);
		
		// After removal the whole list is redrawn without the current search filter.
		smgr.remove(smgr.getSongbyId(Integer.parseInt(data)));
		updateSongList();
		
	}
	
	// The window's close control disposes it without the Close button.
	@Override
	public void dispose() {
		smgr.unregister(this);
		super.dispose();
	}

	/**
	 * Clears all rows and reapplies the Id-first headers before refilling, since the buttons read
	 * the id from column 0.
	 */
	public void updateSongList() {
		DefaultTableModel tableModel = ((DefaultTableModel) table.getModel());
		List<Song> songlist = smgr.getSongList();
		tableModel.setNumRows(0);
		String[] colName = { "Id", messages.getString("title"),  "Artist", "Album"};
		tableModel.setColumnIdentifiers(colName);
		
		for (Song s : songlist) {
			String[] data = new String[4];
			data[0] = s.getId().toString();
			data[1] = s.getName();
			data[2] = smgr.getArtist(s.getArtist());
			data[3] = smgr.getAlbum(s.getAlbum());
			tableModel.addRow(data);
		}
		table.setModel(tableModel);
	}
	
	public void updateSongList(String search) {
		DefaultTableModel tableModel = ((DefaultTableModel) table.getModel());
		List<Song> songlist = smgr.getSongList();
		
		tableModel.setNumRows(0);
		String[] colName = { "Id", messages.getString("title"),  "Artist", "Album"};
		tableModel.setColumnIdentifiers(colName);
		
		for (Song s : songlist) {
			// Case-insensitive substring match on the title or the artist name; albums are not
			// searched, and an empty search matches every song. Example: "bea" matches a song by
			// "The Beatles".
			if (		s.getName().toLowerCase().contains(search.toLowerCase()) ||
					(smgr.getArtist(s.getArtist()).toLowerCase().contains(search.toLowerCase()))) {
				
				String[] data = new String[4];
				data[0] = s.getId().toString();
				data[1] = s.getName();
				data[2] = smgr.getArtist(s.getArtist());
				data[3] = smgr.getAlbum(s.getAlbum());
				tableModel.addRow(data);
			}
		}
		table.setModel(tableModel);
	}

	@Override
	public void update(Observable o, Object arg) {
		// Ignores the passed song and shows only the library size.
		lblSongCount.setText(""+smgr.getSongCount());
	}
}
