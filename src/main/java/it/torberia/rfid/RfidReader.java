/*
 * Drives an RFID reader over an FTDI serial link. connect opens the device at _port, configures it
 * for 115200 baud 8N1 with no flow control, and starts a background looper thread that polls the
 * device, turns bytes into frames and RfidMsg objects, and steps a ReaderFSM. The public
 * operations check the FSM busy flag and pass the work to the FSM with a callback. The blocking
 * parameter calls write a request, then poll volatile flags that the looper thread sets when the
 * reply arrives. Reads and writes share a lock on the device object, and connect must succeed
 * before anything can be sent.
 */
package it.torberia.rfid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import it.torberia.rfid.callbacks.CallbackResults;
import it.torberia.rfid.callbacks.IDeleteAllLogsCallback;
import it.torberia.rfid.callbacks.IDisableLogsCallback;
import it.torberia.rfid.callbacks.IDownloadLogsCallback;
import it.torberia.rfid.callbacks.IEnableLogsCallback;
import it.torberia.rfid.callbacks.IEraseMemoryCallback;
import it.torberia.rfid.callbacks.IGetGS0Callback;
import it.torberia.rfid.callbacks.IGetGS1Callback;
import it.torberia.rfid.callbacks.IGetGS2Callback;
import it.torberia.rfid.callbacks.IGetRTCCallback;
import it.torberia.rfid.callbacks.IOnTagArrivedCallback;
import it.torberia.rfid.callbacks.IReadMemoryCallback;
import it.torberia.rfid.callbacks.ISetAccMotionParamsCallback;
import it.torberia.rfid.callbacks.ISetHumiParamsCallback;
import it.torberia.rfid.callbacks.ISetTempParamsCallback;
import it.torberia.rfid.callbacks.IStartLogsCallback;
import it.torberia.rfid.callbacks.IStopLogsCallback;
import it.torberia.rfid.callbacks.ISynchRTCCallback;
import it.torberia.rfid.callbacks.IWriteMemoryCallback;
import it.torberia.rfid.tag245.RfidTagMsg;
import it.torberia.rfid.tag245.RfidTagReply;
import it.torberia.rfid.tag245.TagMsgFlags;
import it.torberia.rfidutils.HexDump;
import it.torberia.rfidutils.tag245.TagMessagesHelper;
import it.torberia.rfidutils.tag245.items.GS0Item;
import it.torberia.rfidutils.tag245.items.LogItem;

import java.util.LinkedList;
import java.util.List;

/**
 * Implements IDownloadLogsCallback so that downloadAllTheLogs can pass this object to the FSM as
 * the callback for each bunch of logs.
 */
public class RfidReader implements IDownloadLogsCallback {
	public static final int DEFAULT_CONNECT_TIMEOUT_MS = 3000;
	/**
	 * Reply delay and reply channel are handed to TagMessagesHelper in the constructor; the
	 * channel is also the default for the two-argument workWithTag.
	 */
	public static final int DEFAULT_REPLY_AFTER_MS = 200;
	public static final int DEFAULT_REPLY_CHANNEL = 30;
	/**
	 * The blocking parameter calls poll in 10 ms steps, so 3000 ms gives about 300 checks before
	 * giving up.
	 */
	public static final int DEFAULT_SET_PARAM_BLOCKING_TIMEOUT_MS = 3000;
	public static final int DEFAULT_GET_PARAM_BLOCKING_TIMEOUT_MS = 3000;
	/**
	 * Per-bunch timeout passed to the FSM by doRequestBunch; setLogBunchTimeout can change it.
	 */
	public static final int DEFAULT_TIMEOUT_LOG_BUNCH_MS = 15000;
	
	/**
	 * Device index passed to openByIndex in connect.
	 */
	private int _port;
	private static final String FRIENDLY_NAME = "RfidReader";
	/**
	 * The next five fields hold the state of one downloadAllTheLogs run; they are reset when GS0
	 * reports a nonzero log count and are advanced by OnDownloadLogs.
	 */
	private IDownloadLogsCallback _localDownloadLogsCallback = null;
	private int _requestedLogs = 0;
	private int _currentLogIdx = 0;
	/**
	 * Largest number of logs requested at once; for example, 1500 logs are fetched as 600, 600 and
	 * then 300.
	 */
	private int _logBunchSize = 600;
	private List<LogItem> _tmpLogs = new LinkedList<LogItem>();
	private int _timeout_log_bunch_ms = DEFAULT_TIMEOUT_LOG_BUNCH_MS;
	
	
	// ftdi stuff
	private FT_Device _ftD2xx = null;
	/**
	 * Supplied by the constructor and used only to open the device in connect.
	 */
	private D2xxManager _ftD2xxManager = null;
	private Context _context = null;

