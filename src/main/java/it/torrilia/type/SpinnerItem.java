/*
 * Pairs an int ID with a Descrizione. toString returns Descrizione, so anything rendering the
 * object through toString shows that text.
 */
package it.torrilia.type;

import java.io.Serializable;

public class SpinnerItem implements Serializable {

   private static final long serialVersionUID = 1L;

   public int ID;
   public String Descrizione;

   public SpinnerItem(int id, String desc) {
      ID = id;
      Descrizione = desc;
   }


   @Override
   public String toString() {
      return Descrizione;
   }


}
