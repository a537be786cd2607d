package it.torberia.rfid;

/**
 * This class extracts frames from the received bytes,
 * removing the protocol headers and checking the length
 * and CRC of each frame.
 *
 */
class Layer1Framer {

	public enum FRAMER_ENUM {
		FRAME_INCOMPLETE,
		FRAME_COMPLETE,
		FRAME_ERROR,
		FRAME_CRC_ERROR
	}

	private enum FRAMER_STATE {
		WAITING_SOF,
		WAITING_LEN,
		PARSING_BYTES,
		WAITING_CRC
	}

	private static final int FRAME_BUFFER_DEFAULT_LENGTH = 1024;

	private static final byte SOF = 0x2A;

	private byte[] _frameBuffer = new byte[FRAME_BUFFER_DEFAULT_LENGTH];
	private long last_millis = 0;

	private FRAMER_STATE state = FRAMER_STATE.WAITING_SOF;
	private int idx = 0;
	private int len = 0;
	private byte _crc = 0x00;

	/**
	 * Call this method each time a new Byte is received
	 * via COM port, to check if a complete reply frame has been received.
	 * 
	 * @param newByte
	 * @return FRAME_COMPLETE if a complete frame is present;
	 * the received data will be in the internal array. To pass this data
	 * to the next layer (RfidMsg), call copyFrame().
	 */
	public FRAMER_ENUM gotNewByte(byte newByte) {

		long new_millis = System.currentTimeMillis();

		// state timeout
		if (state != FRAMER_STATE.WAITING_SOF) {
			if (idx >= _frameBuffer.length) {
				// state overflow
				state = FRAMER_STATE.WAITING_SOF;
			} else if ((new_millis - last_millis) > 5000) {
				// Receiving timeout, previous bytes were wrong
				state = FRAMER_STATE.WAITING_SOF;
			}
		}

		switch (state) {
			case WAITING_SOF:
				if(newByte == SOF) {
					state = FRAMER_STATE.WAITING_LEN;
					// The timeout above counts from this SOF, not from the last byte, so a whole
					// frame must arrive within 5000 ms.
					last_millis = new_millis;
					idx = 0;
					len = 0;
					_crc = 0x00;
				}

				return FRAMER_ENUM.FRAME_INCOMPLETE;

			case WAITING_LEN:
				// The length counts the command ID, flags and payload, as RfidMsg writes it:
				// payload length plus 2.
				int l = ByteUtils.unsignedByteToInt(newByte);
				if(( l < _frameBuffer.length) && (l >= 0)) {
					len = l;
					state = FRAMER_STATE.PARSING_BYTES;
					return FRAMER_ENUM.FRAME_INCOMPLETE;
				}

				// Wrong length
				len = 0;
				state = FRAMER_STATE.WAITING_SOF;
				return FRAMER_ENUM.FRAME_ERROR;

			case PARSING_BYTES:
				// The CRC is the low 8 bits of the byte sum; 0x4F, 0xFF and 0x06 sum to 0x154,
				// giving 0x54.
				_crc += newByte;

				_frameBuffer[idx] = newByte;
				idx++;

				if(idx >= len) {
					state = FRAMER_STATE.WAITING_CRC;
				}

				return FRAMER_ENUM.FRAME_INCOMPLETE;

			case WAITING_CRC:
				// Any byte here ends the frame, so after a CRC mismatch the framer looks for a new
				// SOF.
				state = FRAMER_STATE.WAITING_SOF;

				if(newByte == _crc) {
					return FRAMER_ENUM.FRAME_COMPLETE;
				}
				else {
					return FRAMER_ENUM.FRAME_CRC_ERROR;
				}

			default:
				return FRAMER_ENUM.FRAME_INCOMPLETE;
		}
	}

	/**
	 * Copies the internal frame buffer in a byte array
	 * which must be at least as large as the received frame.
	 * Passes only the payload of the received frame, removing
	 * the protocol headers and CRC bytes.
	 * 
	 * @param bufForLayer2
	 * @return Length of the frame or -1 if an error occurs.
	 */
	public int copyFrame(byte[] bufForLayer2) {
		if(bufForLayer2 == null)
			return -1;

		if (bufForLayer2.length < len)
			return -1;

		// Call only after FRAME_COMPLETE and before the next SOF, which starts overwriting the
		// buffer from index 0.
		System.arraycopy(_frameBuffer, 0, bufForLayer2, 0, len);

		return len;
	}

    /**
     * Constructor
     */
	public Layer1Framer() {
		
	}

}