	/**
	 * Worker thread that owns its own Looper. Each handled message does one read pass and then
	 * posts the next delayed message to itself, so polling runs until disconnect quits the looper.
	 */
	private class BackgroundLooper extends Thread implements android.os.Handler.Callback {
		
		
		public Handler handler;
		/**
		 * Set after Looper.loop returns; disconnect spins on this flag before it closes the
		 * device.
		 */
		public volatile boolean _done = false;
		/**
		 * Becomes true once more than 500 ms have passed since the thread started; connect waits
		 * for it, and bytes read before it are dropped.
		 */
		public volatile boolean _purged = false;
		private long timestamp = 0;
		
		@Override
		public void run() {
			_purged = false;
			Looper.prepare();
			// The handler is bound to this thread's looper with this object as its callback, so
			// every read pass runs on this thread.
			handler = new Handler(Looper.myLooper(), this);			
			timestamp = System.currentTimeMillis();
			// The first message arrives with no delay; every later one is posted by
			// read_from_ftdi.
			handler.sendEmptyMessage(0); //this starts the polling loop.
			Looper.loop();
			// Runs only after the looper has been quit, which lets disconnect know that no read
			// pass is still in progress.
			_done = true;
		}

		@Override
		public boolean handleMessage(Message message) {
			// Every message triggers a read pass; only the return value depends on message.what.
			boolean ret = (message.what == 0); 
			read_from_ftdi();			
			return ret;
		}
		
		/**
		 * One poll tick: read all queued bytes, frame them, dispatch complete messages, tick the
		 * FSM and schedule the next tick.
		 */
		private void read_from_ftdi() {
			if (_ftD2xx == null) 
				return;
			
			// Checked before the read as well, so the flag can flip even when no data is arriving.
			if (!_purged) {
				//note: incoming data is discarded during the first 500ms, after that we start to read.
				if (System.currentTimeMillis() - timestamp > 500) 
					_purged = true;
			}
			
	        
	        int readed_bytes = 0;
	        // Shares the lock with writeRawBytes, so a read never overlaps a write on the device.
	        synchronized (_ftD2xx) {
	        	int bytes_available = _ftD2xx.getQueueStatus();
	            readed_bytes = _ftD2xx.read(BUF, bytes_available);	            
			}
	            
	        
	        if (readed_bytes > 0) {	        	
	        	// During the first 500 ms, bytes already buffered are read and thrown away, so
	        	// stale data is not framed.
	        	if (!_purged) {
	        		if (System.currentTimeMillis() - timestamp > 500) { 
	        			_purged = true;
	        		}
	        	} else {
		        	for (int current_buf_idx = 0; current_buf_idx < readed_bytes; current_buf_idx++) {
		        		
		        		// The framer takes one byte at a time and reports when a frame is
		        		// complete, malformed or fails its CRC.
		        		Layer1Framer.FRAMER_ENUM event = _framer.gotNewByte(BUF[current_buf_idx]);

		        		if (event == Layer1Framer.FRAMER_ENUM.FRAME_COMPLETE) {
		        			int ret = _framer.copyFrame(_frame);
		        			
		        			// copyFrame returns the frame length; frames shorter than 2 bytes are
		        			// ignored.
		        			if (ret >= 2) {
		        				_receivedMsg.fillWithLayer2Bytes(_frame, ret);
		        				
		        				// update FSM
		        				_readerFSM.doStep(_receivedMsg);
		        				
		        				// While the FSM is busy, incoming messages go only to doStep: the
		        				// listener is not notified and the get/set param flags are not
		        				// touched.
		        				if (!_readerFSM.isBusy()) {
		        					if (_receivedMsg.getCommandIdentifier() == FxwCommands.EVT_245_TAG) {
		        						if (_readerListener != null) {
		        							byte[] bytes = _receivedMsg.getPayload();
			        						RfidTagReply rfidTagReply = new RfidTagReply(bytes);
			        						_readerListener.OnReceivedTagData(rfidTagReply);
		        						}		        						
		        					} else if (_receivedMsg.getCommandIdentifier() == FxwCommands.GET_PARAM) {
		        						// A flags byte of 0x00 marks success. The payload is
		        						// cloned into _getParamResult because _receivedMsg is
		        						// reused for every frame.
		        						if (ByteUtils.unsignedByteToInt(_receivedMsg.getFlags()) == 0x00) {
		        							_getParamResult = _receivedMsg.getPayload(true).clone();
			        						_getParamSuccessful = true;
		        						}		        						
		        						// Set even when the flags byte is nonzero, so
		        						// getParamBlocking stops waiting and returns null. It is
		        						// written after _getParamSuccessful, so a waiter that sees
		        						// done also sees the success value.
		        						_getParamDone = true;
		        						
		        						// we send data to the gui too
		        						if (_readerListener != null) {
			        						_readerListener.OnReceivedData(_receivedMsg);
		        						}
		        					} else if (_receivedMsg.getCommandIdentifier() == FxwCommands.SET_PARAM) {
		        						if (ByteUtils.unsignedByteToInt(_receivedMsg.getFlags()) == 0x00) {
		        							// Same pattern as GET_PARAM: success first, then done,
		        							// which lets setParamBlocking return without waiting
		        							// for its timeout.
		        							_setParamSuccessful = true;
		        						}		        						
		        						_setParamDone = true;
		        						
		        						// we send data to the gui too
		        						if (_readerListener != null) {
			        						_readerListener.OnReceivedData(_receivedMsg);
		        						}
		        					} else {
		        						// new msg received
		        						if (_readerListener != null) {
			        						_readerListener.OnReceivedData(_receivedMsg);
		        						}
		        					}		        					
		        				}
		        			}
		        		}
		        		else if (event == Layer1Framer.FRAMER_ENUM.FRAME_ERROR) {
		        			int ret = _framer.copyFrame(_frame);
		        			// A bad frame is only logged; nothing is passed to the FSM or the
		        			// listener.
		        			Log.d(FRIENDLY_NAME, "!!! FRAME ERROR: " + HexDump.toHexString(_frame, 0, ret));
		        		}
		        		else if (event == Layer1Framer.FRAMER_ENUM.FRAME_CRC_ERROR) {
		        			int ret = _framer.copyFrame(_frame);
		        			Log.d(FRIENDLY_NAME, "!!! FRAME CRC ERROR: " + HexDump.toHexString(_frame, 0, ret));
		        		}
		        	}
	        	}  
	        }
	        
	        // After the purge window the FSM gets a tick on every poll, whether or not bytes
	        // arrived.
	        if (_purged) {
	        	_readerFSM.OnIdle();
	        }
	        
	        // Polls every 100 ms when the line is quiet and every 20 ms while data is flowing.
	        if (readed_bytes <= 0) {
	        	handler.sendEmptyMessageDelayed(0, 100);
	        } else {
        		handler.sendEmptyMessageDelayed(0, 20);	            		
	        }
		}
		
	}
	
