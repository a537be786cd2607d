/*
 * Serializable descriptor of a long ID, a URL string and POST and JSON flags; the three-argument
 * constructor leaves JSON at its false initializer.
 */
package it.torrilia.type;

import java.io.Serializable;

public class GenericWs implements Serializable {
	private static final long serialVersionUID = 1L;
	public long ID;
	public String URL;
	public boolean POST;
	public boolean JSON = false;

	public GenericWs(long id, String url, boolean post) {
		ID = id;
		URL = url;
		POST = post;
	}

	public GenericWs(long id, String url, boolean post, boolean json) {
		ID = id;
		URL = url;
		POST = post;
		JSON = json;
	}
}
