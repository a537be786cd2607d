/*
 * Serializable holder of per-call totals keyed by ID_Chiamata: duration and travel arrive as
 * preformatted strings, distance as a double, and the constructor stores them unchanged without
 * computing anything.
 */
package it.torrilia.type;

import java.io.Serializable;

public class ChiamateTotali implements Serializable {

	private static final long serialVersionUID = 1L;
	public int ID_Chiamata;
	public String Tot_Durata_Calc, Tot_Viaggio_Calc;
	public double Tot_Distanza_Calc;	
	
	public ChiamateTotali(int ID_Chiamata, 
			String Tot_Durata_Calc, 
			String Tot_Viaggio_Calc, 
			double Tot_Distanza_Calc) {
		
		this.ID_Chiamata = ID_Chiamata;
		this.Tot_Durata_Calc = Tot_Durata_Calc;
		this.Tot_Viaggio_Calc = Tot_Viaggio_Calc;
		this.Tot_Distanza_Calc = Tot_Distanza_Calc;
	}
	
}