	public OperationStatus startInventory() {
		if (_readerFSM.isBusy()) {
			return OperationStatus.ERR_ANOTHER_OPERATION_PENDING;
		}
		
		return OperationStatus.OK_QUEUED_SUCCESSFULLY;
	}
	
	public OperationStatus stopInventory() {
		if (_readerFSM.isBusy() && !_readerFSM.isInventorying()) {
			return OperationStatus.ERR_ANOTHER_OPERATION_PENDING;
		}
		
		return OperationStatus.OK_QUEUED_SUCCESSFULLY;
	}
	
	/**
	 * The FSM does all the work, including the wait of timeout_ms.
	 */
	public List<String> listCurrentTags(int timeout_ms) {
		return _readerFSM.listCurrentTags(timeout_ms);		
	}
	
	public void setOnTagArrivedCallback(IOnTagArrivedCallback callback) {
		_readerFSM.setOnTagArrivedCallback(callback);
	}
	
	/**
	 * Read by doRequestBunch each time it computes the size of the next request.
	 */
	public void setLogBunchSize(int n_log) {
		_logBunchSize = n_log;
	}

	public void setLogBunchTimeout(int timeout_ms) {
		_timeout_log_bunch_ms = timeout_ms;
	}

	/**
	 * Runs in two stages: first a GS0 query to learn the log count, then repeated bunch downloads
	 * until that count is reached. Each end path clears the FSM busy flag and reports through the
	 * stored callback.
	 */
	public OperationStatus downloadAllTheLogs(IDownloadLogsCallback callback) {
		if (_readerFSM.isBusy()) {
			return OperationStatus.ERR_ANOTHER_OPERATION_PENDING;
		}
		
		_localDownloadLogsCallback = callback;
		// The GS0 request passes false as its last argument, unlike the one-shot wrappers, and
		// this class clears the busy flag itself at each end of the chain.
		OperationStatus status = _readerFSM.getGS0(new IGetGS0Callback() {
						
			public void OnGetGS0(CallbackResults results, GS0Item item) {
				if (results != CallbackResults.SUCCESS) {
					_readerFSM.setBusy(false);
					_localDownloadLogsCallback.OnDownloadLogs(results, null);
					return;
				}
				// we have GS0
				if (item.getN_log() == 0) {
					_readerFSM.setBusy(false);
					_localDownloadLogsCallback.OnDownloadLogs(CallbackResults.SUCCESS, new LinkedList<LogItem>() {});
				} else {
					// Resets the progress counters and the buffer before the first bunch.
					_requestedLogs = item.getN_log();
					_currentLogIdx = 0;
					_tmpLogs.clear();
					doRequestBunch();
				}
			}
		}, -1, false);
		
		// If the GS0 request was not queued, the busy flag is cleared and the FSM status goes back
		// to the caller.
		if (status != OperationStatus.OK_QUEUED_SUCCESSFULLY) {
			_readerFSM.setBusy(false);
			return status;
		}
		
		return OperationStatus.OK_QUEUED_SUCCESSFULLY;
	}
	
