/*
 * Serializable pair of int counters, entrati and usciti, both starting at zero and freely
 * writable.
 */
package it.torrilia.type;

import java.io.Serializable;

public class CampagnaPubbliciEventiTotali implements Serializable {

	private static final long serialVersionUID = 1L;
	public int          entrati             = 0;
	public int          usciti              = 0;
	
}
