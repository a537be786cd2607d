/*
 * Holds one row linking an article to a call (ID_Chiamata), with the article's identity,
 * placement, dates, machine data, ten free-text slots and a group of report and export fields.
 * Three constructors fill different subsets. The no-argument one blanks every field, the
 * 48-argument one fills everything up to report_stampato, and the 53-argument one also fills the
 * report and export fields. Any field a constructor skips keeps its initializer or Java's default.
 * Only the checked flag has accessor methods; every other field is read and written directly.
 */
package it.torrilia.type;

import java.io.Serializable;

public class Articolo_Chiamata implements Serializable {
    private static final long serialVersionUID = 1L;

    public int ID;
    public int ID_Chiamata;
    public int ID_Manutenzione;
    public String Descrizione;
    public String Note;
    public int Stato;
    public String DescArticolo;

    /**
     * The fields from Matricola to ID_Articolo_Ub describe the placed article this row refers to.
     * Legge is the only one of them that no constructor takes as an argument, so it stays false
     * unless it is assigned after construction.
     */
    public String Matricola;
    public String Barcode;
    public boolean Legge;
    public String Codice_Targa;
    public String Posizione;
    public String Area_Ubicazione;
    public String Linea;
    public String Reparto;
    public int ID_Articolo_Ub;

    /**
     * All date fields, including the warranty and delivery ones below, are plain strings. Nothing
     * here parses or checks their format, so the text the caller passes is stored exactly as
     * given.
     */
    public String Data_Collaudo;
    public String Data_Revisione;
    public String Data_Ricarica;
    public String Data_Intervento;

    public String Inizio_garanzia;
    public String Fine_garanzia;
    public String Data_consegna;
    public String Alimentazione;
    public int Anno_Fabbricazione;
    public String Consumo_medio_libretto;
    public String Km_iniziali;
    public String Ore_Iniziali;
    public String Potenza;
    public String Note_Manutenzione;

    public String Caratteristiche_Tecniche;
    public int ID_Macchina;
    public int Ordinamento;

    public int ID_Rapportino = 0;
    public int Tipo_Macchina = 0;
    /**
     * These are primitive doubles, but both argument-taking constructors receive them as Double. A
     * null coordinate therefore fails with NullPointerException when it is unboxed on assignment.
     */
    public double Latitudine = 0;
    public double Longitudine = 0;

    /**
     * Ten generic text slots. Every constructor sets all ten: the no-argument one to empty
     * strings, the others positionally from Campo_1 to Campo_10.
     */
    public String Campo_1;
    public String Campo_2;
    public String Campo_3;
    public String Campo_4;
    public String Campo_5;
    public String Campo_6;
    public String Campo_7;
    public String Campo_8;
    public String Campo_9;
    public String Campo_10;

    /**
     * From here on every field has an initializer. The 48-argument constructor does not assign
     * foto_articolo, obbligo_rapportino, checked, id_rapportino_manutenzione, esportazione_codice
     * or rapportini_collegati, so on that path they keep these values ("" , false or 0).
     */
    public String Lavorazione = "";

    public String foto_articolo = "";

    public boolean report_stampato = false;

    public boolean obbligo_rapportino = false;

    /**
     * No constructor takes this flag as an argument, so every new instance starts with it false;
     * after that it changes only through setChecked or a direct write.
     */
    public boolean checked = false;


    public int id_rapportino_manutenzione = 0;

    public String esportazione_codice = "";

    public int rapportini_collegati = 0;

    /**
     * Produces a fully blank object: every String becomes "" and every number or flag 0 or false,
     * so no field is null. The other constructors, by contrast, store whatever references they
     * receive, nulls included.
     */
    public Articolo_Chiamata() {
        this.ID = 0;
        this.ID_Chiamata = 0;
        this.ID_Manutenzione = 0;
        this.Descrizione = "";
        this.Note = "";
        this.Stato = 0;
        this.DescArticolo = "";
        this.Matricola = "";
        this.Barcode = "";
        this.Legge = false;
        this.Codice_Targa = "";
        this.Posizione = "";
        this.Area_Ubicazione = "";
        this.Linea = "";
        this.Reparto = "";
        this.ID_Articolo_Ub = 0;
        this.Data_Collaudo = "";
        this.Data_Revisione = "";
        this.Data_Ricarica = "";
        this.Data_Intervento = "";
        this.Inizio_garanzia = "";
        this.Fine_garanzia = "";
        this.Data_consegna = "";
        this.Alimentazione = "";
        this.Anno_Fabbricazione = 0;
        this.Consumo_medio_libretto = "";
        this.Km_iniziali = "";
        this.Ore_Iniziali = "";
        this.Potenza = "";
        this.Note_Manutenzione = "";
        this.Caratteristiche_Tecniche = "";
        this.ID_Macchina = 0;
        this.Ordinamento = 0;
        this.ID_Rapportino = 0;
        this.Tipo_Macchina = 0;
        this.Latitudine = 0;
        this.Longitudine = 0;
        this.Campo_1 = "";
        this.Campo_2 = "";
        this.Campo_3 = "";
        this.Campo_4 = "";
        this.Campo_5 = "";
        this.Campo_6 = "";
        this.Campo_7 = "";
        this.Campo_8 = "";
        this.Campo_9 = "";
        this.Campo_10 = "";
        this.Lavorazione = "";
        this.foto_articolo = "";
        this.report_stampato = false;
        this.obbligo_rapportino = false;
        this.checked = false;
        this.id_rapportino_manutenzione = 0;
        this.esportazione_codice = "";
        this.rapportini_collegati = 0;
    }