	/**
	 * Asks for the lesser of the logs still missing and _logBunchSize, starting at _currentLogIdx;
	 * for example, with 1500 requested and 1200 received it asks for 300 from index 1200.
	 */
	private void doRequestBunch() 
	{
		int to_request = _requestedLogs - _currentLogIdx;
		if (to_request > _logBunchSize)
			to_request = _logBunchSize;
		
		// If the bunch cannot be queued, the download ends and the caller is told ERROR_TIMEOUT.
		if (_readerFSM.downloadLogs(_currentLogIdx, to_request, this, _timeout_log_bunch_ms, false) != OperationStatus.OK_QUEUED_SUCCESSFULLY)
		{
			_readerFSM.setBusy(false);
			_localDownloadLogsCallback.OnDownloadLogs(CallbackResults.ERROR_TIMEOUT, null);
		}
	}
	
	/**
	 * A timeout of -1 is passed through to the FSM unchanged.
	 */
	public OperationStatus downloadLogs(int startIndex, int nLogs, IDownloadLogsCallback callback) {
		return downloadLogs(startIndex, nLogs, callback, -1);
	}

	public OperationStatus downloadLogs(int startIndex, int nLogs, IDownloadLogsCallback callback, int timeout) {
		if (_readerFSM.isBusy()) {
			return OperationStatus.ERR_ANOTHER_OPERATION_PENDING;
		}
		
		// A single-range download: the FSM gets the caller's callback directly and true as its
		// last argument.
		return _readerFSM.downloadLogs(startIndex, nLogs, callback, timeout, true);
	}
	
	/**
	 * The wrappers below share one pattern: refuse with ERR_ANOTHER_OPERATION_PENDING while the
	 * FSM is busy, otherwise forward to the FSM with timeout -1 or the given one, plus true.
	 */
	public OperationStatus deleteAllLogs(IDeleteAllLogsCallback callback) {
		return deleteAllLogs(callback, -1);
	}
	
	public OperationStatus deleteAllLogs(IDeleteAllLogsCallback callback, int timeout) {
		if (_readerFSM.isBusy()) {
			return OperationStatus.ERR_ANOTHER_OPERATION_PENDING;
		}
		
		return _readerFSM.deleteAllLogs(callback, timeout, true);		
	}
	
	public OperationStatus eraseMemory(IEraseMemoryCallback callback, int start, int len) {
		if (_readerFSM.isBusy()) {
			return OperationStatus.ERR_ANOTHER_OPERATION_PENDING;
		}
		
		return _readerFSM.eraseMemory(callback, start, len, -1, true);		
	}
	
	public OperationStatus writeMemory(IWriteMemoryCallback callback, int start, byte[] bytes) {
		if (_readerFSM.isBusy()) {
			return OperationStatus.ERR_ANOTHER_OPERATION_PENDING;
		}
				
		return _readerFSM.writeMemory(callback, start, bytes, -1, true);
	}
	
	public OperationStatus getGS0(IGetGS0Callback callback) {
		return getGS0(callback, -1);		
	}

	public OperationStatus getGS0(IGetGS0Callback callback, int timeout) {
		if (_readerFSM.isBusy()) {
			return OperationStatus.ERR_ANOTHER_OPERATION_PENDING;			
		}
		
		return _readerFSM.getGS0(callback, timeout, true);
	}
	
	public OperationStatus getGS1(IGetGS1Callback callback) {
		return getGS1(callback, -1);		
	}

	public OperationStatus getGS1(IGetGS1Callback callback, int timeout) {
		if (_readerFSM.isBusy()) {
			return OperationStatus.ERR_ANOTHER_OPERATION_PENDING;
		}
		
		return _readerFSM.getGS1(callback, timeout, true);
	}
	
	public OperationStatus getGS2(IGetGS2Callback callback) {
		return getGS2(callback, -1);
	}

	public OperationStatus getGS2(IGetGS2Callback callback, int timeout) {
		if (_readerFSM.isBusy()) {
			return OperationStatus.ERR_ANOTHER_OPERATION_PENDING;
		}
		
		return _readerFSM.getGS2(callback, timeout, true);
	}	
	
	public OperationStatus startLogsOnTag(IStartLogsCallback callback, byte[] id) {
		if (_readerFSM.isBusy()) {
			return OperationStatus.ERR_ANOTHER_OPERATION_PENDING;
		}
		return _readerFSM.startLogsOnTag(callback, id, -1, true);
	}
	
	public OperationStatus stopLogsOnTag(IStopLogsCallback callback, byte[] id) {
		if (_readerFSM.isBusy()) {
			return OperationStatus.ERR_ANOTHER_OPERATION_PENDING;
		}
		
		return _readerFSM.stopLogsOnTag(callback, id, -1, true);
	}

	public OperationStatus enableLogsOnTag(IEnableLogsCallback callback) {
		if (_readerFSM.isBusy()) {
			return OperationStatus.ERR_ANOTHER_OPERATION_PENDING;
		}
		
		return _readerFSM.enableLogsOnTag(callback, -1, true);	
	}
	
	public OperationStatus disableLogsOnTag(IDisableLogsCallback callback) {
		if (_readerFSM.isBusy()) {
			return OperationStatus.ERR_ANOTHER_OPERATION_PENDING;
		}
		
		return _readerFSM.disableLogsOnTag(callback, -1, true);
	}
	
