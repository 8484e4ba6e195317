/*
 * Window showing each known user in a table with their vote count and the time of their last vote.
 * The constructor registers it with UserManager, which at once pushes the current user list, and
 * each notification rebuilds every row from the list passed in. The Close button hides the window
 * and unregisters it, while the window's own close control disposes it and unregisters through the
 * dispose override.
 */
package ch.ralvetro.pdjay.app;

import ch.ralvetro.pdjay.app.objects.User;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

public class UserViewer extends JFrame implements Observer {
  

	private static final long serialVersionUID = 7061214842524077594L;
	private JPanel contentPane;
	private JTable table;
	private JPanel panel;
	private JButton btnSchliessen;
	private JFrame window;
	private UserManager umgr;
	/**
	 * References to this frame for use inside the anonymous close listener.
	 */
	private UserViewer uview;
	
	private ResourceBundle messages;

	/**
	 * Create the frame.
	 */
	public UserViewer(UserManager umgr) {
		
		/* Set translations */
		Locale locale = Locale.getDefault();
		String lang = locale.getDisplayLanguage();
		String country = locale.getDisplayCountry();
		Locale currentLocale = new Locale(lang, country);
		this.messages = ResourceBundle.getBundle("i18n.MessagesBundle", currentLocale);
			
		this.umgr = umgr;
		this.uview = this;
		this.window = this;
			
		setTitle("PDJay - " + messages.getString("usermanager"));
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setBounds(100, 100, 450, 300);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPane);
			
		/* Set L&F */
        try {
			// Sets the system look and feel for the whole application, which affects only
			// components created afterwards; on failure the error is printed and the current look
			// stays.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		} catch (InstantiationException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (UnsupportedLookAndFeelException e1) {
			e1.printStackTrace();
		}
		
        /* Set Icons */
        try {
	        // Images load from paths relative to the working directory; ImageIcon does not throw
	        // for a missing file, and the empty catch absorbs anything else.
	        Image icon256 = new ImageIcon("res/logo256.png").getImage();
	        Image icon48 = new ImageIcon("res/logo48.png").getImage();
	        Image icon32 = new ImageIcon("res/logo32.png").getImage();
	        Image icon16 = new ImageIcon("res/logo16.png").getImage();
	        List<java.awt.Image> images = new ArrayList<java.awt.Image>();
	        images.add(icon256);
	        images.add(icon48);
	        images.add(icon32);
	        images.add(icon16);
	        window.setIconImages(images);
        }catch(Exception e) {}
        
		panel = new JPanel();
		contentPane.add(panel, BorderLayout.NORTH);
		panel.setLayout(new GridLayout(0, 1, 0, 0));
		
		btnSchliessen = new JButton(messages.getString("close"));
		btnSchliessen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Hides without disposing, so the frame can be shown again but gets no updates
				// unless it is registered again.
				window.setVisible(false);
				uview.umgr.unregister(uview);
			}
		});
		panel.add(btnSchliessen);
		
		table = new JTable();
		JScrollPane scrollPane = new JScrollPane(table);
		contentPane.add(scrollPane, BorderLayout.CENTER);
		
		/* Create Columns */
        DefaultTableModel tableModel = (DefaultTableModel) table.getModel();
        String[] colName = { "Benutzer ID",  messages.getString("votes"), messages.getString("last_vote") };
        tableModel.setColumnIdentifiers(colName);
    
        /* Register for User Updates */
		this.umgr.register(this);
	}

	// The window's close control disposes it without the close button.
	@Override
	public void dispose() {
		umgr.unregister(this);
		super.dispose();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void update(Observable o, Object arg) {
		/* Create Columns */
		DefaultTableModel tableModel = (DefaultTableModel) table.getModel();
		// The argument must be the user list that UserManager.notify passes; any other argument
		// fails this cast or the loop.
		List<User> users = (List<User>)arg;
		
		tableModel.setNumRows(0);
		
		String[] colName = { "Benutzer ID",  messages.getString("votes"), messages.getString("last_vote") };
	    tableModel.setColumnIdentifiers(colName);
	    
		for(User u: users) {
			String[] data = new String[3];
			data[0] = u.getId();
			// The count is the size of the user's whole vote-time list, including votes outside
			// the rate window.
			data[1] = ""+u.getVotes().size();
			if(!u.getVotes().isEmpty()) {
				// The last list element is shown as the latest vote; SimpleDateFormat formats the
				// Long as epoch milliseconds. A user without votes shows "0".
				String s = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(u.getVotes().get(u.getVotes().size()-1));
				data[2] = s;
			}
			else {
				data[2] = "0";
			}
			tableModel.addRow(data);
		}
	    table.setModel(tableModel);
	}

}
