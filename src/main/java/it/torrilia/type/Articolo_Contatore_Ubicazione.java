/*
 * Groups counter articles under one customer ID and name. The constructor stores the given list
 * itself, not a copy, so later changes made through the caller's reference show up here.
 */
package it.torrilia.type;

import java.io.Serializable;
import java.util.ArrayList;

public class Articolo_Contatore_Ubicazione implements Serializable {
    private static final long serialVersionUID = 1L;

    public int ID_CLIENTE;
    public String RAGIONE_SOCIALE;
    public ArrayList<Articolo_Contatore> ARRAY_ARTICOLI;

    public Articolo_Contatore_Ubicazione(int CLIENTE, String RAG_SOCIALE, ArrayList<Articolo_Contatore> ARTICOLI) {
        this.ID_CLIENTE = CLIENTE;
        this.RAGIONE_SOCIALE = RAG_SOCIALE;
        this.ARRAY_ARTICOLI = ARTICOLI;
    }

}