	public OperationStatus getRTC(IGetRTCCallback callback) {
		if (_readerFSM.isBusy()) {
			return OperationStatus.ERR_ANOTHER_OPERATION_PENDING;
		}
		return _readerFSM.getRTC(callback, -1, true);		
	}
	
	public OperationStatus synchRTC(ISynchRTCCallback callback) {
		if (_readerFSM.isBusy()) {
			return OperationStatus.ERR_ANOTHER_OPERATION_PENDING;
		}
		return _readerFSM.synchRTC(callback, -1, true);		
	}
	
	/**
	 * The two setTempParams overloads, and the setHumiParams and setAccMotionParams pairs, differ
	 * only in forwarding -1 or the caller's timeout.
	 */
	public OperationStatus setTempParams(ISetTempParamsCallback callback, int start_dc_min, int start_dc_max, int period_sec) {
		if (_readerFSM.isBusy()) {
			return OperationStatus.ERR_ANOTHER_OPERATION_PENDING;
		}

		return _readerFSM.setTempParams(callback, start_dc_min, start_dc_max, period_sec, -1, true);
	}

	public OperationStatus setTempParams(ISetTempParamsCallback callback, int start_dc_min, int start_dc_max, int period_sec, int timeout) {
		if (_readerFSM.isBusy()) {
			return OperationStatus.ERR_ANOTHER_OPERATION_PENDING;
		}

		return _readerFSM.setTempParams(callback, start_dc_min, start_dc_max, period_sec, timeout, true);
	}

	public OperationStatus setHumiParams(ISetHumiParamsCallback callback, int start_dc_min, int start_dc_max, int period_sec) {
		if (_readerFSM.isBusy()) {
			return OperationStatus.ERR_ANOTHER_OPERATION_PENDING;
		}

		return _readerFSM.setHumiParams(callback, start_dc_min, start_dc_max, period_sec, -1, true);
	}

	public OperationStatus setHumiParams(ISetHumiParamsCallback callback, int start_dc_min, int start_dc_max, int period_sec, int timeout) {
		if (_readerFSM.isBusy()) {
			return OperationStatus.ERR_ANOTHER_OPERATION_PENDING;
		}

		return _readerFSM.setHumiParams(callback, start_dc_min, start_dc_max, period_sec, timeout, true);
	}

	public OperationStatus setAccMotionParams(ISetAccMotionParamsCallback callback, int min_g, int period_from_motion, int accel_hz, int events_generation, int timeout) {
		if (_readerFSM.isBusy()) {
			return OperationStatus.ERR_ANOTHER_OPERATION_PENDING;
		}

		return _readerFSM.setAccMotionParams(callback, min_g, period_from_motion, accel_hz, events_generation, timeout, true);
	}

	public OperationStatus setAccMotionParams(ISetAccMotionParamsCallback callback, int min_g, int period_from_motion, int accel_hz, int events_generation) {
		if (_readerFSM.isBusy()) {
			return OperationStatus.ERR_ANOTHER_OPERATION_PENDING;
		}

		return _readerFSM.setAccMotionParams(callback, min_g, period_from_motion, accel_hz, events_generation, -1, true);
	}

	public OperationStatus readAllMemory(IReadMemoryCallback callback) {
		if (_readerFSM.isBusy()) {
			return OperationStatus.ERR_ANOTHER_OPERATION_PENDING;
		}
		
		return _readerFSM.readAllMemory(callback, -1, true);		
	}
		
	// thread configured connection members
	private IReaderEventListener _readerListener = null;
	private BackgroundLooper _looper = null;
	private Layer1Framer _framer = null;
	private ReaderFSM _readerFSM = null;
	/**
	 * Touched only by the looper thread; each poll reads the whole device queue into it.
	 */
	private byte[] BUF = new byte[32768];
    /**
     * Holds the single frame most recently completed by the framer.
     */
    private byte[] _frame = new byte[1024];
    /**
     * One message object, refilled for every frame, so consumers must copy anything they keep.
     */
    private RfidMsg _receivedMsg = new RfidMsg();
    
    /**
     * These five fields are shared between the looper thread, which writes the reply outcome, and
     * a thread blocked in get/setParamBlocking; volatile makes each write visible to the waiter.
     */
    private volatile boolean _setParamDone = false;
    private volatile boolean _setParamSuccessful = false;
    private volatile boolean _getParamDone = false;
    private volatile boolean _getParamSuccessful = false;
    private volatile byte[] _getParamResult = null;
    
    /**
     * Package-private constructor. It only builds the FSM on the main looper and the tag message
     * helper; no device is opened until connect.
     */
    RfidReader(Context ctx, D2xxManager ftdid2xxman, int port) {
    	super();
    	_context = ctx;
    	_ftD2xxManager = ftdid2xxman;
    	_port = port;
    	_readerFSM = new ReaderFSM(this, Looper.getMainLooper());
    	_helper = new TagMessagesHelper(DEFAULT_REPLY_CHANNEL, DEFAULT_REPLY_AFTER_MS);
    }
    
