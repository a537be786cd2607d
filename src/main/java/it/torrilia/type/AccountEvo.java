/*
 * Holds one account record: a database ID plus device identifier, client and note strings, all
 * taken straight from the constructor's arguments with no checks.
 */
package it.torrilia.type;

import java.io.Serializable;

public class AccountEvo implements Serializable {
    private static final long serialVersionUID = 1L;

    public int ID_DB;
    public String ID_Dispositivo;
    public String Cliente;
    public String Note;

    public AccountEvo(int ID_DB, String ID_Dispositivo, String Cliente, String Note) {
        this.ID_DB = ID_DB;
        this.ID_Dispositivo = ID_Dispositivo;
        this.Cliente = Cliente;
        this.Note = Note;
    }
}
