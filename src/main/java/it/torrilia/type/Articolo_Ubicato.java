/*
 * Holds one article placed at a customer site: identifiers for the row, machine and customer,
 * identity data such as serial and barcode, location text, GPS and plan coordinates, four date
 * fields, ten free-text slots and an Archiviato flag. Five constructors fill different subsets.
 * Every field without an initializer is assigned by all five, so only the initialized fields ever
 * depend on which constructor ran: DescArticolo and the Campo_ slots stay "", the coordinates 0
 * and Archiviato false. There are no methods, so all access goes through the public fields.
 */
package it.torrilia.type;

import java.io.Serializable;

public class Articolo_Ubicato implements Serializable {
    private static final long serialVersionUID = 1L;

    public int ID;
    public int ID_Macchina;
    public int ID_Cliente;
    /**
     * Every constructor leaves this empty: the no-argument one sets "" explicitly and the others
     * rely on this initializer. It therefore holds text only if it is assigned after construction.
     */
    public String DescArticolo = "";
    /**
     * Taken as an argument by the 29-, 39- and 40-argument constructors; the no-argument and
     * 28-argument ones set it to "".
     */
    public String Ragione_Sociale;
    public String Matricola;
    public String Note;
    public String Inizio_garanzia;
    public String Fine_garanzia;
    public String Data_consegna;
    public String Barcode;
    public String Alimentazione;
    public int Anno_Fabbricazione;
    public String Posizione;
    public String Consumo_medio_libretto;
    public String Km_iniziali;
    public String Ore_Iniziali;
    public String codice_targa;
    public String Potenza;
    public String Note_Manutenzione;
    public String Caratteristiche_Tecniche;
    /**
     * Unlike DescArticolo, Articolo is filled from an argument by every constructor that takes
     * arguments.
     */
    public String Articolo;
    public String Area_Ubicazione;
    public String Linea;
    public String Reparto;

    /**
     * Only the 29-argument constructor sets Latitudine, Longitudine, Plan_X and Plan_Y from
     * arguments. Every other constructor leaves all four at 0, so a stored 0 looks the same as a
     * value that was never supplied.
     */
    public double Latitudine = 0;
    public double Longitudine = 0;

    public double Plan_X = 0;
    public double Plan_Y = 0;

    /**
     * The date fields are free text with no format check. The 29-argument constructor takes no
     * dates and blanks all four to "".
     */
    public String Data_Collaudo;
    public String Data_Revisione;
    public String Data_Ricarica;
    public String Data_Intervento;
    public int Ordinamento;

    /**
     * These slots are written only by the 39- and 40-argument constructors, which map parameter
     * CampoN to field Campo_N (for example, Campo3 goes to Campo_3). Everywhere else they keep
     * this "" initializer.
     */
    public String Campo_1 = "";
    public String Campo_2 = "";
    public String Campo_3 = "";
    public String Campo_4 = "";
    public String Campo_5 = "";
    public String Campo_6 = "";
    public String Campo_7 = "";
    public String Campo_8 = "";
    public String Campo_9 = "";
    public String Campo_10 = "";

    /**
     * Only the 40-argument constructor sets Archiviato from an argument; all the others leave it
     * false.
     */
    public boolean Archiviato = false;

    /**
     * Produces a blank instance: every String is "" (the Campo_ slots through their initializers)
     * and every number or flag is 0 or false, so no field is null.
     */
    public Articolo_Ubicato() {
        this.ID = 0;
        this.ID_Macchina = 0;
        this.ID_Cliente = 0;
        this.DescArticolo = "";
        this.Ragione_Sociale = "";
        this.Matricola = "";
        this.Note = "";
        this.Inizio_garanzia = "";
        this.Fine_garanzia = "";
        this.Data_consegna = "";
        this.Barcode = "";
        this.Alimentazione = "";
        this.Anno_Fabbricazione = 0;
        this.Posizione = "";
        this.Consumo_medio_libretto = "";
        this.Km_iniziali = "";
        this.Ore_Iniziali = "";
        this.codice_targa = "";
        this.Potenza = "";
        this.Note_Manutenzione = "";
        this.Caratteristiche_Tecniche = "";
        this.Articolo = "";
        this.Area_Ubicazione = "";
        this.Linea = "";
        this.Reparto = "";
        this.Latitudine = 0;
        this.Longitudine = 0;
        this.Plan_X = 0;
        this.Plan_Y = 0;
        this.Data_Collaudo = "";
        this.Data_Revisione = "";
        this.Data_Ricarica = "";
        this.Data_Intervento = "";
        this.Ordinamento = 0;
        this.Archiviato = false;
    }