    TagMessagesHelper _helper;
    
    /**
     * Updates the helper's reply channel before asking the FSM to fix on the tag with the given dc
     * and time window.
     */
    public boolean workWithTag(String tag_id, int reply_on_channel, int dc, int time_window) {
    	_helper.setReplyChannel(reply_on_channel);
    	return _readerFSM.fixTag(tag_id, reply_on_channel, dc, time_window);
    }
    
    public boolean workWithTag(String tag_id, int reply_on_channel, int time_window) {
    	_helper.setReplyChannel(reply_on_channel);
    	// Uses a fixed dc of 6000 and widens the window by 1000 ms; for example, a time_window of
    	// 2000 becomes 3000.
    	return _readerFSM.fixTag(tag_id, reply_on_channel, 6000, time_window + 1000);
    }
    
    public boolean workWithTag(String tag_id, int time_window) {
    	return workWithTag(tag_id, DEFAULT_REPLY_CHANNEL, time_window);
    }
    
	/**
	 * Builds a 13-byte payload: byte 0 is the ID length and the ID bytes follow, with the rest
	 * left zero. "A1B2C3" gives 03 A1 B2 C3 followed by nine zeros. An ID longer than 12 bytes
	 * makes arraycopy throw.
	 */
	boolean selectTag(String tag_id)
	{
		byte[] tag_id_hex = ByteUtils.hexStringToByteArray(tag_id);
		byte[] payload = new byte[13];
		payload[0] = (byte)tag_id_hex.length;
		System.arraycopy(tag_id_hex, 0, payload, 1, tag_id_hex.length);
		if (!setParamBlocking(FxwParam.ALR245AP_DYNAMIC_PAR, payload))
			return false;
		return true;
	}
	
	/**
	 * Packs the window number, a zero virtual channel, and the start and stop times as big-endian
	 * 16-bit values; the last two bytes stay zero. A start_ms of 1000 becomes 0x03 0xE8, and
	 * anything above 65535 keeps only its low 16 bits.
	 */
	public boolean applyWindows(int windows, int start_ms, int stop_ms)
	{
		byte[] payload = new byte[8];
		payload[0] = (byte)windows; // window
		payload[1] = 0x00; // virtual channel
		payload[2] = (byte)((start_ms >> 8) & 0x00FF);
		payload[3] = (byte)(start_ms & 0x00FF);
		payload[4] = (byte)((stop_ms >> 8) & 0x00FF);
		payload[5] = (byte)(stop_ms & 0x00FF);
		if (!setParamBlocking(FxwParam.ALR245AP_DYNAMIC_PAR, payload))
			return false;		
		return true;		
	}
	
	public synchronized boolean connect() {
		return connect(DEFAULT_CONNECT_TIMEOUT_MS);
	}
	
    /**
     * Disconnects first, so a second connect never leaves an old looper or device handle behind.
     * Synchronized together with disconnect.
     */
    public synchronized boolean connect(int timeout_ms) {
    	disconnect();
        
    	try {
    		// open FT_Device instance
            _ftD2xx = _ftD2xxManager.openByIndex(_context, _port);           
            
            if(_ftD2xx == null) {
    			Log.e(FRIENDLY_NAME, "Couldn't open FTDI at index 0 !");
    			return false;
    		}
            
            // Set bitmode
            _ftD2xx.setBitMode((byte)0, D2xxManager.FT_BITMODE_RESET);
            
            // Set baudrate
            _ftD2xx.setBaudRate(115200);
            
            // Set data characteristics
            _ftD2xx.setDataCharacteristics(D2xxManager.FT_DATA_BITS_8, D2xxManager.FT_STOP_BITS_1, D2xxManager.FT_PARITY_NONE);
            
            // Set flow control
            _ftD2xx.setFlowControl(D2xxManager.FT_FLOW_NONE, (byte) 0x0B, (byte) 0x0D);
            
            // Set latency timer
            _ftD2xx.setLatencyTimer((byte) 0x10);
    	}
    	catch (Exception e) {
    		// Any setup failure closes the half-opened device and clears the field, so later sends
    		// return -1.
    		try {
				Log.e(FRIENDLY_NAME, "Error setting up device: " + e.getMessage(), e);
	    		try {
	    			_ftD2xx.close();
	    		} 
	    		catch (Exception e2) {
	    			// don't care!
				}
	    		_ftD2xx = null;
				return false;
    		}
    		catch (Exception e2) {
    			Log.e(FRIENDLY_NAME, "Exception: " + e2.getMessage());
    			return false;
    		}
    	}
    	
    	// A fresh framer per connection, so no partial frame survives from an earlier session.
    	_framer = new Layer1Framer();
    	
    	_looper = new BackgroundLooper();
    	_looper.start();
    	
    	boolean ok = false;
    	int do_limit = 0;
    	int check_interval_ms = 5;
    	// The wait counts 5 ms ticks; for example, 3000 ms gives 600 ticks. The purge needs more
    	// than 500 ms, so timeouts below that make connect fail and disconnect.
    	int timeout_ticks = timeout_ms / check_interval_ms;
    	while (true) {
    		if (_looper._purged) { // waiting for looper queue to be purged!
    			ok = true;
    			break;
    		}
    		try {
				Thread.sleep(check_interval_ms);
			} catch (Exception e) {}
    		if (++do_limit > timeout_ticks)
    			break;
    	}
    	
    	if (ok)
    	{
    		Log.i(FRIENDLY_NAME, "FTDI connected");
    		return true;
    	}
    	else
    	{
    		Log.e(FRIENDLY_NAME, "Looper not purged!");
    		disconnect();
    		return false;
    	}
    }
    
