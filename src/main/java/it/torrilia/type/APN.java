/*
 * Pairs an integer ID with an APN string; the constructor sets both once and nothing else.
 */
package it.torrilia.type;

import java.io.Serializable;

public class APN implements Serializable {
    private static final long serialVersionUID = 1L;

    public int ID;
    public String APN;

    public APN(int ID, String APN) {
        this.ID = ID;
        this.APN = APN;
    }

}
