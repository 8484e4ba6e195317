/*
 * Lists the playlist formats PlaylistParser can read.
 */
package ch.ralvetro.pdjay.app.utils;

public enum PlaylistType {
	M3U;
}
