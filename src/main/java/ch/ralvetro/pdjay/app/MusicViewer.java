/*
 * Shows a small player window with the current song's artist, title, album and an 80-pixel cover,
 * plus buttons for play/pause, next track, a random vote and close. It registers itself with the
 * shared song manager at the end of initialize and unregisters in dispose, and each notification
 * carrying a Song rewrites the labels and the cover. The play/pause and next-track buttons call
 * directly into the MusicPlayer passed in, the same instance the main window starts and stops.
 */
package ch.ralvetro.pdjay.app;

import ch.ralvetro.pdjay.app.objects.Song;
import ch.ralvetro.pdjay.app.objects.User;

import java.awt.BorderLayout;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class MusicViewer extends JFrame implements Observer {

	private static final long serialVersionUID = 8909793901611139256L;
	/**
	 * Refers to this frame itself once initialize runs, and is what the close button disposes.
	 */
	private JFrame frmMView;
	private SongManager smgr;
	private MusicPlayer player;
	private ResourceBundle messages;
	private JButton btnPausePlayer;
	private JButton btnNextTrack;
	/**
	 * Created at field initialization so update can set them; they stay empty until the first song
	 * notification.
	 */
	private JLabel lblArtist = new JLabel("");
	private JLabel lblSong = new JLabel("");
	private JLabel lblAlbum = new JLabel("");
	private JLabel lblCoverImg = new JLabel("");


	/**
	 * Create the application.
	 */
	public MusicViewer(SongManager smgr, MusicPlayer player) {
		this.smgr = smgr;
		this.player = player;
		Locale locale = Locale.getDefault();
		String lang = locale.getDisplayLanguage();
		String country = locale.getDisplayCountry();
		Locale currentLocale = new Locale(lang, country);
		messages = ResourceBundle.getBundle("i18n.MessagesBundle", currentLocale);
		initialize();
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		frmMView = this;
		frmMView.setTitle("PDJay - " + messages.getString("music_player"));
		frmMView.setBounds(100, 100, 400, 160);
		frmMView
				.setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
		
		// UIManager is global, so this sets the look and feel for the whole application again;
		// only components created after the call pick it up.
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
        	Image icon256 = new ImageIcon("res/logo256.png").getImage();
        	Image icon48 = new ImageIcon("res/logo48.png").getImage();
        	Image icon32 = new ImageIcon("res/logo32.png").getImage();
        	Image icon16 = new ImageIcon("res/logo16.png").getImage();
        	ArrayList<Image> images = new ArrayList<Image>();
        	images.add(icon256);
        	images.add(icon48);
        	images.add(icon32);
        	images.add(icon16);
        	frmMView.setIconImages(images);
        } catch (Exception e) {

        }
		
		getContentPane().setLayout(new BorderLayout(0, 0));
		
		JPanel panel_1 = new JPanel();
		getContentPane().add(panel_1, BorderLayout.CENTER);
		// Absolute layout: the cover spans x 0 to 80, and the text panel starts at x 93 and is 307
		// wide, reaching the 400-pixel frame width; its three rows are 26 pixels high at y 1, 27
		// and 53.
		panel_1.setLayout(null);
		
		JPanel panel_2 = new JPanel();
		panel_2.setBounds(93, 0, 307, 80);
		panel_1.add(panel_2);
		panel_2.setLayout(null);
		
		JLabel lblArtist_lbl = new JLabel("Artist:");
		lblArtist_lbl.setBounds(0, 1, 51, 26);
		panel_2.add(lblArtist_lbl);
		
		lblArtist.setBounds(56, 1, 250, 26);
		panel_2.add(lblArtist);
		
		JLabel lblSong_lbl = new JLabel("Song:");
		lblSong_lbl.setBounds(0, 27, 51, 26);
		panel_2.add(lblSong_lbl);
		
		lblSong.setBounds(56, 27, 250, 26);
		panel_2.add(lblSong);
		
		JLabel lblAlbum_lbl = new JLabel("Album:");
		lblAlbum_lbl.setBounds(0,53, 51, 26);
		panel_2.add(lblAlbum_lbl);
		
		lblAlbum.setBounds(56, 53, 250, 26);
		panel_2.add(lblAlbum);
		
		lblCoverImg.setBounds(0,0,80,80);
		panel_1.add(lblCoverImg);
		
		final JPanel panel = new JPanel();
		frmMView.getContentPane().add(panel, BorderLayout.SOUTH);
		// Two columns filled in add order: play/pause and next track in the first row, vote and
		// close in the second.
		panel.setLayout(new GridLayout(0, 2, 0, 0));
		
		btnPausePlayer = new JButton("Play/Pause");
		btnPausePlayer.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				player.pause();
			}
		});
		panel.add(btnPausePlayer);
		
		JButton btnVote = new JButton(messages.getString("vote_random"));
		btnVote.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Voting needs at least two songs. nextInt(count-1) gives 0..count-2, and the
				// increment shifts that to 1..count-1. For example, with count 5 the indices are
				// 1..4, so index 0 is never voted. The song at that index gets the vote, from a new
				// User.
				if (smgr.getSongCount() > 1) {
					int rand = new Random().nextInt(smgr.getSongCount()-1);
					// never pick the first song
					rand++;
					smgr.voteSong(smgr.getSongList().get(rand).getId(), new User());
				}
			}
		});
		
		btnNextTrack = new JButton(messages.getString("nextTrack"));
		btnNextTrack.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				player.nextTrack();
			}
		});
		
		panel.add(btnNextTrack);
		panel.add(btnVote);
		
		JButton btnExit = new JButton(messages.getString("close"));
		btnExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				frmMView.dispose();
			}
		});
		panel.add(btnExit);
		
		// register itself as observer to song manager
		smgr.register(this);
		
	}

	/**
	 * Assumes every notification carries a Song, or null while no song has played yet, which
	 * leaves the labels as they are.
	 */
	@Override
	public void update(Observable o, Object arg) {
		// new notification from songmanager: update the current playing song data
		Song nowplaying = (Song)arg;
		if (nowplaying == null) return;
		// The song's artist and album are values that the song manager turns into display text;
		// the cover is rescaled to the 80 by 80 label on every update.
		lblArtist.setText(smgr.getArtist(nowplaying.getArtist()));
		
		lblAlbum.setText(smgr.getAlbum(nowplaying.getAlbum()));
		lblSong.setText(nowplaying.getName());
		lblCoverImg.setIcon(new ImageIcon(getScaledImage(nowplaying.getCover(),80,80)));		
	}

	// Both the Close button and the window's close control dispose the window.
	@Override
	public void dispose() {
		// Unregistering before the frame is released stops song notifications from reaching this
		// closed viewer, since each click in the main window builds and registers a fresh one.
		smgr.unregister(this);
		super.dispose();
	}

	/**
	 * Stretches the source to exactly w by h with bilinear interpolation into a premultiplied ARGB
	 * image without keeping the aspect ratio, so a 300 by 200 cover becomes 80 by 80.
	 */
	private BufferedImage getScaledImage(Image srcImg, int w, int h){
	    BufferedImage resizedImg = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB_PRE);
	    Graphics2D g2 = resizedImg.createGraphics();
	    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
	    g2.drawImage(srcImg, 0, 0, w, h, null);
	    // Releases the graphics context once the single draw is done.
	    g2.dispose();
	    return resizedImg;
	}
}
