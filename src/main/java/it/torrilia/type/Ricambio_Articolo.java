/*
 * Holds one serializable article record: ids, description, two prices, quantity, unit, flags and
 * an optional list of Soglie. Six constructors each fill a different subset of fields, and a few
 * setters allow later edits. Equality and hashing use Descrizione alone, so collections treat two
 * instances with the same Descrizione as one item, whatever their other fields hold.
 */
package it.torrilia.type;

import java.io.Serializable;
import java.util.ArrayList;

public class Ricambio_Articolo implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * These four start explicitly at 0. pezzi changes only through setNumPezzi, since no
    * constructor takes it.
    */
   public int ID_Manutenzione_Detail = 0;
   public int id_macchina= 0;
   public int id_tipologia=0;
   public int pezzi=0;
   public int ID;
   public String Descrizione;
   public double Prezzo_Costo;
   public double Prezzo_Vendita;
   public String Tipologia;
   public double Quantita;
   public int ID_Tipologia_Articolo;
   public String Unita_Misura;
   public int iva;
   public String tipo_manutenzione;
   public int crID;
   public String barcode;
   public boolean checked;
   /**
    * Only the 17-argument constructor sets soglie, so it is null after any other constructor.
    */
   public ArrayList<Soglie> soglie;
   public boolean Ricambio_Consumo;

   /**
    * Package-private and set only by the 11-argument constructor; it is null otherwise.
    */
   String dataora;

   /**
    * Leaves every field at its initializer or Java default, so Descrizione and soglie are null.
    * Calling equals on such an instance with another Ricambio_Articolo then throws
    * NullPointerException.
    */
   public Ricambio_Articolo(){

   }

   /**
    * Sets Tipologia and Quantita alongside the prices. Unita_Misura, iva and the remaining fields
    * stay null or 0.
    */
   public Ricambio_Articolo(int ID, String Descrizione, double Prezzo_Costo, double Prezzo_Vendita, String Tipologia, double Quantita, int id_manutenzione_detail) {
      this.ID = ID;
      this.Descrizione = Descrizione;
      this.Prezzo_Costo = Prezzo_Costo;
      this.Prezzo_Vendita = Prezzo_Vendita;
      this.Tipologia = Tipologia;
      this.Quantita = Quantita;
      this.ID_Manutenzione_Detail = id_manutenzione_detail;
   }

   public Ricambio_Articolo(int ID, String Descrizione, int id_tipologia, String Tipologia, int ID_Tipologia_Articolo, String Unita_Misura, double Prezzo_Costo, double Prezzo_Vendita, int iva, double Quantita, int id_macchina, int id_manutenzione_detail, String tipo_manutenzione, int crID, String barcode, boolean checked, ArrayList<Soglie> soglie) {
      this.ID = ID;
      this.Descrizione = Descrizione;
      this.id_tipologia = id_tipologia;
      this.Tipologia = Tipologia;
      this.ID_Tipologia_Articolo = ID_Tipologia_Articolo;
      this.Unita_Misura = Unita_Misura;
      this.Prezzo_Costo = Prezzo_Costo;
      this.Prezzo_Vendita = Prezzo_Vendita;
      this.iva = iva;
      this.Quantita = Quantita;
      this.id_macchina = id_macchina;
      this.ID_Manutenzione_Detail = id_manutenzione_detail;
      this.tipo_manutenzione = tipo_manutenzione;
      this.crID = crID;
      this.barcode = barcode;
      this.checked = checked;
      // Copies the list into a new ArrayList, so later changes to the caller's list do not reach
      // this one. The Soglie objects themselves are shared. A null list throws
      // NullPointerException here.
      this.soglie=new ArrayList<>(soglie);
   }

   /**
    * Differs from the 17-argument form in two ways: its fifth parameter is a boolean
    * Ricambio_Consumo instead of the int ID_Tipologia_Articolo, and it takes no soglie list. As a
    * result ID_Tipologia_Articolo stays 0 and soglie stays null.
    */
   public Ricambio_Articolo(int ID, String Descrizione, int id_tipologia, String Tipologia, boolean Ricambio_Consumo, String Unita_Misura, double Prezzo_Costo, double Prezzo_Vendita, int iva, double Quantita, int id_macchina, int id_manutenzione_detail, String tipo_manutenzione, int crID, String barcode, boolean checked) {
      this.ID = ID;
      this.Descrizione = Descrizione;
      this.id_tipologia = id_tipologia;
      this.Tipologia = Tipologia;
      this.Ricambio_Consumo = Ricambio_Consumo;
      this.Unita_Misura = Unita_Misura;
      this.Prezzo_Costo = Prezzo_Costo;
      this.Prezzo_Vendita = Prezzo_Vendita;
      this.iva = iva;
      this.Quantita = Quantita;
      this.id_macchina = id_macchina;
      this.ID_Manutenzione_Detail = id_manutenzione_detail;
      this.tipo_manutenzione = tipo_manutenzione;
      this.crID = crID;
      this.barcode = barcode;
      this.checked = checked;
   }

   public Ricambio_Articolo(int ID, String Descrizione, String Unita_Misura, double Prezzo_Costo, double Prezzo_Vendita) {
      this.ID = ID;
      this.Descrizione = Descrizione;
      this.Unita_Misura = Unita_Misura;
      this.Prezzo_Costo = Prezzo_Costo;
      this.Prezzo_Vendita = Prezzo_Vendita;
   }

   public Ricambio_Articolo(int ID, String Descrizione, String Unita_Misura, double Prezzo_Costo, double Prezzo_Vendita,int iva,double Quantita,int id_macchina,int ID_Manutenzione_Detail,String tipo_manutenzione,String dataora){
      this.ID = ID;
      this.Descrizione = Descrizione;
      this.Unita_Misura = Unita_Misura;
      this.Prezzo_Costo = Prezzo_Costo;
      this.Prezzo_Vendita = Prezzo_Vendita;
      this.iva = iva;
      this.Quantita = Quantita;
      this.id_macchina = id_macchina;
      this.ID_Manutenzione_Detail = ID_Manutenzione_Detail;
      this.tipo_manutenzione = tipo_manutenzione;
      this.dataora=dataora;
   }

   public Ricambio_Articolo(int ID, String Descrizione, String Unita_Misura, double Prezzo_Costo, double Prezzo_Vendita, boolean Ricambio_Consumo, String Tipologia, int iva, double Quantita) {
      this.ID = ID;
      this.Descrizione = Descrizione;
      this.Unita_Misura = Unita_Misura;
      this.Prezzo_Costo = Prezzo_Costo;
      this.Prezzo_Vendita = Prezzo_Vendita;
      this.Ricambio_Consumo = Ricambio_Consumo;
      this.Tipologia = Tipologia;
      this.iva = iva;
      this.Quantita = Quantita;
   }


   public void setNumPezzi(int numero){
      pezzi=numero;
   }

   public void setQuantita(double q){
      Quantita=q;
   }

   public void setPrezzoVendita(double p){
      Prezzo_Vendita=p;
   }

   public void setIva(int i){
      iva=i;
   }

   public void setCheck(boolean c){
      checked=c;
   }

   @Override
   public boolean equals(Object obj){
      // Compares only Descrizione. Two articles with IDs 5 and 9 but the same Descrizione are
      // equal, so a list's contains or remove matches either one.
      if(obj instanceof Ricambio_Articolo){
         return Descrizione.equals(((Ricambio_Articolo)obj).Descrizione);
      }
      return false;
   }

   @Override
   public int hashCode(){
      // Uses the same single field as equals, so equal instances hash alike. A null Descrizione
      // hashes to 0.
      return Descrizione == null ? 0 : Descrizione.hashCode();
   }
}
