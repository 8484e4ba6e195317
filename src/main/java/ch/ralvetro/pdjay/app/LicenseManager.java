/*
 * Loads and validates the program's license and runs an update check, all inside the constructor.
 * A Base64-encoded license.dat in the working directory is decoded to license.dat.tmp,
 * deserialized through a stream that admits only License, Date and java.lang classes, and the temp
 * file is deleted. The same steps are then tried on a copy fetched from the license.url address,
 * which replaces the local license when it loads. A license counts as valid while its date lies in
 * the future, and the trial check used by the importers relies on that rule.
 */
package ch.ralvetro.pdjay.app;

import ch.ralvetro.pdjay.app.objects.License;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.commons.codec.binary.Base64InputStream;

public class LicenseManager {

	/**
	 * Stays null when neither source yields a readable License.
	 */
	private License lic = null;
	private ResourceBundle messages;
	/**
	 * Compared as a string against the server's reply in the update check.
	 */
	private String version = "1.4";

	public LicenseManager(ResourceBundle messages) {

		this.messages = messages;
		
		// check local first
		try {
			// When license.dat is missing, decodeFile catches the error itself and returns null,
			// so the local step is skipped.
			File f = decodeFile(new File("license.dat"));

			if (f != null) {
				FileInputStream saveFile = new FileInputStream(f);
				ObjectInputStream save = openLicenseStream(saveFile);
				lic = (License) save.readObject();
				save.close();

				// Removes the decoded copy once it has been read.
				new File("license.dat.tmp").delete();
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}

		// check remote
		try {
			URL myLic = new URL(
					System.getProperty("license.url", "http://10.133.7.1/license.dat"));
			URLConnection con = myLic.openConnection();
			// Three-second connect and read limits keep an unreachable server from stalling
			// startup for long.
			con.setConnectTimeout(3000);
			con.setReadTimeout(3000);
			InputStream myConn = con.getInputStream();
			File f = decodeUrl(myConn);

			if (f != null) {

				FileInputStream saveFile = new FileInputStream(f);
				ObjectInputStream save = openLicenseStream(saveFile);
				lic = (License) save.readObject();
				save.close();

				new File("license.dat.tmp").delete();

			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}

		
		System.out.println("Update Check");
		try {
		      URL url = new URL(System.getProperty("update.url", "http://version-server.example/app/version.php"));
		      BufferedReader reader = null;
		      String curver = "";
		      System.out.println("Current Version: " + version);		      
		      try {
		          reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
		          String line;
		          // Only the last line of the response is kept as the advertised version.
		          while ((line = reader.readLine()) != null) {
		              curver = line;
		          }
		          
		          // Lexicographic String comparison: "1.5" is greater than "1.4" and triggers the
		          // dialog, while an empty reply is smaller and does not.
		          if(curver.compareTo(version)>0){
		        	  System.out.println("Newer Version: " + curver);
		        	  try {
			        		System.setProperty("apple.laf.useScreenMenuBar",
									"true");
			        		// Switches to the platform look and feel before the dialog is shown.
			        		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
						} catch (Exception e) {
							e.printStackTrace();
						}
		        	  JOptionPane.showMessageDialog(new Frame(), messages.getString("update_message1") + " " + curver + " " + messages.getString("update_message2"), "PDJay Home " + messages.getString("update_check"),
	      					JOptionPane.WARNING_MESSAGE);
		          }
		      } catch (Exception e) {
		          e.printStackTrace();
		      } finally {
		          if (reader != null){
		              try {
		                reader.close();
		              } catch (IOException ignore) {
		              }
		           }
		      }
		      
		    } catch (Exception e) {
		      e.printStackTrace();
		    }
		
		
			
		// Warns at startup when no license loaded or the loaded one has expired; construction
		// finishes either way.
		if(lic == null || !checkLicense(lic)){
			
			try {
        		System.setProperty("apple.laf.useScreenMenuBar",
						"true");
        		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception e) {
				e.printStackTrace();
			}
			JOptionPane.showMessageDialog(new Frame(),
					messages.getString("no_invalid_license"), "PDJay Home " + messages.getString("license_check"),
					JOptionPane.WARNING_MESSAGE);
		}
	}
	
	/**
	 * Valid only while the current time is strictly before the license date; at or after that
	 * instant the check fails.
	 */
	public boolean checkLicense(License lic){
		
		Date d = new Date();
		
		if (d.compareTo(lic.getDate()) < 0) {
			System.out.println("License validation passed");
			return true;
		} else {
			System.out.println("License validation failed");
			return false;
		}
		
	}
	
	/**
	 * Same rule as the overload, but a missing or expired license is also reported to the user in
	 * a dialog.
	 */
	public boolean checkLicense(){
		
		if(lic == null || !checkLicense(lic)){
			JOptionPane.showMessageDialog(new Frame(),
					messages.getString("no_invalid_license"), "PDJay Home " + messages.getString("license_check"),
					JOptionPane.WARNING_MESSAGE);
			return false;
		}else{
			return true;
		}
		
	}
	
	/**
	 * Shows the trial warning and returns true once the manager holds more than 9 songs and there
	 * is no valid license; e.g. at a count of 9 one more import is allowed, at 10 it is refused.
	 * With a valid license it always returns false.
	 */
	public boolean isTrialLimit(SongManager smgr) {

		if (smgr.getSongCount() > 9
				&& (lic == null || !checkLicense(lic))) {
			JOptionPane.showMessageDialog(new Frame(),
					messages.getString("triallimit"), "PDJay Home " + messages.getString("license_check"),
					JOptionPane.WARNING_MESSAGE);
			return true;
		}
		return false;
	}

	public License getLicense(){
		return this.lic;
	}

	/**
	 * Each class named in the stream must be License, Date or from java.lang, otherwise reading
	 * fails with InvalidClassException, which the constructor's catch turns into a skipped source.
	 */
	private static ObjectInputStream openLicenseStream(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				String name = desc.getName();
				if (!name.equals(License.class.getName())
						&& !name.equals(Date.class.getName())
						&& !name.startsWith("java.lang.")) {
					throw new InvalidClassException(name, "Unexpected class in license data");
				}
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * Copies the Base64-decoded bytes of the file into license.dat.tmp in 4096-byte chunks until
	 * read returns -1, then returns that file; any exception yields null.
	 */
	public File decodeFile(File file) {

		final int BUFFER_SIZE = 4096;
		byte[] buffer = new byte[BUFFER_SIZE];
		InputStream input;
		OutputStream output;
		int n;

		try {
			input = new Base64InputStream(new FileInputStream(file));
			output = new FileOutputStream("license.dat.tmp");

			n = input.read(buffer, 0, BUFFER_SIZE);
			while (n >= 0) {
				output.write(buffer, 0, n);
				n = input.read(buffer, 0, BUFFER_SIZE);
			}
			input.close();
			output.close();

			return new File("license.dat.tmp");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Same decoding as decodeFile but from an open stream; both write the same temp file, so the
	 * remote copy overwrites the local one.
	 */
	public File decodeUrl(InputStream is) {

		final int BUFFER_SIZE = 4096;
		byte[] buffer = new byte[BUFFER_SIZE];
		InputStream input;
		OutputStream output;
		int n;

		try {
			input = new Base64InputStream(is);
			output = new FileOutputStream("license.dat.tmp");

			n = input.read(buffer, 0, BUFFER_SIZE);
			while (n >= 0) {
				output.write(buffer, 0, n);
				n = input.read(buffer, 0, BUFFER_SIZE);
			}
			input.close();
			output.close();

			return new File("license.dat.tmp");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
}
