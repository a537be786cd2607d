/*
 * Holds a serializable record whose constructor maps desc to Ragione_Sociale and coord to
 * Coordinate. Coordinate is kept as text, and the two indennita values as ints.
 */
package it.torrilia.type;

import java.io.Serializable;

public class Ubicazione implements Serializable {

   private static final long serialVersionUID = 1L;

   public int ID;
   public String Ragione_Sociale;
   public String Indirizzo;
   public String Coordinate;

   public int indennita_distanza;
   public int indennita_tempo;

   public Ubicazione(int id, String desc, String indirizzo, String coord, int indennita_distanza, int indennita_tempo) {
      ID = id;
      Ragione_Sociale = desc;
      Indirizzo = indirizzo;
      Coordinate = coord;

      this.indennita_distanza = indennita_distanza;
      this.indennita_tempo = indennita_tempo;
   }

}
