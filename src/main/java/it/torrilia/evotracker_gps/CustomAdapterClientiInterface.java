/*
 * Callback that receives a filtered Cliente list to display.
 */
package it.torrilia.evotracker_gps;

import it.torrilia.type.Cliente;

import java.util.ArrayList;

public interface CustomAdapterClientiInterface {

    public void setItems(ArrayList<Cliente> filteredItems);
}
