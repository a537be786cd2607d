/*
 * Holds a Date and a coordinate string; get_DataOra builds a new formatter on each call and
 * renders the date as day/month/year with 24-hour time and seconds.
 */
package it.torrilia.type;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Mandown implements Serializable
{
	Date l_dataora;
	String l_coordinate;
	
	public Mandown(Date dataora, String coordinate)
	{
		l_dataora = dataora;
		l_coordinate = coordinate;
	}
	
	public String get_DataOra()
	{
		return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(l_dataora);
	}
	
	public String get_Coordinate()
	{
		return l_coordinate;
	}
}
