package it.torberia.rfid;

import android.util.SparseArray;

/**
 * Enum for command execution status
 */
public enum OperationStatus {
	/**
	 * Only 0 is a success; 1 to 3 are errors.
	 */
	OK_QUEUED_SUCCESSFULLY(0),
	ERR_ANOTHER_OPERATION_PENDING(1),
	ERR_INTERNAL(2),
	ERR_WRONG_PARAMETERS(3);

	//-----------------------------------------------------------------------------
	public final int Value;
	private OperationStatus(int i) {
		Value = i;
	}

	// ---------------------------------------------------------------------------
	// Implemento un SparseArray per poter
	// risalire al valore enum partendo dall'intero.
	private static final SparseArray<OperationStatus> _map = new SparseArray<OperationStatus>();
	static {
		for (OperationStatus op : OperationStatus.values())
			_map.put(op.Value, op);
	}
	/**
	 * Returns null for any integer other than 0 to 3.
	 */
	public static OperationStatus from(int value) {
		return _map.get(value);
	}

}
