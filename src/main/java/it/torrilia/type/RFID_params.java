/*
 * Groups a tag string, a GS0Item, a long dataora, an int id_vincolo and a float offset into one
 * serializable value, all set by the single constructor.
 */
package it.torrilia.type;

import it.torberia.rfidutils.tag245.items.GS0Item;

import java.io.Serializable;

public class RFID_params implements Serializable {

   private static final long serialVersionUID = 1L;

   public String tag;
   public GS0Item item;
   public long dataora;
   public int id_vincolo;
   public float offset;
   /**
    * No constructor parameter sets this, so it starts as "".
    */
   public String ultima_azione = "";

   public RFID_params(String tag, GS0Item item, long dataora, int id_vincolo, float offset) {
      this.tag = tag;
      this.item = item;
      this.dataora = dataora;
      this.id_vincolo = id_vincolo;
      this.offset = offset;
   }

}
