/*
 * Pairs an int ID and a Descrizione with a boxed Double Quantita, which can hold null.
 */
package it.torrilia.type;

import java.io.Serializable;

public class Ricambio implements Serializable {

   private static final long serialVersionUID = 1L;

   public int ID;
   public Double Quantita;
   public String Descrizione;

   /**
    * Arguments come as ID, Descrizione, Quantita, unlike the field order.
    */
   public Ricambio(int ID, String Descrizione, Double Quantita) {
      this.ID = ID;
      this.Quantita = Quantita;
      this.Descrizione = Descrizione;
   }

}
