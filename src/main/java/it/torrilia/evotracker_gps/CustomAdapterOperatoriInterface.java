/*
 * Callback that CustomAdapterOperatori implements to receive filtered operators.
 */
package it.torrilia.evotracker_gps;

import it.torrilia.type.Operatore;

import java.util.ArrayList;

public interface CustomAdapterOperatoriInterface {

    public void setItems(ArrayList<Operatore> filteredItems);
}