    /**
     * Takes no customer name, coordinates, plan position, Campo_ values or Archiviato. Its String
     * parameters start at Matricola, one place earlier than in the constructors that take
     * Ragione_Sociale first, so positional calls must not be mixed up. The given strings are
     * stored as they are, so a null stays null.
     */
    public Articolo_Ubicato(
            int ID,
            int ID_Macchina,
            int ID_Cliente,
            String Matricola,
            String Note,
            String Inizio_garanzia,
            String Fine_garanzia,
            String Data_consegna,
            String Barcode,
            String Alimentazione,
            int Anno_Fabbricazione,
            String Posizione,
            String Consumo_medio_libretto,
            String Km_iniziali,
            String Ore_Iniziali,
            String codice_targa,
            String Potenza,
            String Note_Manutenzione,
            String Caratteristiche_Tecniche,
            String Articolo,
            String Area_Ubicazione,
            String Linea,
            String Reparto,
            String Data_Collaudo,
            String Data_Revisione,
            String Data_Ricarica,
            String Data_Intervento,
            int Ordinamento
    ) {
        this.ID = ID;
        this.ID_Macchina = ID_Macchina;
        this.ID_Cliente = ID_Cliente;
        this.Matricola = Matricola;
        this.Note = Note;
        this.Inizio_garanzia = Inizio_garanzia;
        this.Fine_garanzia = Fine_garanzia;
        this.Data_consegna = Data_consegna;
        this.Barcode = Barcode;
        this.Alimentazione = Alimentazione;
        this.Anno_Fabbricazione = Anno_Fabbricazione;
        this.Posizione = Posizione;
        this.Consumo_medio_libretto = Consumo_medio_libretto;
        this.Km_iniziali = Km_iniziali;
        this.Ore_Iniziali = Ore_Iniziali;
        this.codice_targa = codice_targa;
        this.Potenza = Potenza;
        this.Note_Manutenzione = Note_Manutenzione;
        this.Caratteristiche_Tecniche = Caratteristiche_Tecniche;
        this.Articolo = Articolo;
        this.Area_Ubicazione = Area_Ubicazione;
        this.Linea = Linea;
        this.Reparto = Reparto;
        // Set here because this constructor has no Ragione_Sociale parameter and the field has no
        // initializer; without this line it would be null rather than "".
        this.Ragione_Sociale = "";
        this.Data_Collaudo = Data_Collaudo;
        this.Data_Revisione = Data_Revisione;
        this.Data_Ricarica = Data_Ricarica;
        this.Data_Intervento = Data_Intervento;
        this.Ordinamento = Ordinamento;
    }


