/*
 * Names each reader parameter code as a constant holding its byte value, and maps an integer back
 * to its constant through a table filled once at class load, so that parameter bytes can be turned
 * into constants.
 */
package it.torberia.rfid;

import android.util.SparseArray;

public enum FxwParam {
	RTC_TIME(0x06),
	DEV_CODE(0x07),
	DEV_STATO(0x08),
	DEV_MODE(0x09),
	DEV_DIAG_STATO(0x0A),
	FW_RELEASE(0x0B),
	TAG_CONF(0x0C),
	RF_SETTINGS(0x0D),
	DEV_TYPE(0x0E),
	RF_POWER(0x0F),
	START_FREQ(0x10),
	STOP_FREQ(0x11),
	CURR_FREQ(0x12),
	RETRY(0x13),
	HOPSEQ(0x14),
	MOD_INDEX(0x15),
	REG_MODE(0x16),
	REGION_TYPE(0x17),
	ALR245_RF_CH(0x83),
	ALR245_RF_ADD_LEN(0x85),
	ALR245_RF_TX_ADD(0x86),
	ALR245_RF_RX_ADD_P0(0x87),
	ALR245_RF_PAY_LEN(0x88),
	ALR245_RF_ATTENUATION(0x8F),
	ALR245AP_DYNAMIC_PAR(0x95);

	//-----------------------------------------------------------------------------
	public final int Value;
	private FxwParam(int i) {
		Value = i;
	}

	// ---------------------------------------------------------------------------
	// Implemento un SparseArray per poter
	// risalire al valore enum partendo dall'intero.
	private static final SparseArray<FxwParam> _map = new SparseArray<FxwParam>();
	static {
		for (FxwParam par : FxwParam.values())
			_map.put(par.Value, par);
	}
	/**
	 * Yields null for codes not listed, for example 0x18 after REGION_TYPE or 0x84 in the gap
	 * among the ALR245 codes.
	 */
	public static FxwParam from(int value) {
		return _map.get(value);
	}
	
}
