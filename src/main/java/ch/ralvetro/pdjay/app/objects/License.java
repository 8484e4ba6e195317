package ch.ralvetro.pdjay.app.objects;

import java.io.Serializable;
import java.util.Date;

/**
 * A licence as read from license.dat or from the licence server.
 */
public class License implements Serializable {

	private String name;
	private Date date;

	public String getName() {
		return name;
	}

	public Date getDate() {
		return date;
	}
}
