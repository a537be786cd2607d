/*
 * Names each reader command and event code as a constant holding its byte value, and looks a
 * constant up by integer through a table built once at class load; RfidMsg uses this lookup to
 * decode a received command byte.
 */
package it.torberia.rfid;

import android.util.SparseArray;

public enum FxwCommands {
	// Commands
	NOP(0x00),
	FIELD_ON(0x40),
	FIELD_OFF(0x41),
	ISO_TRANSPARENT(0x4A),
	TRANSPARENT_245(0x4B),
	ANTICOLLISION(0x4D),
	SET_PARAM(0x4E),
	GET_PARAM(0x4F),
	IO_SET_OUTPUT(0x50),
	IO_GET_INPUT(0x51),
	DB_LOG(0x60),
	SYSTEM(0x61),
	DB_USERS(0x62),
	UHF_ALR245(0x63),
	DB_FASCIA(0x64),

	// Events
	EVT_TAG_ID(0xE0),
	EVT_ERROR(0xE1),
	EVT_LOG(0xE4),
	EVT_INPUT(0xE5),
	EVT_245_TAG(0xE6),
	EVT_245_END_CMD(0xE8);

	//-----------------------------------------------------------------------------
	public final int Value;
	private FxwCommands(int i) {
		Value = i;
	}

	// ---------------------------------------------------------------------------
	// Implemento un SparseArray per poter
	// risalire al valore enum partendo dall'intero.
	private static final SparseArray<FxwCommands> _map = new SparseArray<FxwCommands>();
	static {
		for (FxwCommands cmd : FxwCommands.values())
			_map.put(cmd.Value, cmd);
	}
	/**
	 * Returns null for any value with no constant, such as 0x42 between FIELD_OFF and
	 * ISO_TRANSPARENT.
	 */
	public static FxwCommands from(int value) {
		return _map.get(value);
	}


}
