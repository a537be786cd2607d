package it.torberia.rfid;

import android.content.Context;
import android.util.Log;

import com.ftdi.j2xx.D2xxManager;

import java.util.LinkedList;
import java.util.List;

/**
 *
 * enumerateReaders() returns a list of RfidReader objects,
 * one for each FTDI device found.
 * 
 * Developers are encouraged to initialize RfidReader objects on their own.
 * 
 *
 */
public class PortManager {
	private static final String FRIENDLY_NAME = "PortManager";

	private Context _context = null;
	private D2xxManager _ftD2xxManager = null;


	/**
	 * Stores the Android Context used to access the D2XX drivers.
	 * @param ctx Android Context
	 */
	public PortManager(Context ctx) {
		if (ctx == null) {
			throw new RuntimeException("You must pass a valid android.content.Context !");
		}

		_context = ctx;
	}

	/**
	 * Returns a List of RfidReaders found in the host machine.
	 *
	 * @return A list of RfidReaders. You need to iterate this
	 * if you have more than one device connected to the same HOST.
	 */
	public List<RfidReader> enumerateReaders(){
		List<RfidReader> readersList = new LinkedList<RfidReader>();
		// The driver instance is fetched once and kept; if fetching fails, an empty list is
		// returned and the next call tries again.
		if (_ftD2xxManager == null) {
			// Get the driver instance
			try {
				_ftD2xxManager = D2xxManager.getInstance(_context);
			} catch (Exception ex) {
				ex.printStackTrace();
				return readersList;	
			}
		}

		int numDevices = _ftD2xxManager.createDeviceInfoList(_context);

		if (numDevices == 0) {
			Log.e(FRIENDLY_NAME, "No FTDI found !");
			return readersList;
		}

		// Each call builds new RfidReader objects, even for devices returned by an earlier call,
		// each bound to its index 0 to numDevices-1.
		for(int i=0; i<numDevices; i++) {
			// Creo RfidReader con USB FTDI come da indice
			RfidReader rr = new RfidReader(_context, _ftD2xxManager, i);
			readersList.add(rr);
		}

		return readersList;
	}

}