    /**
     * Takes coordinates and plan position in place of the four dates, which it blanks to "". The
     * Campo_ slots and Archiviato keep their initializers.
     */
    public Articolo_Ubicato(
            int ID,
            int ID_Macchina,
            int ID_Cliente,
            String Ragione_Sociale,
            String Matricola,
            String Note,
            String Inizio_garanzia,
            String Fine_garanzia,
            String Data_consegna,
            String Barcode,
            String Alimentazione,
            int Anno_Fabbricazione,
            String Posizione,
            String Consumo_medio_libretto,
            String Km_iniziali,
            String Ore_Iniziali,
            String codice_targa,
            String Potenza,
            String Note_Manutenzione,
            String Caratteristiche_Tecniche,
            String Articolo,
            String Area_Ubicazione,
            String Linea,
            String Reparto,
            double Latitudine,
            double Longitudine,
            double Plan_X,
            double Plan_Y,
            int Ordinamento
    ) {
        this.ID = ID;
        this.ID_Macchina = ID_Macchina;
        this.ID_Cliente = ID_Cliente;
        this.Ragione_Sociale = Ragione_Sociale;
        this.Matricola = Matricola;
        this.Note = Note;
        this.Inizio_garanzia = Inizio_garanzia;
        this.Fine_garanzia = Fine_garanzia;
        this.Data_consegna = Data_consegna;
        this.Barcode = Barcode;
        this.Alimentazione = Alimentazione;
        this.Anno_Fabbricazione = Anno_Fabbricazione;
        this.Posizione = Posizione;
        this.Consumo_medio_libretto = Consumo_medio_libretto;
        this.Km_iniziali = Km_iniziali;
        this.Ore_Iniziali = Ore_Iniziali;
        this.codice_targa = codice_targa;
        this.Potenza = Potenza;
        this.Note_Manutenzione = Note_Manutenzione;
        this.Caratteristiche_Tecniche = Caratteristiche_Tecniche;
        this.Articolo = Articolo;
        this.Area_Ubicazione = Area_Ubicazione;
        this.Linea = Linea;
        this.Reparto = Reparto;
        this.Latitudine = Latitudine;
        this.Longitudine = Longitudine;
        this.Plan_X = Plan_X;
        this.Plan_Y = Plan_Y;
        this.Data_Collaudo = "";
        this.Data_Revisione = "";
        this.Data_Ricarica = "";
        this.Data_Intervento = "";
        this.Ordinamento = Ordinamento;
    }


    /**
     * Takes the dates and all ten Campo values but no coordinates, which stay 0, and no
     * Archiviato, which stays false.
     */
    public Articolo_Ubicato(
            int ID,
            int ID_Macchina,
            int ID_Cliente,
            String Ragione_Sociale,
            String Matricola,
            String Note,
            String Inizio_garanzia,
            String Fine_garanzia,
            String Data_consegna,
            String Barcode,
            String Alimentazione,
            int Anno_Fabbricazione,
            String Posizione,
            String Consumo_medio_libretto,
            String Km_iniziali,
            String Ore_Iniziali,
            String codice_targa,
            String Potenza,
            String Note_Manutenzione,
            String Caratteristiche_Tecniche,
            String Articolo,
            String Area_Ubicazione,
            String Linea,
            String Reparto,
            String Data_Collaudo,
            String Data_Revisione,
            String Data_Ricarica,
            String Data_Intervento,
            int Ordinamento,
            String Campo1,
            String Campo2,
            String Campo3,
            String Campo4,
            String Campo5,
            String Campo6,
            String Campo7,
            String Campo8,
            String Campo9,
            String Campo10
    ) {
        this.ID = ID;
        this.ID_Macchina = ID_Macchina;
        this.ID_Cliente = ID_Cliente;
        this.Ragione_Sociale = Ragione_Sociale;
        this.Matricola = Matricola;
        this.Note = Note;
        this.Inizio_garanzia = Inizio_garanzia;
        this.Fine_garanzia = Fine_garanzia;
        this.Data_consegna = Data_consegna;
        this.Barcode = Barcode;
        this.Alimentazione = Alimentazione;
        this.Anno_Fabbricazione = Anno_Fabbricazione;
        this.Posizione = Posizione;
        this.Consumo_medio_libretto = Consumo_medio_libretto;
        this.Km_iniziali = Km_iniziali;
        this.Ore_Iniziali = Ore_Iniziali;
        this.codice_targa = codice_targa;
        this.Potenza = Potenza;
        this.Note_Manutenzione = Note_Manutenzione;
        this.Caratteristiche_Tecniche = Caratteristiche_Tecniche;
        this.Articolo = Articolo;
        this.Area_Ubicazione = Area_Ubicazione;
        this.Linea = Linea;
        this.Reparto = Reparto;
        this.Data_Collaudo = Data_Collaudo;
        this.Data_Revisione = Data_Revisione;
        this.Data_Ricarica = Data_Ricarica;
        this.Data_Intervento = Data_Intervento;
        this.Ordinamento = Ordinamento;
        this.Campo_1 = Campo1;
        this.Campo_2 = Campo2;
        this.Campo_3 = Campo3;
        this.Campo_4 = Campo4;
        this.Campo_5 = Campo5;
        this.Campo_6 = Campo6;
        this.Campo_7 = Campo7;
        this.Campo_8 = Campo8;
        this.Campo_9 = Campo9;
        this.Campo_10 = Campo10;
    }

