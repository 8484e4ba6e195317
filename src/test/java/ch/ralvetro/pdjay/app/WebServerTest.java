package ch.ralvetro.pdjay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.ralvetro.pdjay.app.webservice.WebServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Scanner;

import javax.jmdns.JmDNS;
import javax.swing.JTable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WebServerTest extends Gui {

	@Before
	public void startServer() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			// serverPort is static and is set before the server is started; the socket is closed
			// at once to free that port.
			WebServer.serverPort = free.getLocalPort();
		}
		click(button("server_start"));
		// The server is only used once /songs answers 200.
		assertTrue(await(() -> get("/songs").startsWith("200")));
	}

	@After
	public void stopServer() throws Exception {
		click(button("server_stop"));
	}

	/** The status code, a space and the body. */
	static String get(String path) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + WebServer.serverPort + path)
				.openConnection();
		con.setRequestProperty("Connection", "close");
		try {
			int code = con.getResponseCode();
			// Error replies carry their body, if any, on the error stream, which may be null.
			InputStream in = code == 200 ? con.getInputStream() : con.getErrorStream();
			// The \A delimiter makes the whole stream one token.
			return code + " " + (in == null ? "" : new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		} catch (IOException e) {
			return "refused";
		}
	}

	static JSONObject json(String path) throws IOException {
		// Skips the three-digit code and its space, as in 200 followed by the body.
		return new JSONObject(get(path).substring(4));
	}

	static JSONArray list(String path) throws IOException {
		return new JSONArray(get(path).substring(4));
	}

	@Test
	public void loginAndVotesShowInUserViewer() throws Exception {
		UserViewer viewer = open(button("usermanager"), UserViewer.class);
		JTable users = find(viewer.getContentPane(), JTable.class, null);
		// The user viewer shows the new guest with 0 votes, and after one vote shows 1.
		assertTrue(get("/login?uuid=guest").startsWith("200 id=guest#"));
		assertEquals("guest", users.getValueAt(0, 0));
		assertEquals("0", users.getValueAt(0, 1));

		choose(new File(MUSIC, "song1.mp3"));
		click(button("import_files"));
		get("/vote?uuid=guest&id=" + smgr.getSongList().get(0).getId());
		assertEquals("1", users.getValueAt(0, 1));
	}

	@Test
	public void listsAndVoteOrderTheTopList() throws Exception {
		choose(new File(MUSIC, "song1.mp3"), new File(MUSIC, "list.m3u"));
		click(button("import_files"));
		JSONArray songs = list("/songs");
		assertEquals(3, songs.length());
		JSONObject third = songs.getJSONObject(2);
		assertEquals("Third Rail", third.getString("title"));
		assertEquals("Beta Crew", third.getString("artist"));
		assertEquals("Night", third.getString("album"));
		assertTrue(third.getInt("duration") > 0);
		assertEquals(2, list("/artists").length());
		assertEquals("Night", list("/albums").getJSONObject(1).getString("name"));
		// Nothing plays yet, so /nowplaying gives an empty object.
		assertEquals("200 {}", get("/nowplaying"));

		get("/login?uuid=a");
		get("/login?uuid=b");
		// Guest a votes for the first and third songs and b for the third, so Third Rail leads the
		// top list with 2 votes and the first song follows.
		int first = songs.getJSONObject(0).getInt("id");
		get("/vote?uuid=a&id=" + first);
		get("/vote?uuid=a&id=" + third.getInt("id"));
		assertTrue(json("/vote?uuid=b&id=" + third.getInt("id")).getBoolean("voted"));
		JSONArray top = list("/toplist");
		assertEquals("Third Rail", top.getJSONObject(0).getString("title"));
		assertEquals(2, top.getJSONObject(0).getInt("votes"));
		assertEquals(first, top.getJSONObject(1).getInt("id"));
		assertEquals("Third Rail", Gui.<JTable>field(window, "table").getValueAt(0, 0));
	}

	@Test
	public void voteRules() throws Exception {
		importCopies(6);
		int id = smgr.getSongList().get(0).getId();
		// A guest not logged in gets 403 and an unknown id 404.
		assertTrue(get("/vote?uuid=nobody&id=" + id).startsWith("403"));
		get("/login?uuid=u");
		assertTrue(get("/vote?uuid=u&id=999999").startsWith("404"));
		assertTrue(json("/vote?uuid=u&id=" + id).getBoolean("voted"));
		// The same song twice is refused; the next four songs are accepted, making five votes, and
		// the sixth is refused with a wait above zero.
		assertFalse(json("/vote?uuid=u&id=" + id).getBoolean("voted"));
		for (int i = 1; i < 5; i++) {
			assertTrue(json("/vote?uuid=u&id=" + smgr.getSongList().get(i).getId()).getBoolean("voted"));
		}
		JSONObject sixth = json("/vote?uuid=u&id=" + smgr.getSongList().get(5).getId());
		assertFalse(sixth.getBoolean("voted"));
		assertTrue(sixth.getInt("wait") > 0);
		// An unknown path gives 404 and /login without a uuid 400.
		assertTrue(get("/nothing").startsWith("404"));
		assertTrue(get("/login").startsWith("400"));
	}

	@Test
	public void advertisedByMdnsUntilStopped() throws Exception {
		// Browses mDNS on the local host until the expected http service shows; after stop the
		// port refuses connections and the service list empties.
		JmDNS browser = JmDNS.create(InetAddress.getLocalHost());
		assertTrue(await(() -> browser.getServiceInfo("_http._tcp.local.", "PDJay-Home", 1000) != null));
		click(button("server_stop"));
		assertTrue(await(() -> get("/songs").equals("refused")));
		assertTrue(await(() -> browser.list("_http._tcp.local.", 500).length == 0));
		browser.close();
	}
}
