/*
 * Callback that receives a filtered Dispositivo list to display.
 */
package it.torrilia.evotracker_gps;

import it.torrilia.type.Dispositivo;

import java.util.ArrayList;

public interface CustomAdapterDispositiviInterface {

    public void setItems(ArrayList<Dispositivo> filteredItems);
}
