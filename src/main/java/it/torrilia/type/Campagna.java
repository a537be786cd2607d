/*
 * Holds a Campagna's ID, promotion text and date string; the constructor stores its Promo argument
 * in Promozione.
 */
package it.torrilia.type;

import java.io.Serializable;

public class Campagna implements Serializable {
    private static final long serialVersionUID = 1L;

    public int ID;
    public String Promozione;
    public String Data;

    public Campagna(int ID, String Promo, String Data) {
        this.ID = ID;
        this.Promozione = Promo;
        this.Data = Data;
    }
}
