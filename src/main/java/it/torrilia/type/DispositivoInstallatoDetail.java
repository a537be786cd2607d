/*
 * Serializable detail record for a device: five numbered Evento slots, five numbered Output slots
 * with descriptions, Targa, Telaio and Modello strings, and a run of readings from Obd_Status to
 * Remain_Fuel, all held as public fields. The single constructor copies its 49 parameters into the
 * fields in declaration order. Label is the only field it never sets, so it stays null until a
 * caller assigns it directly.
 */
package it.torrilia.type;

import java.io.Serializable;

public class DispositivoInstallatoDetail implements Serializable {
    private static final long serialVersionUID = 1L;
	/**
	 * This is not a constructor parameter, so it remains null after construction and must be set
	 * separately when needed.
	 */
	public String Label;
	/**
	 * Only slots 1 to 3 have a Dataora string, whereas Stato, Descrizione, Op and As exist for all
	 * five slots; code iterating slots 1 to 5 must not expect a Dataora for slots 4 and 5.
	 */
	public String Evento_1_Dataora;
	public String Evento_2_Dataora;
	public String Evento_3_Dataora;
	public boolean Evento_1_Stato;
	public boolean Evento_2_Stato;
	public boolean Evento_3_Stato;
	public boolean Evento_4_Stato;
	public boolean Evento_5_Stato;
	public boolean Output_1;
	public boolean Output_2;
	public boolean Output_3;
	public boolean Output_4;
	public boolean Output_5;
	public String Output_1_Descrizione;
	public String Output_2_Descrizione;
	public String Output_3_Descrizione;
	public String Output_4_Descrizione;
	public String Output_5_Descrizione;
	public String Evento_1_Descrizione;
	public String Evento_2_Descrizione;
	public String Evento_3_Descrizione;
	public String Evento_4_Descrizione;
	public String Evento_5_Descrizione;
	/**
	 * Op and As are plain ints per slot, stored unchanged; the class gives them no range or
	 * meaning of its own.
	 */
	public int Evento_1_Op;
	public int Evento_2_Op;
	public int Evento_3_Op;
	public int Evento_4_Op;
	public int Evento_5_Op;
	public int Evento_1_As;
	public int Evento_2_As;
	public int Evento_3_As;
	public int Evento_4_As;
	public int Evento_5_As;
	public String Targa;
	public String Telaio;
	public String Modello;
	/**
	 * Every reading from here on is a String, not a number, so it keeps whatever formatting the
	 * source gave it and needs parsing before arithmetic; an empty or non-numeric string is
	 * accepted as is.
	 */
	public String Obd_Status;
	public String Rpm;
	public String Engine_Load;
	public String Engine_Coolant;
	public String Fuel_Consumption;
	public String Intake_Air;
	public String Oil_Pressure;
	public String Atmospheric_Pressure;
	public String Intake_Tube;
	public String Air_Flow;
	public String Throttle_Position;
	public String Mileage;
	public String Remain_Fuel;


	/**
	 * Parameters come in long same-type runs (three Strings, ten booleans, ten Strings, ten ints,
	 * then sixteen Strings), so a transposed argument compiles and lands in the wrong field; match
	 * each argument to the declaration order above.
	 */
	public DispositivoInstallatoDetail(String evento_1_Dataora, String evento_2_Dataora, String evento_3_Dataora, boolean evento_1_Stato, boolean evento_2_Stato, boolean evento_3_Stato, boolean evento_4_Stato, boolean evento_5_Stato, boolean output_1, boolean output_2, boolean output_3, boolean output_4, boolean output_5, String output_1_Descrizione, String output_2_Descrizione, String output_3_Descrizione, String output_4_Descrizione, String output_5_Descrizione, String evento_1_Descrizione, String evento_2_Descrizione, String evento_3_Descrizione, String evento_4_Descrizione, String evento_5_Descrizione, int evento_1_Op, int evento_2_Op, int evento_3_Op, int evento_4_Op, int evento_5_Op, int evento_1_As, int evento_2_As, int evento_3_As, int evento_4_As, int evento_5_As, String targa, String telaio, String modello, String obd_Status, String rpm, String engine_Load, String engine_Coolant, String fuel_Consumption, String intake_Air, String oil_Pressure, String atmospheric_Pressure, String intake_Tube, String air_Flow, String throttle_Position, String mileage, String remain_Fuel) {
		Evento_1_Dataora = evento_1_Dataora;
		Evento_2_Dataora = evento_2_Dataora;
		Evento_3_Dataora = evento_3_Dataora;
		Evento_1_Stato = evento_1_Stato;
		Evento_2_Stato = evento_2_Stato;
		Evento_3_Stato = evento_3_Stato;
		Evento_4_Stato = evento_4_Stato;
		Evento_5_Stato = evento_5_Stato;
		Output_1 = output_1;
		Output_2 = output_2;
		Output_3 = output_3;
		Output_4 = output_4;
		Output_5 = output_5;
		Output_1_Descrizione = output_1_Descrizione;
		Output_2_Descrizione = output_2_Descrizione;
		Output_3_Descrizione = output_3_Descrizione;
		Output_4_Descrizione = output_4_Descrizione;
		Output_5_Descrizione = output_5_Descrizione;
		Evento_1_Descrizione = evento_1_Descrizione;
		Evento_2_Descrizione = evento_2_Descrizione;
		Evento_3_Descrizione = evento_3_Descrizione;
		Evento_4_Descrizione = evento_4_Descrizione;
		Evento_5_Descrizione = evento_5_Descrizione;
		Evento_1_Op = evento_1_Op;
		Evento_2_Op = evento_2_Op;
		Evento_3_Op = evento_3_Op;
		Evento_4_Op = evento_4_Op;
		Evento_5_Op = evento_5_Op;
		Evento_1_As = evento_1_As;
		Evento_2_As = evento_2_As;
		Evento_3_As = evento_3_As;
		Evento_4_As = evento_4_As;
		Evento_5_As = evento_5_As;
		Targa = targa;
		Telaio = telaio;
		Modello = modello;
		Obd_Status = obd_Status;
		Rpm = rpm;
		Engine_Load = engine_Load;
		Engine_Coolant = engine_Coolant;
		Fuel_Consumption = fuel_Consumption;
		Intake_Air = intake_Air;
		Oil_Pressure = oil_Pressure;
		Atmospheric_Pressure = atmospheric_Pressure;
		Intake_Tube = intake_Tube;
		Air_Flow = air_Flow;
		Throttle_Position = throttle_Position;
		Mileage = mileage;
		Remain_Fuel = remain_Fuel;
	}
}