    /**
     * Covers every field up to report_stampato. The arguments are positional and long runs share
     * the String type, so swapping two neighbours such as Data_Revisione and Data_Ricarica still
     * compiles but fills the wrong fields. Latitudine and Longitudine come after Campo_10 in the
     * list, not beside the other location fields.
     */
    public Articolo_Chiamata(
            int ID,
            int ID_Chiamata,
            int ID_Manutenzione,
            String Descrizione,
            String Note,
            int Stato,
            String DescArticolo,
            String Matricola,
            String Barcode,
            String Codice_Targa,
            String Posizione,
            String Area_Ubicazione,
            String Linea,
            String Reparto,
            int ID_Articolo_Ub,
            String Data_Collaudo,
            String Data_Revisione,
            String Data_Ricarica,
            String Data_Intervento,
            String Inizio_garanzia,
            String Fine_garanzia,
            String Data_consegna,
            String Alimentazione,
            int Anno_Fabbricazione,
            String Consumo_medio_libretto,
            String Km_iniziali,
            String Ore_Iniziali,
            String Potenza,
            String Note_Manutenzione,
            String Caratteristiche_Tecniche,
            int ID_Macchina,
            int Ordinamento,
            String Campo_1,
            String Campo_2,
            String Campo_3,
            String Campo_4,
            String Campo_5,
            String Campo_6,
            String Campo_7,
            String Campo_8,
            String Campo_9,
            String Campo_10,
            Double Latitudine,
            Double Longitudine,
            int Tipo_Macchina,
            String Lavorazione,
            int ID_Rapportino,
            boolean report_stampato) {
        this.ID = ID;
        this.ID_Chiamata = ID_Chiamata;
        this.ID_Manutenzione = ID_Manutenzione;
        this.Descrizione = Descrizione;
        this.Note = Note;
        // DescArticolo is assigned before Stato, although the parameters list them the other way
        // round; the assignments are independent, so the order has no effect.
        this.DescArticolo = DescArticolo;
        this.Stato = Stato;
        this.Matricola = Matricola;
        this.Barcode = Barcode;
        this.Codice_Targa = Codice_Targa;
        this.Posizione = Posizione;
        this.Area_Ubicazione = Area_Ubicazione;
        this.Linea = Linea;
        this.Reparto = Reparto;
        this.ID_Articolo_Ub = ID_Articolo_Ub;
        this.Data_Collaudo = Data_Collaudo;
        this.Data_Revisione = Data_Revisione;
        this.Data_Ricarica = Data_Ricarica;
        this.Data_Intervento = Data_Intervento;
        this.Inizio_garanzia = Inizio_garanzia;
        this.Fine_garanzia = Fine_garanzia;
        this.Data_consegna = Data_consegna;
        this.Alimentazione = Alimentazione;
        this.Anno_Fabbricazione = Anno_Fabbricazione;
        this.Consumo_medio_libretto = Consumo_medio_libretto;
        this.Km_iniziali = Km_iniziali;
        this.Ore_Iniziali = Ore_Iniziali;
        this.Potenza = Potenza;
        this.Note_Manutenzione = Note_Manutenzione;
        this.Caratteristiche_Tecniche = Caratteristiche_Tecniche;
        this.ID_Macchina = ID_Macchina;
        this.Ordinamento = Ordinamento;
        this.Campo_1 = Campo_1;
        this.Campo_2 = Campo_2;
        this.Campo_3 = Campo_3;
        this.Campo_4 = Campo_4;
        this.Campo_5 = Campo_5;
        this.Campo_6 = Campo_6;
        this.Campo_7 = Campo_7;
        this.Campo_8 = Campo_8;
        this.Campo_9 = Campo_9;
        this.Campo_10 = Campo_10;

        // Unboxing happens on these two lines. A null Latitudine or Longitudine throws here, after
        // the earlier fields are set, and the constructor never returns an object.
        this.Latitudine = Latitudine;
        this.Longitudine = Longitudine;
        this.Tipo_Macchina = Tipo_Macchina;
        this.Lavorazione = Lavorazione;
        this.ID_Rapportino = ID_Rapportino;
        this.report_stampato = report_stampato;
    }

