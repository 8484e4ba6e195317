/*
 * Turns HTTP requests into calls on SongManager and UserManager. handle splits the request URI
 * into a path, which picks one of a fixed set of commands, and decoded query arguments, then
 * writes the reply into the response it was given. Song entries for the song list, top list and
 * now-playing reply all go through toJson, which turns artist and album ids into names and adds
 * the song's vote count; send sets any JSON text as the body.
 */
package ch.ralvetro.pdjay.app.webservice;

import ch.ralvetro.pdjay.app.SongManager;
import ch.ralvetro.pdjay.app.UserManager;
import ch.ralvetro.pdjay.app.objects.Album;
import ch.ralvetro.pdjay.app.objects.Artist;
import ch.ralvetro.pdjay.app.objects.Song;
import ch.ralvetro.pdjay.app.objects.TopListEntry;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers the guests' commands. The command is the request path, its arguments the query string;
 * lists and votes are answered as JSON.
 */
public class GenericCommandHandler implements HttpRequestHandler {

	private SongManager smgr;
	private UserManager umgr;

	public GenericCommandHandler(SongManager smgr, UserManager umgr) {
		this.smgr = smgr;
		this.umgr = umgr;
	}

	@Override
	public void handle(HttpRequest request, HttpResponse response, HttpContext context)
			throws HttpException, IOException {
		URI uri = URI.create(request.getRequestLine().getUri());
		String command = uri.getPath();
		Map<String, String> args = new HashMap<String, String>();
		if (uri.getRawQuery() != null) {
			// Each &-separated pair splits at its first '=' only, a pair without '=' maps to an
			// empty string, and a repeated key keeps its last value; for example a=1&b&c=x=y gives
			// a=1, b="" and c=x=y.
			for (String pair : uri.getRawQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				args.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		// Null when the query has no uuid key; only /login checks this itself.
		String uuid = args.get("uuid");

		System.out.println("Command: " + command + " " + args);

		// A login without a uuid is answered 400 with no body; otherwise doLogin's string is sent
		// as plain text.
		if (command.equals("/login")) {
			if (uuid == null) {
				response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
				return;
			}
			response.setEntity(new StringEntity(umgr.doLogin(uuid), ContentType.TEXT_PLAIN));
		} else if (command.equals("/songs")) {
			JSONArray list = new JSONArray();
			for (Song s : smgr.getSongList()) {
				list.put(toJson(s));
			}
			send(response, list.toString());
		} else if (command.equals("/artists")) {
			JSONArray list = new JSONArray();
			for (Artist a : smgr.getArtistList()) {
				list.put(new JSONObject().put("id", a.getId()).put("name", a.getName()));
			}
			send(response, list.toString());
		} else if (command.equals("/albums")) {
			JSONArray list = new JSONArray();
			for (Album a : smgr.getAlbumList()) {
				list.put(new JSONObject().put("id", a.getId()).put("name", a.getName()));
			}
			send(response, list.toString());
		} else if (command.equals("/toplist")) {
			JSONArray list = new JSONArray();
			for (TopListEntry t : smgr.getTopList()) {
				list.put(toJson(t.getSong()));
			}
			send(response, list.toString());
		} else if (command.equals("/nowplaying")) {
			// With no song playing the body is an empty JSON object, not an empty body.
			Song song = smgr.getNowPlayingSong();
			send(response, song == null ? "{}" : toJson(song).toString());
		} else if (command.equals("/vote")) {
			// Checks run in a fixed order: a guest who is not logged in gets 403 before the id is
			// read, then a missing or non-numeric id, which makes parseInt throw
			// NumberFormatException, or an id with no song gets 404.
			if (!umgr.isLoggedIn(uuid)) {
				response.setStatusCode(HttpStatus.SC_FORBIDDEN);
				return;
			}
			Song song = null;
			try {
				song = smgr.getSongbyId(Integer.parseInt(args.get("id")));
			} catch (NumberFormatException e) {
			}
			if (song == null) {
				response.setStatusCode(HttpStatus.SC_NOT_FOUND);
				return;
			}
			// vote is only tried when isVoteAllowed passes; the reply holds whether the vote
			// counted and timeToVote either way.
			boolean voted = umgr.isVoteAllowed(uuid) && umgr.vote(song, uuid);
			send(response, new JSONObject().put("voted", voted).put("wait", umgr.timeToVote(uuid)).toString());
		} else {
			// Any other path gets 404 with no body.
			response.setStatusCode(HttpStatus.SC_NOT_FOUND);
		}
	}

	private JSONObject toJson(Song s) {
		return new JSONObject().put("id", s.getId()).put("title", s.getName())
				.put("artist", smgr.getArtist(s.getArtist())).put("album", smgr.getAlbum(s.getAlbum()))
				.put("duration", s.getDuration()).put("votes", smgr.getVotes(s));
	}

	private void send(HttpResponse response, String json) {
		response.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
	}
}