    /**
     * Matches the 39-argument form plus a trailing Archiviato. The two parameter lists differ only
     * by that final boolean, so overload resolution picks this constructor exactly when the flag
     * is passed.
     */
    public Articolo_Ubicato(
            int ID,
            int ID_Macchina,
            int ID_Cliente,
            String Ragione_Sociale,
            String Matricola,
            String Note,
            String Inizio_garanzia,
            String Fine_garanzia,
            String Data_consegna,
            String Barcode,
            String Alimentazione,
            int Anno_Fabbricazione,
            String Posizione,
            String Consumo_medio_libretto,
            String Km_iniziali,
            String Ore_Iniziali,
            String codice_targa,
            String Potenza,
            String Note_Manutenzione,
            String Caratteristiche_Tecniche,
            String Articolo,
            String Area_Ubicazione,
            String Linea,
            String Reparto,
            String Data_Collaudo,
            String Data_Revisione,
            String Data_Ricarica,
            String Data_Intervento,
            int Ordinamento,
            String Campo1,
            String Campo2,
            String Campo3,
            String Campo4,
            String Campo5,
            String Campo6,
            String Campo7,
            String Campo8,
            String Campo9,
            String Campo10,
            boolean Archiviato
    ) {
        this.ID = ID;
        this.ID_Macchina = ID_Macchina;
        this.ID_Cliente = ID_Cliente;
        this.Ragione_Sociale = Ragione_Sociale;
        this.Matricola = Matricola;
        this.Note = Note;
        this.Inizio_garanzia = Inizio_garanzia;
        this.Fine_garanzia = Fine_garanzia;
        this.Data_consegna = Data_consegna;
        this.Barcode = Barcode;
        this.Alimentazione = Alimentazione;
        this.Anno_Fabbricazione = Anno_Fabbricazione;
        this.Posizione = Posizione;
        this.Consumo_medio_libretto = Consumo_medio_libretto;
        this.Km_iniziali = Km_iniziali;
        this.Ore_Iniziali = Ore_Iniziali;
        this.codice_targa = codice_targa;
        this.Potenza = Potenza;
        this.Note_Manutenzione = Note_Manutenzione;
        this.Caratteristiche_Tecniche = Caratteristiche_Tecniche;
        this.Articolo = Articolo;
        this.Area_Ubicazione = Area_Ubicazione;
        this.Linea = Linea;
        this.Reparto = Reparto;
        this.Data_Collaudo = Data_Collaudo;
        this.Data_Revisione = Data_Revisione;
        this.Data_Ricarica = Data_Ricarica;
        this.Data_Intervento = Data_Intervento;
        this.Ordinamento = Ordinamento;
        this.Campo_1 = Campo1;
        this.Campo_2 = Campo2;
        this.Campo_3 = Campo3;
        this.Campo_4 = Campo4;
        this.Campo_5 = Campo5;
        this.Campo_6 = Campo6;
        this.Campo_7 = Campo7;
        this.Campo_8 = Campo8;
        this.Campo_9 = Campo9;
        this.Campo_10 = Campo10;
        this.Archiviato = Archiviato;
    }

}