    /**
     * Quits the looper and waits for the thread to finish before it closes the device, so no read
     * pass can use the device afterwards. Always returns true.
     */
    public synchronized boolean disconnect() {
    	if (_looper != null) {
    		Log.d(FRIENDLY_NAME, "Stopping looper");
    		_looper.handler.getLooper().quit();
    		while (!_looper._done) {
    			try {
					Thread.sleep(5);
				} catch (Exception e) {}
    		}
    		Log.d(FRIENDLY_NAME, "Looper is stopped");
    		_looper = null;
    	}    	
    	
		if (_ftD2xx != null) {
			try {
				_ftD2xx.close();
			}
			catch(Exception e) {
				Log.e(FRIENDLY_NAME, e.getMessage());
			}
			
			_ftD2xx = null;
			Log.d(FRIENDLY_NAME, "FTDI closed");
		}
		
		Log.i(FRIENDLY_NAME, "Reader disconnected");
		return true;   	
    }

    /**
     * Payload is the TRANSPARENT_245 command byte followed by the serialized tag message. The
     * message flags byte is 0x10 when the tag message is addressed and 0x00 otherwise. Returns
     * writeRawBytes' result.
     */
    public int sendTransparentTag245(RfidTagMsg tagmsg) {
    	// tagmsg is null while no tag has been chosen with workWithTag.
    	if (_ftD2xx == null || tagmsg == null)
    		return -1;
    	
    	byte[] tagmsgBytes = tagmsg.toByteArray();
    	byte[] payload = new byte[tagmsgBytes.length + 1]; // +1 for FxWCommand
    	
    	payload[0] = (byte)FxwCommands.TRANSPARENT_245.Value;
    	int tot = 1;
    	for (int i = 0; i < tagmsgBytes.length; i++) {
    		payload[tot++] = tagmsgBytes[i];
    	}
    	
    	int flags = (tagmsg.getTagMsgFlags() == (byte)TagMsgFlags.ADDRESSED.Value) ? 0x10 : 0x00;
    	RfidMsg msg = new RfidMsg(FxwCommands.TRANSPARENT_245, (byte)flags, payload);
    	
    	return writeRawBytes(msg.toByteArray());
    }
    
    /**
     * Prefixes the parameter id to the data and sends SET_PARAM with zero flags; returns -1 when
     * not connected, otherwise writeRawBytes' result.
     */
    public int setParam(FxwParam param, byte[] useful_bytes) {
    	if (_ftD2xx == null)
    		return -1;
    	
    	// taking param
    	byte[] payload = new byte[useful_bytes.length + 1]; // +1 for param
    	payload[0] = (byte)param.Value;
    	System.arraycopy(useful_bytes, 0, payload, 1, useful_bytes.length);

    	RfidMsg msg = new RfidMsg(FxwCommands.SET_PARAM, (byte)0x00, payload);
    	
    	return writeRawBytes(msg.toByteArray());
    }
    
    /**
     * Sends a one-byte GET_PARAM request; the reply is handled asynchronously by the looper
     * thread.
     */
    public int getParam(FxwParam param) {
    	if (_ftD2xx == null) {
    		return -1;
    	}
    	
    	byte[] payload = new byte[1];
    	payload[0] = (byte) param.Value;
    	
    	RfidMsg msg = new RfidMsg(FxwCommands.GET_PARAM, (byte)0x00, payload);
    	
    	return writeRawBytes(msg.toByteArray());    	
    }
    
    public int sendRfidMsg(RfidMsg msg) {
    	return writeRawBytes(msg.toByteArray());
    }
    
    public int sendLayer2Bytes(byte[] frame) {
    	RfidMsg msg = new RfidMsg(frame);
    	return writeRawBytes(msg.toByteArray());     	
    }
    
    /**
     * Returns -1 when not connected, -2 if the write throws, otherwise the value returned by the
     * device write.
     */
    private int writeRawBytes(byte[] buf) {
    	if (_ftD2xx == null)
    		return -1;
    	
    	int ret;
    	synchronized (_ftD2xx) {
    		try {
    			Log.v(FRIENDLY_NAME, "SENDING-> " + HexDump.toHexString(buf));
    			ret = _ftD2xx.write(buf);
    		}
    		catch(Exception e) {
    			return -2;
    		}
    	}
    	return ret;
    }
    
