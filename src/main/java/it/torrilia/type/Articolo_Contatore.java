/*
 * Holds one counter record for an article: customer ID and name, serial, device id and
 * description, and two readings, KM and ORE, each paired with its own date-time string. The
 * constructor stores all ten arguments unchanged. Articolo_Contatore_Ubicazione groups these
 * objects into a list per customer.
 */
package it.torrilia.type;

import java.io.Serializable;

public class Articolo_Contatore implements Serializable {
    private static final long serialVersionUID = 1L;

    public int ID;
    public int ID_CLIENTE;
    public String RAGIONE_SOCIALE;
    public String MATRICOLA;
    public String ID_DISPOSITIVO;
    public String DESC_DISPOSITIVO;
    public double KM;
    public String KM_DATAORA;
    public double ORE;
    public String ORE_DATAORA;

    public Articolo_Contatore(int ID, int ID_CLIENTE, String RAGIONE_SOCIALE, String MATRICOLA, String ID_DISPOSITIVO, String DESC_DISPOSITIVO,
                              double KM, String KM_DATAORA, double ORE, String ORE_DATAORA) {
        this.ID = ID;
        this.ID_CLIENTE = ID_CLIENTE;
        this.RAGIONE_SOCIALE = RAGIONE_SOCIALE;
        this.MATRICOLA = MATRICOLA;
        this.ID_DISPOSITIVO = ID_DISPOSITIVO;
        this.DESC_DISPOSITIVO = DESC_DISPOSITIVO;
        this.KM = KM;
        this.KM_DATAORA = KM_DATAORA;
        this.ORE = ORE;
        this.ORE_DATAORA = ORE_DATAORA;
    }
}
