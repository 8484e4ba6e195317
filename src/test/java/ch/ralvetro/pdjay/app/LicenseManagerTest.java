/*
 * Runs MainWindow's licence and update checks against a small HTTP server started as a separate
 * java process from stubs/VendorServer.java, which is given a port and a version to announce. Each
 * test picks a free port, starts that process, sets license.url and update.url to it, and only
 * then builds the window, so the checks run at construction against that server; the dialog texts
 * Gui captured are then compared in order.
 */
package ch.ralvetro.pdjay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.JLabel;

import org.junit.After;
import org.junit.Test;

/**
 * Runs LicenseManager, as MainWindow builds it, against the vendor stand-in from stubs/.
 */
public class LicenseManagerTest extends Gui {

	private Process vendor;
	/**
	 * A copy taken when the test object is made, so stopVendor can undo the URL properties each
	 * test sets.
	 */
	private final Properties saved = (Properties) System.getProperties().clone();

	/**
	 * Left empty so the window is built by startWith, after the server is up and the URL
	 * properties are set.
	 */
	@Override
	public void start() {
		// each test starts the stand-in first, then the window
	}

	void startWith(String version) throws Exception {
		int port;
		// The socket is closed again at once, freeing the port for the server process to bind.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		vendor = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/VendorServer.java", "" + port, version).redirectErrorStream(true).start();
		// Blocks until the process prints its first line, so the window is not built before the
		// server is listening.
		new BufferedReader(new InputStreamReader(vendor.getInputStream())).readLine();
		System.setProperty("license.url", "http://127.0.0.1:" + port + "/license.dat");
		System.setProperty("update.url", "http://127.0.0.1:" + port + "/app/version.php");
		// Clears texts left by earlier tests, since the list is static.
		messages.clear();
		super.start();
	}

	@After
	public void stopVendor() {
		vendor.destroy();
		System.setProperties(saved);
	}

	@Test
	public void newerVersionWarns() throws Exception {
		// With version 1.5 the update warning comes before the licence warning.
		startWith("1.5");
		assertEquals(Arrays.asList(TEXT.getString("update_message1") + " 1.5 " + TEXT.getString("update_message2"),
				TEXT.getString("no_invalid_license")), messages);
	}

	@Test
	public void refusedLicenceKeepsTrialModeAndLimit() throws Exception {
		startWith("1.4");
		assertEquals(Arrays.asList(TEXT.getString("no_invalid_license")), messages);
		LicenseManager lmgr = field(window, "lmgr");
		assertNull(lmgr.getLicense());
		assertFalse(lmgr.checkLicense());
		// Nine songs stay below the trial limit and the tenth reaches it, which also shows the
		// triallimit message.
		for (int i = 0; i < 9; i++) {
			smgr.add("Song " + i, "Artist", "Album", 1000, "/music/" + i + ".mp3");
		}
		assertFalse(lmgr.isTrialLimit(smgr));
		smgr.add("Song 9", "Artist", "Album", 1000, "/music/9.mp3");
		assertTrue(lmgr.isTrialLimit(smgr));
		assertTrue(messages.contains(TEXT.getString("triallimit")));
	}

	@Test
	public void licenseViewerShowsTestMode() throws Exception {
		startWith("1.4");
		LicenseViewer viewer = open(item(frame, TEXT.getString("licensemanager")), LicenseViewer.class);
		assertEquals(TEXT.getString("testmode"), Gui.<JLabel>field(viewer, "lblLictext").getText());
		assertEquals("N/A", Gui.<JLabel>field(viewer, "lblLicdate").getText());
	}
}
