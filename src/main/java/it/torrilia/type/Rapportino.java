/*
 * Holds a record with string ID, Descrizione and Note, plus optional numeric links and a privacy
 * flag, all public and serializable. Each of the five constructors sets the three strings and then
 * a different subset of the other fields. Whatever a constructor skips keeps its declaration
 * default of 0, "" or false.
 */
package it.torrilia.type;

import java.io.Serializable;

public class Rapportino implements Serializable {

   private static final long serialVersionUID = 1L;

   public String ID;
   public String Descrizione;
   public String Note;
   public int id_manutenzione_detail = 0;
   public int articoloCollegato = 0;
   public int tipoManutenzioneCollegato= 0;
   public String id_tipo_modello = "";
   public int id_tipo_cliente = 0;
   public boolean privacy = false;
   /**
    * No constructor takes id_cliente, so it stays 0 until a caller assigns it.
    */
   public int id_cliente = 0;

   public Rapportino(String ID, String Descrizione, String Note) {
      this.ID = ID;
      this.Descrizione = Descrizione;
      this.Note = Note;
   }

   public Rapportino(String ID, String Descrizione, String Note, int id_manutenzione_detail) {
      this.ID = ID;
      this.Descrizione = Descrizione;
      this.Note = Note;
      this.id_manutenzione_detail = id_manutenzione_detail;
   }
   /**
    * Example: new Rapportino("1", d, n, 7, 3) selects this form. It sets articoloCollegato to 7
    * and tipoManutenzioneCollegato to 3, while id_manutenzione_detail stays 0.
    */
   public Rapportino(String ID, String Descrizione, String Note, int articoloCollegato, int tipoManutenzioneCollegato) {
      this.ID = ID;
      this.Descrizione = Descrizione;
      this.Note = Note;
      this.articoloCollegato = articoloCollegato;
      this.tipoManutenzioneCollegato=tipoManutenzioneCollegato;
   }

   public Rapportino(String ID, String Descrizione, String Note, int id_manutenzione_detail, String id_tipo_modello, int id_tipo_cliente) {
      this.ID = ID;
      this.Descrizione = Descrizione;
      this.Note = Note;
      this.id_manutenzione_detail = id_manutenzione_detail;
      this.id_tipo_modello = id_tipo_modello;
      this.id_tipo_cliente = id_tipo_cliente;
   }

   public Rapportino(String ID, String Descrizione, String Note, int id_manutenzione_detail, String id_tipo_modello, int id_tipo_cliente, boolean privacy) {
      this.ID = ID;
      this.Descrizione = Descrizione;
      this.Note = Note;
      this.id_manutenzione_detail = id_manutenzione_detail;
      this.id_tipo_modello = id_tipo_modello;
      this.id_tipo_cliente = id_tipo_cliente;
      this.privacy = privacy;
   }

}
