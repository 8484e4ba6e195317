/*
 * Shows a small window with the current license holder and expiry date, read from a
 * LicenseManager, using labels from the i18n.MessagesBundle resource bundle. The constructor
 * builds the whole layout: a close button along the bottom and four absolutely placed labels in
 * two rows above it. An expired date gets the localized "dateexpired" suffix, and without a
 * license the window reports test mode and no date.
 */
package ch.ralvetro.pdjay.app;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.EmptyBorder;

public class LicenseViewer extends JFrame {

	private static final long serialVersionUID = 7061214842524077594L;
	private JPanel contentPane;
	private JPanel panel;
	private JButton btnSchliessen;
	private JFrame window;
	private LicenseManager lmgr;
	private ResourceBundle messages;
	private JPanel panel_1;
	private JLabel lblLicfor;
	private JLabel lblLictext;
	private JLabel lblLicuntil;
	private JLabel lblLicdate;

	public LicenseViewer(final LicenseManager lmgr) {
		
		Locale locale = Locale.getDefault();
		String lang = locale.getDisplayLanguage();
		String country = locale.getDisplayCountry();
		// The Locale is built from the display names of the default language and country, not from
		// their codes.
		Locale currentLocale = new Locale(lang, country);
		messages = ResourceBundle.getBundle("i18n.MessagesBundle", currentLocale);
		
		this.lmgr = lmgr;
		// Kept so the anonymous close listener can reach this frame.
		this.window = this;

		setTitle("PDJay - " + messages.getString("licensemanager"));
		// Closing from the title bar disposes the frame, while the close button below only hides
		// it.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setBounds(100, 100, 340, 120);

		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPane);

		// Each look-and-feel failure is printed and the current look and feel stays in use.
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException e2) {
			e2.printStackTrace();
		} catch (InstantiationException e2) {
			e2.printStackTrace();
		} catch (IllegalAccessException e2) {
			e2.printStackTrace();
		} catch (UnsupportedLookAndFeelException e2) {
			e2.printStackTrace();
		}

		// Several icon sizes let the platform pick the best fit; the empty catch keeps the default
		// icon if loading throws.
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
			window.setIconImages(images);
		} catch (Exception exc) {

		}

		panel = new JPanel();
		contentPane.add(panel, BorderLayout.SOUTH);
		// A one-column grid, so the single button fills the bottom strip.
		panel.setLayout(new GridLayout(0, 1, 0, 0));

		btnSchliessen = new JButton(messages.getString("close"));
		btnSchliessen.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				window.setVisible(false);
			}
		});
		panel.add(btnSchliessen);
		
		panel_1 = new JPanel();
		contentPane.add(panel_1, BorderLayout.CENTER);
		// No layout manager: the labels below depend on explicit bounds, with a 100-pixel caption
		// column, a 190-pixel value column and rows 19 pixels apart.
		panel_1.setLayout(null);
		
		// The initial label texts are placeholders that the code below replaces.
		lblLicfor = new JLabel("New label");
		lblLicfor.setBounds(0, 0, 100, 19);
		panel_1.add(lblLicfor);
		
		lblLictext = new JLabel("LicText");
		lblLictext.setBounds(100, 0, 190, 19);
		panel_1.add(lblLictext);
		
		lblLicuntil = new JLabel("Licuntil");
		lblLicuntil.setBounds(0, 19, 100, 19);
		panel_1.add(lblLicuntil);
		
		lblLicdate = new JLabel("LicDate");
		lblLicdate.setBounds(100, 19, 190, 19);
		panel_1.add(lblLicdate);
		
		lblLicfor.setText(messages.getString("licensefor"));
		lblLicuntil.setText(messages.getString("licenseuntil"));
		
		if(lmgr.getLicense() != null){
			lblLictext.setText(lmgr.getLicense().getName());
			
			SimpleDateFormat date = new SimpleDateFormat("dd.MM.yyyy");
			Date d = new Date();
			
			// Same rule as LicenseManager.checkLicense: the date is plain while still in the
			// future, and from that moment on it carries the expired suffix; both cases format it
			// as dd.MM.yyyy.
			if (d.compareTo(lmgr.getLicense().getDate()) < 0) {
				lblLicdate.setText(date.format(lmgr.getLicense().getDate()).toString());
			}else{
				lblLicdate.setText(date.format(lmgr.getLicense().getDate()).toString() + " " + messages.getString("dateexpired"));
			}
			
		}else{
			// With no License object there is no holder or date to show.
			lblLictext.setText(messages.getString("testmode"));
			lblLicdate.setText("N/A");
		}
	}
}
