/*
 * Serializable record with only public fields and no constructor; each String starts as an empty
 * string, ID as 0 and Problemi_Pagamento as false, so a freshly created instance holds no null
 * field.
 */
package it.torrilia.type;

import java.io.Serializable;

public class ContattoRubrica implements Serializable {
    private static final long serialVersionUID = 1L;
    public int ID = 0;
    public String Ragione_Sociale = "";
    public String Indirizzo = "";
    public String Coordinate = "";
    public String Telefono = "";
    public String Cellulare = "";
    public String eMail = "";
    public String Note = "";
    public String Persona_Riferimento = "";
    public String Note_Esposte = "";
    public boolean Problemi_Pagamento = false;
    public String Tipo_Descrizione = "";
    public String Zona_Descrizione = "";
    public String Operatore_Descrizione = "";
}
