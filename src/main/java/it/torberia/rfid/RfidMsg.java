package it.torberia.rfid;

/**
 * RfidMsg represents a command frame for RFiD readers.
 * - In case the frame without SOF, length and CRC is needed, use getLayer2Bytes().
 * - In case the complete byte[] (with headers) is needed,
 *   use toByteArray().
 *
 *
 */
public class RfidMsg {
	public static final int MAX_PAYLOAD_LEN = 256;

	// Start of frame byte
	public static final byte SOF = 0x2A;
	
	// Frame values
	private byte _crc;
	private int _payloadLen = 0;
	private byte _cmdId = 0x00;
	private byte _cmdFlags = (byte)0xFF;

	// Payload (always allocate maximun to be sure)
	private byte[] _payload = new byte[MAX_PAYLOAD_LEN];

	/**
	 *
	 * @return the command identifier of this message
	 */
	public FxwCommands getCommandIdentifier() {
		// The ID byte is widened as unsigned so that codes from 0x80 up, such as 0xE0, match;
		// unknown IDs give null.
		return FxwCommands.from(ByteUtils.unsignedByteToInt(_cmdId));
	}

	/**
	 * Gets flags byte.
	 * @return Flags byte
	 */
	public byte getFlags() {
		return _cmdFlags;
	}

	/**
	 * Fills this message with command ID, flags and payload
	 * taken from a layer 2 buffer.
	 *
	 * @param layer2bytes
	 * @param byteInLayer2Buffer The length of effectively used snippet
	 *                           of layer2bytes buffer.
	 * @return always true.
	 */
	public boolean fillWithLayer2Bytes(byte[] layer2bytes, int byteInLayer2Buffer) {
		// Layer 2 bytes are command ID, flags, then payload, so the length must be 2 to
		// MAX_PAYLOAD_LEN + 2.
		_payloadLen = byteInLayer2Buffer-2;
		_cmdId = layer2bytes[0];
		_cmdFlags = layer2bytes[1];
		
		for(int i=0; i<_payloadLen; i++)
			_payload[i] = layer2bytes[i+2];

		return true;
	}

	//-----------------------------------------------------------------------------

	/**
	 * The empty constructor.
	 */
	public RfidMsg() {
	}

	//-----------------------------------------------------------------------------

	/**
	 * The constructor which deserialize an existing frame.
	 * Reads command ID, flags and payload from the given layer 2 bytes.
	 *
	 * @param fullByteString Byte array from the line
	 */
	public RfidMsg(byte[] fullByteString) {
		this();

		_payloadLen = fullByteString.length-2;
		_cmdId = fullByteString[0];
		_cmdFlags = fullByteString[1];
		
		for(int i=0; i<_payloadLen; i++)
			_payload[i] = fullByteString[i+2];
	}

	/**
	 * The constructor which deserialize an existing frame.
	 * This overload uses only the first byteInBuffer bytes
	 * of a longer byte[].
	 * 
	 * @param byteString
	 * @param byteInBuffer
	 */
	public RfidMsg(byte[] byteString, int byteInBuffer) {
		this();

		_payloadLen = byteInBuffer-2;
		_cmdId = byteString[0];
		_cmdFlags = byteString[1];
		
		for(int i=0; i<_payloadLen; i++)
			_payload[i] = byteString[i+2];
	}

	/**
	 * Builds a message from command, flags and payload.
	 *
	 * @param cmdIdentifier
	 * @param cmdFlags
	 * @param payload
	 */
	public RfidMsg(FxwCommands cmdIdentifier, byte cmdFlags, byte[] payload) {
		this();
		// The payload is copied into the fixed buffer, so it must not exceed MAX_PAYLOAD_LEN
		// bytes.
		_payloadLen = payload.length;
		_cmdId = (byte)cmdIdentifier.Value;
		_cmdFlags = cmdFlags;

		for(int i=0; i<_payloadLen; i++)
			_payload[i] = payload[i];
	}

	//-----------------------------------------------------------------------------
	
	public byte[] getPayload() {
		byte[] ret = new byte[_payloadLen];
		System.arraycopy(_payload, 0, ret, 0, _payloadLen);
		return ret;
	}

	/**
	 * If skipFirstByte == true, it will cut the first byte of payload and
	 * return the remaining byte[].
	 *
	 * @param skipFirstByte If it has to skip first byte of response
	 * @return The byte[] payload
	 */
	public byte[] getPayload(boolean skipFirstByte) {
		if (skipFirstByte) {
			// Needs at least one payload byte; an empty payload gives a negative array size.
			byte[] ret = new byte[_payloadLen-1];
			System.arraycopy(_payload, 1, ret, 0, _payloadLen-1);
			return ret;
		}
		else
			return getPayload();
	}

	public String getPayloadAsHexString() {
		return ByteUtils.byteArrayToHex(getPayload());
	}

	public String getPayloadAsHexString(boolean skipFirstByte) {
		return ByteUtils.byteArrayToHex(getPayload(skipFirstByte));
	}

	/**
	 *
	 * @return The byte array containig the concatenation of everything except SOF byte, payload Length byte and CRC byte.
	 */
	public byte[] getLayer2Bytes() {
		byte[] fullMessage = new byte[_payloadLen + 2];
		fullMessage[0] = _cmdId;
		fullMessage[1] = _cmdFlags;
		
		for(int i=0; i<_payloadLen; i++)
			fullMessage[i+2] = _payload[i];

		return fullMessage;
	}

	//-----------------------------------------------------------------------------
	// Serialization

	public byte[] toByteArray() {
		// The CRC is recomputed on every call as the 8-bit sum of ID, flags and payload, the same
		// check Layer1Framer applies.
		_crc = 0x00;

		// The frame is SOF, length, ID, flags, payload, then CRC; a 3-byte payload gives 8 bytes
		// with length byte 5.
		byte[] frame = new byte[_payloadLen + 5];

		frame[0] = SOF;
		// The length byte is 8 bits, so the payload must be at most 253 bytes here.
		frame[1] = (byte)(_payloadLen + 2);
		frame[2] = _cmdId;
		frame[3] = _cmdFlags;
		_crc += frame[2];
		_crc += frame[3];
		
		for(int i=0; i<_payloadLen; i++) {
			frame[i+4] = _payload[i];
			_crc += _payload[i];
		}

		frame[frame.length-1] = _crc;

		return frame;
	}

}
