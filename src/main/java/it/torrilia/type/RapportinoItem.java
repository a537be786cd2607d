/*
 * Describes one serializable item with string metadata and the integers Ordinamento and
 * id_flag_enable, all set by a single constructor.
 */
package it.torrilia.type;

import java.io.Serializable;

public class RapportinoItem implements Serializable {

   private static final long serialVersionUID = 1L;

   public String ID;
   public String ID_Rapportini_Modello;
   public String Etichetta;
   public String Tipo;
   public String Elenco;
   public String Valore_Default;
   public String Colore;
   public int Ordinamento;
   public int id_flag_enable;

   /**
    * Valore and byte_img are outside the constructor, so both are null until assigned. Valore is
    * kept apart from Valore_Default.
    */
   public String Valore;

   public byte[] byte_img;

   public RapportinoItem(String ID, String ID_Rapportini_Modello, String Etichetta, String Tipo, String Elenco, String Valore_Default, String Colore, int Ordinamento, int id_flag_enable) {
      this.ID = ID;
      this.ID_Rapportini_Modello = ID_Rapportini_Modello;
      this.Etichetta = Etichetta;
      this.Tipo = Tipo;
      this.Elenco = Elenco;
      this.Valore_Default = Valore_Default;
      this.Colore = Colore;
      this.Ordinamento = Ordinamento;
      this.id_flag_enable = id_flag_enable;
   }

}