    /**
     * Takes the same 48 leading parameters as the shorter form plus five trailing ones:
     * obbligo_rapportino, id_rapportino_manutenzione, foto_articolo, esportazione_codice and
     * rapportini_collegati. It is the only constructor that fills those five from arguments. Legge
     * and checked still keep their defaults.
     */
    public Articolo_Chiamata(
            int ID,
            int ID_Chiamata,
            int ID_Manutenzione,
            String Descrizione,
            String Note,
            int Stato,
            String DescArticolo,
            String Matricola,
            String Barcode,
            String Codice_Targa,
            String Posizione,
            String Area_Ubicazione,
            String Linea,
            String Reparto,
            int ID_Articolo_Ub,
            String Data_Collaudo,
            String Data_Revisione,
            String Data_Ricarica,
            String Data_Intervento,
            String Inizio_garanzia,
            String Fine_garanzia,
            String Data_consegna,
            String Alimentazione,
            int Anno_Fabbricazione,
            String Consumo_medio_libretto,
            String Km_iniziali,
            String Ore_Iniziali,
            String Potenza,
            String Note_Manutenzione,
            String Caratteristiche_Tecniche,
            int ID_Macchina,
            int Ordinamento,
            String Campo_1,
            String Campo_2,
            String Campo_3,
            String Campo_4,
            String Campo_5,
            String Campo_6,
            String Campo_7,
            String Campo_8,
            String Campo_9,
            String Campo_10,
            Double Latitudine,
            Double Longitudine,
            int Tipo_Macchina,
            String Lavorazione,
            int ID_Rapportino,
            boolean report_stampato,
            boolean obbligo_rapportino,
            int id_rapportino_manutenzione,
            String foto_articolo,
            String esportazione_codice,
            int rapportini_collegati
    ) {
        this.ID = ID;
        this.ID_Chiamata = ID_Chiamata;
        this.ID_Manutenzione = ID_Manutenzione;
        this.Descrizione = Descrizione;
        this.Note = Note;
        this.DescArticolo = DescArticolo;
        this.Stato = Stato;
        this.Matricola = Matricola;
        this.Barcode = Barcode;
        this.Codice_Targa = Codice_Targa;
        this.Posizione = Posizione;
        this.Area_Ubicazione = Area_Ubicazione;
        this.Linea = Linea;
        this.Reparto = Reparto;
        this.ID_Articolo_Ub = ID_Articolo_Ub;
        this.Data_Collaudo = Data_Collaudo;
        this.Data_Revisione = Data_Revisione;
        this.Data_Ricarica = Data_Ricarica;
        this.Data_Intervento = Data_Intervento;
        this.Inizio_garanzia = Inizio_garanzia;
        this.Fine_garanzia = Fine_garanzia;
        this.Data_consegna = Data_consegna;
        this.Alimentazione = Alimentazione;
        this.Anno_Fabbricazione = Anno_Fabbricazione;
        this.Consumo_medio_libretto = Consumo_medio_libretto;
        this.Km_iniziali = Km_iniziali;
        this.Ore_Iniziali = Ore_Iniziali;
        this.Potenza = Potenza;
        this.Note_Manutenzione = Note_Manutenzione;
        this.Caratteristiche_Tecniche = Caratteristiche_Tecniche;
        this.ID_Macchina = ID_Macchina;
        this.Ordinamento = Ordinamento;
        this.Campo_1 = Campo_1;
        this.Campo_2 = Campo_2;
        this.Campo_3 = Campo_3;
        this.Campo_4 = Campo_4;
        this.Campo_5 = Campo_5;
        this.Campo_6 = Campo_6;
        this.Campo_7 = Campo_7;
        this.Campo_8 = Campo_8;
        this.Campo_9 = Campo_9;
        this.Campo_10 = Campo_10;

        // The same null-coordinate rule applies as in the 48-argument constructor.
        this.Latitudine = Latitudine;
        this.Longitudine = Longitudine;
        this.Tipo_Macchina = Tipo_Macchina;
        this.Lavorazione = Lavorazione;
        this.ID_Rapportino = ID_Rapportino;
        this.report_stampato = report_stampato;
        this.obbligo_rapportino = obbligo_rapportino;
        this.id_rapportino_manutenzione = id_rapportino_manutenzione;
        this.foto_articolo = foto_articolo;
        this.esportazione_codice = esportazione_codice;
        this.rapportini_collegati = rapportini_collegati;
    }


    /**
     * Writes only this flag and changes no other field; isChecked returns the last value written,
     * or false if the flag was never set.
     */
    public void setChecked(boolean value) {
        this.checked = value;

    }

    public boolean isChecked() {
        return checked;
    }
}
