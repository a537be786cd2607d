package it.torberia.rfid;

import it.torberia.rfid.tag245.RfidTagReply;

/**
 * This interface should be implemented to be notified when events on RfidReader happen
 * (e.g. RfidReader receives data from device).
 */
public interface IReaderEventListener {
	/**
	 * It gets called when RfidReader receives data from device.
	 * @param rMsg
	 */
	public void OnReceivedData(RfidMsg rMsg);
	/**
	 * A special case of OnReceivedData(), for UHF tags.
	 * @param reply
	 */
	public void OnReceivedTagData(RfidTagReply reply);
}