    public byte[] getParamBlocking(FxwParam param) {
    	return getParamBlocking(param, DEFAULT_GET_PARAM_BLOCKING_TIMEOUT_MS);
    }
    
    /**
     * Clears the reply flags before sending, so an earlier reply cannot satisfy this call. Must
     * not run on the looper thread, because only that thread sets _getParamDone and sleeping there
     * would always end in a timeout. Returns a copy of the payload, or null on timeout or on a
     * nonzero flags byte.
     */
    public byte[] getParamBlocking(FxwParam param, int timeout_ms) {
    	if (_ftD2xx == null) 
    		return null;
    	
    	_getParamResult = null;
    	_getParamSuccessful = false;
    	_getParamDone = false;
    	
    	if (getParam(param) < 0) {
    		return null;
    	}
    	
    	int do_limit = 0;
    	int check_interval_ms = 10;
    	int timeout_ticks = timeout_ms / check_interval_ms;
    	while (true) {
    		if (_getParamDone)
    			break;
    		try {
				Thread.sleep(check_interval_ms);
			} catch (Exception e) {}
    		if (++do_limit > timeout_ticks)
    			break;
    	}
    	if (_getParamSuccessful) {
    		return _getParamResult.clone();
    	} else {
    		return null;
    	}
    }
    
    public boolean setParamBlocking(FxwParam param, byte[] useful_bytes) {
    	return setParamBlocking(param, useful_bytes, DEFAULT_SET_PARAM_BLOCKING_TIMEOUT_MS);
    }
    
    /**
     * Same flag protocol as getParamBlocking; returns false on timeout, a nonzero reply flag or a
     * failed write.
     */
    public boolean setParamBlocking(FxwParam param, byte[] useful_bytes, int timeout_ms) {
    	if (_ftD2xx == null) 
    		return false;
    	
    	_setParamDone = false;
    	_setParamSuccessful = false;
    	
    	if (setParam(param, useful_bytes) < 0) {
    		return false;
    	}
    	
    	int do_limit = 0;
    	int check_interval_ms = 10;
    	int timeout_ticks = timeout_ms / check_interval_ms;
    	while (true) {
    		if (_setParamDone)
    			break;
    		
    		try {
				Thread.sleep(check_interval_ms);
			} catch (Exception e) {}
    		
    		if (++do_limit > timeout_ticks)
    			break;
    	}
    	return _setParamSuccessful;
    }
	
    /**
     * Returns null until connect has finished its purge, so no query is sent while startup bytes
     * are still being discarded.
     */
    public String getDevTypeAsHexString() {
    	if (_looper == null)
    		return null;
    	//noinspection PointlessBooleanExpression
    	if (!_looper._purged == true)
    		return null;
    	
    	byte[] bytes = getParamBlocking(FxwParam.DEV_TYPE);
    	if (bytes == null)
    		return null;
    	return HexDump.toHexString(bytes); 
    }
    
    /**
     * Same guards as getDevTypeAsHexString, for the DEV_CODE parameter.
     */
    public String getDevCodeAsHexString() {
    	if (_looper == null)
    		return null;
    	//noinspection PointlessBooleanExpression
    	if (!_looper._purged == true)
    		return null;

    	byte[] bytes = getParamBlocking(FxwParam.DEV_CODE);
    	if (bytes == null)
    		return null;
    	return HexDump.toHexString(bytes); 
    }

	public void setReaderListener(IReaderEventListener listener) {
		_readerListener = listener;
	}
	
	/**
	 * Callback for each bunch during downloadAllTheLogs. It advances the index by the number of
	 * logs received and either requests the next bunch or finishes. On success the caller receives
	 * _tmpLogs itself, which the next downloadAllTheLogs clears.
	 */
	@Override
	public void OnDownloadLogs(CallbackResults results, List<LogItem> logs) {
		if (results == CallbackResults.SUCCESS) {
			_currentLogIdx += logs.size();
			_tmpLogs.addAll(logs);
							
			// Finishes once the received count reaches the GS0 count; for example, with 1500
			// requested and bunches of 600, this is true after the third bunch.
			if (_currentLogIdx >= _requestedLogs) {
				Log.d(FRIENDLY_NAME, "Downloaded " + _currentLogIdx + " logs, DONE!");
				_readerFSM.setBusy(false);
				_localDownloadLogsCallback.OnDownloadLogs(CallbackResults.SUCCESS, _tmpLogs);
			} else {
				Log.d(FRIENDLY_NAME, "Downloaded " + _currentLogIdx + " logs, continuing");
				doRequestBunch();
			}
		} else {
			// Any non-success result ends the download, and the caller is told ERROR_TIMEOUT
			// regardless of the original result.
			_readerFSM.setBusy(false);
			_localDownloadLogsCallback.OnDownloadLogs(CallbackResults.ERROR_TIMEOUT, null);
		}
	}
}
