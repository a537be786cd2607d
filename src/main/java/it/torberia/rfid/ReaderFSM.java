/*
 * Runs one tag operation at a time over an RFID reader. A request method stores the operation's
 * parameters and callback, sets a state and sends a transparent command through the parent reader.
 * doStep then matches each incoming reader event against that state, OnIdle turns silence longer
 * than _maxTime into a timeout, and OnError routes failures. Results go back either through an
 * Android Handler on the given Looper, which also resends timed-out requests, or, with no Looper,
 * by calling the callback directly on the thread that reported the event. _state, _attempt and
 * _busy are shared by all operations, and no request method checks them, so a new request replaces
 * one still in progress. Tag-ID events separately refresh a per-tag timestamp map that
 * listCurrentTags reads.
 */
package it.torberia.rfid;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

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
import it.torberia.rfid.tag245.ReplyFlags;
import it.torberia.rfid.tag245.RfidTagMsg;
import it.torberia.rfid.tag245.RfidTagReply;
import it.torberia.rfidutils.HexDump;
import it.torberia.rfidutils.tag245.TagDataParser;
import it.torberia.rfidutils.tag245.items.GS0Item;
import it.torberia.rfidutils.tag245.items.GS1Item;
import it.torberia.rfidutils.tag245.items.GS2Item;
import it.torberia.rfidutils.tag245.items.LogItem;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The package-private methods are meant for the RfidReader passed to the constructor. That object
 * also holds _helper, which builds every command payload sent here.
 */
class ReaderFSM {
    private static final String FRIENDLY_NAME = "ReaderFSM";
    /**
     * Number of bytes a full memory read must collect. readAllMemory and its retries pass it as
     * the target, and manageReadMem returns exactly this many bytes.
     */
    public static final int MEM_SIZE = 512;
    /**
     * Timeout in milliseconds, used when a caller passes a maxTime of zero or less. It bounds the
     * silence since the last send or partial reply, not the length of the whole operation.
     */
    public static final int MAX_TIME_DEFAULT = 6000;

    /**
     * Names the operation awaiting a reply. IDLE means nothing is expected: OnIdle skips the
     * timeout check, and doStep's reply switch has no IDLE branch, so late replies are dropped.
     */
    private enum FSM_STATES { IDLE, GETTING_GS0, GETTING_GS1, GETTING_GS2, GETTING_RTC, SYNCHING_RTC,
        ENABLING_LOGS, DISABLING_LOGS, DELETING_ALL_LOGS, DOWNLOADING_LOGS, READING_MEM, ERASING_MEM,
        WRITING_MEM, STARTING_LOGS, STOPPING_LOGS, SETTING_TEMP_PARAMS, SETTING_HUMI_PARAMS, SETTING_ACC_MOTION_PARAMS }

    /**
     * Values for Message.what, used only between this class's senders and the handler built in the
     * constructor. Each maps to one operation and its callback; arg1 carries a CallbackResults
     * value and obj carries the payload.
     */
    private static final int CALLBACK_TAG_ARRIVED   = 1;
    private static final int CALLBACK_GS0           = 2;
    private static final int CALLBACK_GS1           = 3;
    private static final int CALLBACK_GS2           = 4;
    private static final int CALLBACK_ENABLE_LOGS   = 5;
    private static final int CALLBACK_DISABLE_LOGS  = 6;
    private static final int CALLBACK_GET_RTC       = 7;
    private static final int CALLBACK_SYNCH_RTC     = 8;
    private static final int CALLBACK_DELETE_ALL_LOGS= 9;
    private static final int CALLBACK_DOWNLOAD_LOGS= 10;
    private static final int CALLBACK_READ_MEM      = 11;
    private static final int CALLBACK_ERASE_MEM     = 12;
    private static final int CALLBACK_WRITE_MEM     = 13;
    private static final int CALLBACK_START_LOGS    = 14;
    private static final int CALLBACK_STOP_LOGS     = 15;
    private static final int CALLBACK_SET_TEMP_PARAMS     = 16;
    private static final int CALLBACK_SET_HUMI_PARAMS     = 17;
    private static final int CALLBACK_SET_ACC_MOTION_PARAMS     = 18;

    /**
     * Provides selectTag, applyWindows, sendTransparentTag245 and the _helper message builders.
     * Every LowLevel sender goes through it.
     */
    private RfidReader _parent;

    /**
     * Read and written by the request methods, doStep, OnError and the handler, and the handler
     * runs on the Looper's thread. It is set before each send and returns to IDLE once a result is
     * produced.
     */
    private volatile FSM_STATES _state = FSM_STATES.IDLE;
    /**
     * Clock time in ms of the last accepted send, or of the last partial memory or log reply;
     * OnIdle measures the timeout from it. It is updated only after sendTransparentTag245
     * succeeds.
     */
    private long _operationTs = 0;
    /**
     * Current operation's timeout in ms. Every request method overwrites it.
     */
    private long _maxTime = MAX_TIME_DEFAULT;
    /**
     * Attempt limit for every operation except log downloads. _attempt counts timeouts and a
     * resend happens only while it is below 5, so a request gets one first send plus at most four
     * resends.
     */
    private int _maxRetries = 5;
    /**
     * Same rule as _maxRetries, but it is checked only in the handler's log-download branch.
     */
    private int _maxLogRetries = 6;
    /**
     * Shared by all operations and zeroed at the start of each request. Resends do not reset it,
     * so the count spans the whole request.
     */
    private int _attempt = 0;
    /**
     * Copied from the clearBusy argument only after a request's first send succeeds. The handler
     * reads it before invoking a callback; when it is false, the handler leaves _busy set.
     */
    private volatile boolean _shouldClearBusyFlag = true;
    /**
     * Set true at the start of every request. It is cleared in one of three ways: by the handler,
     * subject to _shouldClearBusyFlag; by the direct callback paths, unconditionally; or after a
     * failed first send, as each request method decides.
     */
    private volatile boolean _busy = false;
    boolean isBusy() {
        return _busy;
    }
    void setBusy(boolean busy) {
        this._busy = busy;
    }

    private volatile boolean _inventorying = false;
    boolean isInventorying() {
        return _inventorying;
    }
    void setInventorying(boolean inventorying) {
        this._inventorying = inventorying;
    }

    /**
     * Receives each valid tag ID as the raw hex payload string. Only the handler invokes it, so
     * with no Looper a tag arrival only updates _tagTimes.
     */
    private IOnTagArrivedCallback _onTagArrivedCallback;
    void setOnTagArrivedCallback(IOnTagArrivedCallback cb) { _onTagArrivedCallback = cb; }


    /**
     * One callback slot per operation, replaced by each request of that kind. Delivery reads the
     * slot at that moment, so a later request of the same kind redirects any result still pending.
     */
    private IGetGS0Callback _getGS0Callback;
    private IGetGS1Callback _getGS1Callback;
    private IGetGS2Callback _getGS2Callback;
    private IGetRTCCallback _getRTCCallback;
    private ISynchRTCCallback _synchRTCCallback;
    private IDeleteAllLogsCallback _deleteAllLogsCallback;
    private IDownloadLogsCallback _downloadLogsCallback;
    private IReadMemoryCallback _readMemoryCallback;
    private IEraseMemoryCallback _eraseMemoryCallback;
    private IWriteMemoryCallback _writeMemoryCallback;
    private IStartLogsCallback _startLogsCallback;
    private IStopLogsCallback _stopLogsCallback;
    private IEnableLogsCallback _enableLogsCallback;
    private IDisableLogsCallback _disableLogsCallback;
    private ISetTempParamsCallback  _setTempParamsCallback;
    private ISetHumiParamsCallback  _setHumiParamsCallback;
    private ISetAccMotionParamsCallback  _setAccMotionParamsCallback;

    /**
     * Created only when a Looper is given. With it, every result is posted to that Looper's thread
     * and timed-out requests are resent. Without it, results are delivered synchronously and never
     * retried.
     */
    private Handler _crossHandler = null;
    private Looper _looper = null;

    /**
     * Byte count the current read must reach; readAllMemoryLowLevel sets it to MEM_SIZE.
     */
    private int _requestedMem = 0;
    /**
     * Write position in _currentData. Each memory-data reply advances it, and every read send
     * resets it to 0, so a retry refills the buffer from the start.
     */
    private int _currentMemIdx = 0;
    /**
     * Receive buffer of 512 * 32 = 16384 bytes, much larger than the 512 requested, so a reply
     * that overshoots the target still fits. Copies are also clamped to the space left.
     */
    private byte[] _currentData = new byte[MEM_SIZE * 32];

    /**
     * Kept so the handler can resend the same erase or write on timeout. _writingData holds the
     * caller's array reference, not a copy.
     */
    private int _erasingAddress = 0;
    private int _erasingLen = 0;
    private int _writingAddress = 0;
    private byte[] _writingData;

    /**
     * Set when a log reply arrives out of sequence. It stays set until the next log request is
     * sent, so every later reply of the current attempt is dropped and the attempt ends through a
     * timeout or an end-command.
     */
    private boolean _ignoreLogs = false;
    /**
     * Total logs requested and first index asked for. A retry derives its range from these two
     * values and _currentLogs.size().
     */
    private int _requestedLogs = 0;
    private int _startFrom = 0;

    /**
     * Sequence number the next log reply must carry. It counts 0..255, wraps to 0, and restarts at
     * 0 on every send.
     */
    private int _expectedIncr = 0;
    /**
     * Logs gathered over the whole request. The list is kept across retries and cleared only by
     * downloadLogs; marker items are never added.
     */
    private List<LogItem> _currentLogs = new LinkedList<LogItem>();
    /**
     * Items counted in the current attempt only. It is reset on each send.
     */
    private int _tmpNLogs = 0;
    /**
     * Marker bytes of the last start-log and stop-log sends, reused by the handler when it
     * resends.
     */
    private byte _startMarker[];
    private byte _stopMarker[];

    /**
     * Parameters saved for resends. _threshold_lo, _threshold_hi and _rate are shared by the
     * temperature and humidity requests, so they hold the values of whichever of the two ran last.
     */
    private int _threshold_lo = 0;
    private int _threshold_hi = 0;
    private int _rate = 0;
    private int _acc_threshold = 0;
    private int _acc_rate = 0;
    private int _motion_threshold = 0;
    private int _debounce = 0;

    /**
     * Keeps the reader and the Looper. Whether the Looper is non-null decides, for the whole life
     * of this instance, between posted delivery with retries and direct delivery without them.
     */
    ReaderFSM(RfidReader parent, Looper looper) {
        this._parent = parent;
        this._looper = looper;

        if (_looper != null) {
            // Handler bound to the given Looper. Each case decodes arg1 with CallbackResults.from;
            // only ERROR_TIMEOUT leads to a resend, while success and ERROR_TAG_ANSWER go straight
            // to the callback.
            _crossHandler = new Handler(looper) {
                @Override
                public void handleMessage(android.os.Message msg) {
                    // on timeout the request is resent until the retry limit is reached
                    switch (msg.what) {
                        // Tag arrivals touch neither _busy nor the retry counter.
                        case CALLBACK_TAG_ARRIVED:
                            Log.v("cross-hander", "tag arrived" + msg.obj);
                            if (_onTagArrivedCallback != null)
                                _onTagArrivedCallback.OnTagArrived((String) msg.obj);
                            break;
                        case CALLBACK_GS0:
                            // The same retry shape repeats in every case below. It increments
                            // _attempt, then puts the state back, because OnError already set
                            // IDLE, and resends. If the resend is accepted it returns without
                            // notifying; otherwise it falls to IDLE and reports the timeout.
                            if (CallbackResults.from(msg.arg1) == CallbackResults.ERROR_TIMEOUT) {
                                ++_attempt;
                                if (_attempt < _maxRetries) {
                                    Log.d(FRIENDLY_NAME, "Operation failed, retrying  " + _attempt + " times...");
                                    _state = FSM_STATES.GETTING_GS0;
                                    // Example: the first timeout makes _attempt 1, which is below
                                    // 5, so the request is resent. The fifth timeout makes it 5,
                                    // the branch is skipped, and the caller gets ERROR_TIMEOUT
                                    // with a null item.
                                    if (getGSLowLevel(0))
                                        return;
                                    _state = FSM_STATES.IDLE;
                                }
                            }
                            // _busy is cleared before the callback runs, so code inside the
                            // callback already sees the FSM as not busy. When _shouldClearBusyFlag
                            // is false, _busy stays true.
                            if (_shouldClearBusyFlag)
                                _busy = false;
                            // msg.obj is the parsed GS0Item on success and null after a timeout or
                            // a tag error.
                            if (_getGS0Callback != null)
                                _getGS0Callback.OnGetGS0(CallbackResults.from(msg.arg1), (GS0Item) msg.obj);
                            break;

                        case CALLBACK_GS1:
                            if (CallbackResults.from(msg.arg1) == CallbackResults.ERROR_TIMEOUT) {
                                ++_attempt;
                                if (_attempt < _maxRetries) {
                                    Log.d(FRIENDLY_NAME, "Operation failed, retrying  " + _attempt + " times...");
                                    _state = FSM_STATES.GETTING_GS1;
                                    // GS1 and GS2 share getGSLowLevel with GS0; only the id
                                    // argument differs.
                                    if (getGSLowLevel(1))
                                        return;
                                    _state = FSM_STATES.IDLE;
                                }
                            }
                            if (_shouldClearBusyFlag)
                                _busy = false;
                            if (_getGS1Callback != null)
                                _getGS1Callback.OnGetGS1(CallbackResults.from(msg.arg1), (GS1Item) msg.obj);
                            break;

                        case CALLBACK_GS2:
                            if (CallbackResults.from(msg.arg1) == CallbackResults.ERROR_TIMEOUT) {
                                ++_attempt;
                                if (_attempt < _maxRetries) {
                                    Log.d(FRIENDLY_NAME, "Operation failed, retrying  " + _attempt + " times...");
                                    _state = FSM_STATES.GETTING_GS2;
                                    if (getGSLowLevel(2))
                                        return;
                                    _state = FSM_STATES.IDLE;
                                }
                            }
                            if (_shouldClearBusyFlag)
                                _busy = false;
                            if (_getGS2Callback != null)
                                _getGS2Callback.OnGetGS2(CallbackResults.from(msg.arg1), (GS2Item) msg.obj);
                            break;

                        case CALLBACK_ENABLE_LOGS:
                            if (CallbackResults.from(msg.arg1) == CallbackResults.ERROR_TIMEOUT) {
                                ++_attempt;
                                if (_attempt < _maxRetries) {
                                    Log.d(FRIENDLY_NAME, "Operation failed, retrying  " + _attempt + " times...");
                                    _state = FSM_STATES.ENABLING_LOGS;
                                    // Enabling and disabling share one sender, and its boolean
                                    // picks the command.
                                    if (enableDisableLowLevel(true))
                                        return;
                                    _state = FSM_STATES.IDLE;
                                }
                            }
                            if (_shouldClearBusyFlag)
                                _busy = false;
                            if (_enableLogsCallback != null)
                                _enableLogsCallback.OnLogsEnabled(CallbackResults.from(msg.arg1));
                            break;

                        case CALLBACK_DISABLE_LOGS:
                            if (CallbackResults.from(msg.arg1) == CallbackResults.ERROR_TIMEOUT) {
                                ++_attempt;
                                if (_attempt < _maxRetries) {
                                    Log.d(FRIENDLY_NAME, "Operation failed, retrying  " + _attempt + " times...");
                                    _state = FSM_STATES.DISABLING_LOGS;
                                    if (enableDisableLowLevel(false))
                                        return;
                                    _state = FSM_STATES.IDLE;
                                }
                            }
                            if (_shouldClearBusyFlag)
                                _busy = false;
                            if (_disableLogsCallback != null)
                                _disableLogsCallback.OnLogsDisabled(CallbackResults.from(msg.arg1));
                            break;

                        case CALLBACK_GET_RTC:
                            if (CallbackResults.from(msg.arg1) == CallbackResults.ERROR_TIMEOUT) {
                                ++_attempt;
                                if (_attempt < _maxRetries) {
                                    Log.d(FRIENDLY_NAME, "Operation failed, retrying  " + _attempt + " times...");
                                    _state = FSM_STATES.GETTING_RTC;
                                    if (getRTCLowLevel())
                                        return;
                                    _state = FSM_STATES.IDLE;
                                }
                            }
                            if (_shouldClearBusyFlag)
                                _busy = false;
                            // On error, OnError posts no obj, so msg.obj is null and the callback
                            // receives a null Calendar.
                            if (_getRTCCallback != null)
                                _getRTCCallback.OnGetRTC(CallbackResults.from(msg.arg1), (Calendar) msg.obj);
                            break;

                        case CALLBACK_SYNCH_RTC:
                            if (CallbackResults.from(msg.arg1) == CallbackResults.ERROR_TIMEOUT) {
                                ++_attempt;
                                if (_attempt < _maxRetries) {
                                    Log.d(FRIENDLY_NAME, "Operation failed, retrying  " + _attempt + " times...");
                                    _state = FSM_STATES.SYNCHING_RTC;
                                    if (synchRTCLowLevel())
                                        return;
                                    _state = FSM_STATES.IDLE;
                                }
                            }
                            if (_shouldClearBusyFlag)
                                _busy = false;
                            if (_synchRTCCallback != null)
                                _synchRTCCallback.OnSynchRTC(CallbackResults.from(msg.arg1));
                            break;

                        case CALLBACK_DELETE_ALL_LOGS:
                            if (CallbackResults.from(msg.arg1) == CallbackResults.ERROR_TIMEOUT) {
                                ++_attempt;
                                if (_attempt < _maxRetries) {
                                    Log.d(FRIENDLY_NAME, "Operation failed, retrying  " + _attempt + " times...");
                                    _state = FSM_STATES.DELETING_ALL_LOGS;
                                    if (deleteAllLogsLowLevel())
                                        return;
                                    _state = FSM_STATES.IDLE;
                                }
                            }
                            if (_shouldClearBusyFlag)
                                _busy = false;
                            if (_deleteAllLogsCallback != null)
                                _deleteAllLogsCallback.OnDeleteAllLogs(CallbackResults.from(msg.arg1));
                            break;

                        // Log downloads use _maxLogRetries (6), so the request is sent up to six
                        // times. A retry asks only for the logs still missing. For example, with 100
                        // requested from index 0 and 40 items gathered before the gap, it asks for
                        // 60 starting at 40. _currentLogs is kept across retries, so items keep
                        // adding up toward _requestedLogs.
                        case CALLBACK_DOWNLOAD_LOGS:
                            if (CallbackResults.from(msg.arg1) == CallbackResults.ERROR_TIMEOUT) {
                                ++_attempt;
                                if (_attempt < _maxLogRetries) {
                                    Log.d(FRIENDLY_NAME, "Operation failed, retrying  " + _attempt + " times...");
                                    _state = FSM_STATES.DOWNLOADING_LOGS;
                                    if (downloadLogsLowLevel(_startFrom + _currentLogs.size(), _requestedLogs - _currentLogs.size()))
                                        return;
                                    _state = FSM_STATES.IDLE;
                                }
                            }
                            if (_shouldClearBusyFlag)
                                _busy = false;
                            // On success this is the list gathered across all attempts. After a
                            // timeout or a tag error, msg.obj is null.
                            if (_downloadLogsCallback != null) {
                                Log.d(FRIENDLY_NAME, "Finished downloading logs: " + CallbackResults.from(msg.arg1));
                                _downloadLogsCallback.OnDownloadLogs(CallbackResults.from(msg.arg1), (List<LogItem>) msg.obj);
                            }
                            break;

                        case CALLBACK_READ_MEM:
                            if (CallbackResults.from(msg.arg1) == CallbackResults.ERROR_TIMEOUT) {
                                ++_attempt;
                                if (_attempt < _maxRetries) {
                                    Log.d(FRIENDLY_NAME, "Operation failed, retrying  " + _attempt + " times...");
                                    _state = FSM_STATES.READING_MEM;
                                    // The resend restarts _currentMemIdx at 0 and asks for
                                    // MEM_SIZE again, so partial data from the failed attempt is
                                    // overwritten.
                                    if (readAllMemoryLowLevel(MEM_SIZE))
                                        return;
                                    _state = FSM_STATES.IDLE;
                                }
                            }
                            if (_shouldClearBusyFlag)
                                _busy = false;
                            // On failure obj is a zero-length array, not null. On success it holds
                            // exactly _requestedMem bytes.
                            if (_readMemoryCallback != null)
                                _readMemoryCallback.OnReadMemory(CallbackResults.from(msg.arg1), (byte[]) msg.obj);
                            break;

                        case CALLBACK_ERASE_MEM:
                            if (CallbackResults.from(msg.arg1) == CallbackResults.ERROR_TIMEOUT) {
                                ++_attempt;
                                if (_attempt < _maxRetries) {
                                    Log.d(FRIENDLY_NAME, "Operation failed, retrying  " + _attempt + " times...");
                                    _state = FSM_STATES.ERASING_MEM;
                                    // Uses the address and length saved by eraseMemory, not values
                                    // carried in the message.
                                    if (eraseMemoryLowLevel(_erasingAddress, _erasingLen))
                                        return;
                                    _state = FSM_STATES.IDLE;
                                }
                            }
                            if (_shouldClearBusyFlag)
                                _busy = false;
                            if (_eraseMemoryCallback != null)
                                _eraseMemoryCallback.OnEraseMemory(CallbackResults.from(msg.arg1));
                            break;

                        case CALLBACK_WRITE_MEM:
                            if (CallbackResults.from(msg.arg1) == CallbackResults.ERROR_TIMEOUT) {
                                ++_attempt;
                                if (_attempt < _maxRetries) {
                                    Log.d(FRIENDLY_NAME, "Operation failed, retrying  " + _attempt + " times...");
                                    _state = FSM_STATES.WRITING_MEM;
                                    // Resends the saved array reference, so the write sends
                                    // whatever that array holds at resend time.
                                    if (writeMemoryLowLevel(_writingAddress, _writingData))
                                        return;
                                    _state = FSM_STATES.IDLE;
                                }
                            }
                            if (_shouldClearBusyFlag)
                                _busy = false;
                            if (_writeMemoryCallback != null)
                                _writeMemoryCallback.OnWriteMemory(CallbackResults.from(msg.arg1));
                            break;

                        case CALLBACK_START_LOGS:
                            if (CallbackResults.from(msg.arg1) == CallbackResults.ERROR_TIMEOUT) {
                                ++_attempt;
                                if (_attempt < _maxRetries) {
                                    Log.d(FRIENDLY_NAME, "Operation failed, retrying  " + _attempt + " times...");
                                    _state = FSM_STATES.STARTING_LOGS;
                                    // Resends with the marker saved by the last start-log send.
                                    if (startLogsOnTagLowLevel(_startMarker))
                                        return;
                                    _state = FSM_STATES.IDLE;
                                }
                            }
                            if (_shouldClearBusyFlag)
                                _busy = false;
                            if (_startLogsCallback != null)
                                _startLogsCallback.OnStartLogs(CallbackResults.from(msg.arg1));
                            break;

                        case CALLBACK_STOP_LOGS:
                            if (CallbackResults.from(msg.arg1) == CallbackResults.ERROR_TIMEOUT) {
                                ++_attempt;
                                if (_attempt < _maxRetries) {
                                    Log.d(FRIENDLY_NAME, "Operation failed, retrying  " + _attempt + " times...");
                                    _state = FSM_STATES.STOPPING_LOGS;
                                    if (stopLogsOnTagLowLevel(_stopMarker))
                                        return;
                                    _state = FSM_STATES.IDLE;
                                }
                            }
                            if (_shouldClearBusyFlag)
                                _busy = false;
                            if (_stopLogsCallback != null)
                                _stopLogsCallback.OnStopLogs(CallbackResults.from(msg.arg1));
                            break;

                        case CALLBACK_SET_TEMP_PARAMS:
                            if (CallbackResults.from(msg.arg1) == CallbackResults.ERROR_TIMEOUT) {
                                ++_attempt;
                                if (_attempt < _maxRetries) {
                                    Log.d(FRIENDLY_NAME, "Operation failed, retrying  " + _attempt + " times...");
                                    _state = FSM_STATES.SETTING_TEMP_PARAMS;
                                    // The values come from the shared threshold fields written by
                                    // setTempParams or setHumiParams.
                                    if (setTempParamsLowLevel(_threshold_lo, _threshold_hi, _rate))
                                        return;
                                    _state = FSM_STATES.IDLE;
                                }
                            }
                            if (_shouldClearBusyFlag)
                                _busy = false;
                            if (_setTempParamsCallback != null)
                                _setTempParamsCallback.OnSetTempParams(CallbackResults.from(msg.arg1));
                            break;

                        case CALLBACK_SET_HUMI_PARAMS:
                            if (CallbackResults.from(msg.arg1) == CallbackResults.ERROR_TIMEOUT) {
                                ++_attempt;
                                if (_attempt < _maxRetries) {
                                    Log.d(FRIENDLY_NAME, "Operation failed, retrying  " + _attempt + " times...");
                                    _state = FSM_STATES.SETTING_HUMI_PARAMS;
                                    if (setHumiParamsLowLevel(_threshold_lo, _threshold_hi, _rate))
                                        return;
                                    _state = FSM_STATES.IDLE;
                                }
                            }
                            if (_shouldClearBusyFlag)
                                _busy = false;
                            if (_setHumiParamsCallback != null)
                                _setHumiParamsCallback.OnSetHumiParams(CallbackResults.from(msg.arg1));
                            break;

                        case CALLBACK_SET_ACC_MOTION_PARAMS:
                            if (CallbackResults.from(msg.arg1) == CallbackResults.ERROR_TIMEOUT) {
                                ++_attempt;
                                if (_attempt < _maxRetries) {
                                    Log.d(FRIENDLY_NAME, "Operation failed, retrying  " + _attempt + " times...");
                                    _state = FSM_STATES.SETTING_ACC_MOTION_PARAMS;
                                    // The four values come from the fields saved by
                                    // setAccMotionParams.
                                    if (setAccMotionParamsLowLevel(_acc_threshold, _acc_rate, _motion_threshold, _debounce))
                                        return;
                                    _state = FSM_STATES.IDLE;
                                }
                            }
                            if (_shouldClearBusyFlag)
                                _busy = false;
                            if (_setAccMotionParamsCallback != null)
                                _setAccMotionParamsCallback.OnSetAccMotionParams(CallbackResults.from(msg.arg1));
                            break;
                    }
                }
            };
        }
    }

    /**
     * Last time in ms each tag key was seen. doStep writes it and listCurrentTags reads it;
     * entries are added or refreshed, but no code here removes them. The concurrent map lets
     * listCurrentTags iterate while new events are written.
     */
    private ConcurrentHashMap<String, Long> _tagTimes = new ConcurrentHashMap<String, Long>();

    /**
     * Handles one reader event and returns true on every path, including unknown commands and
     * unrecognised reply flags. Results reach callers only through the manage methods, OnError or
     * the handler.
     */
    public boolean doStep(RfidMsg rfidMessage) {
        long now = System.currentTimeMillis();

        FxwCommands fxwCommand = rfidMessage.getCommandIdentifier();
        // A command ID not listed in FxwCommands is ignored.
        if (fxwCommand == null)
            return true;
        switch (fxwCommand) {
            case EVT_TAG_ID:
                // The hex payload is parsed into an RfidTag only to validate it and obtain its
                // key; the callback still gets the raw hex string. A payload that fails to parse
                // is dropped without a timestamp.
                String tagData = rfidMessage.getPayloadAsHexString();
                RfidTag tag = RfidTag.parse(tagData);
                if (tag != null) {
                    Log.d(FRIENDLY_NAME, "got tag: " + tag.getRawData());
                    // refresh the tag timestamp
                    _tagTimes.put(tag.getKey(), now);
                    if (_crossHandler != null) {
                        Message msg = Message.obtain();
                        msg.what = CALLBACK_TAG_ARRIVED;
                        msg.obj = tagData;
                        _crossHandler.sendMessage(msg);
                    }
                }
                break;

            // End-of-command event. It matters only while logs are downloading: the state is still
            // DOWNLOADING_LOGS, so fewer than _requestedLogs were gathered. It is reported as
            // ERROR_TIMEOUT, which through the handler triggers the usual retry for the missing
            // range.
            case EVT_245_END_CMD:
                Log.d(FRIENDLY_NAME, "EVT_245_END_CMD !!");
                switch (_state) {
                    case DOWNLOADING_LOGS: {
                        // IDLE is set first so OnIdle does not raise a second timeout for the same
                        // attempt.
                        _state = FSM_STATES.IDLE;
                        if (_crossHandler != null) {
                            Message msg = Message.obtain();
                            msg.what = CALLBACK_DOWNLOAD_LOGS;
                            msg.arg1 = CallbackResults.ERROR_TIMEOUT.Value;
                            msg.obj = null;
                            _crossHandler.sendMessage(msg);
                        } else {
                            if (_downloadLogsCallback != null) {
                                // Without a handler no retry is possible, and _busy is cleared
                                // here whatever clearBusy was.
                                _downloadLogsCallback.OnDownloadLogs(CallbackResults.ERROR_TIMEOUT, null); // TODO: messaggio di errore piu' specifico?
                                _busy = false;
                            }
                        }
                        break;
                    }
                }
                break;

            case EVT_245_TAG:
                byte[] payload = rfidMessage.getPayload();
                RfidTagReply tagReply = new RfidTagReply(payload);
                // Flags and the sequence increment are read as unsigned values from 0 to 255.
                int flags = ByteUtils.unsignedByteToInt(tagReply.getFlags());
                int incr = ByteUtils.unsignedByteToInt(tagReply.getInc());

                // Bit 0 set means the tag reported an error; for example, flags 0x05 takes this
                // branch. OnError(false) reports ERROR_TAG_ANSWER, which the handler never
                // retries. Any other value must equal one of the three success codes, or the reply
                // is ignored and the operation keeps waiting for a valid reply or the timeout.
                if ((flags & 0x1 )!= 0) {
                    // there was an error
                    Log.d(FRIENDLY_NAME, "ERROR: " + flags);
                    OnError(false);
                    break;
                } else if (flags != ReplyFlags.SUCCESS_LOG.Value &&
                        flags != ReplyFlags.SUCCESS_DEFAULT.Value &&
                        flags != ReplyFlags.MEM_DATA.Value) {
                    // unknown flags.. ?
                    break;
                }

                // The current state picks how the reply is used. With no branch for IDLE, replies
                // that arrive after completion fall through unused.
                switch (_state) {
                    case GETTING_GS0:
                        manageGS0(tagReply);
                        break;

                    case GETTING_GS1:
                        manageGS1(tagReply);
                        break;

                    case GETTING_GS2:
                        manageGS2(tagReply);
                        break;

                    case GETTING_RTC:
                        manageGetRTC(tagReply);
                        break;

                    case SYNCHING_RTC:
                        manageSynchRTC(tagReply);
                        break;

                    case ENABLING_LOGS:
                        manageEnableLogs(tagReply);
                        break;

                    case DISABLING_LOGS:
                        manageDisableLogs(tagReply);
                        break;

                    case DELETING_ALL_LOGS:
                        manageDeleteAllLogs(tagReply);
                        break;

                    case READING_MEM:
                        // Memory data can arrive over several replies. Each is appended at
                        // _currentMemIdx, clamped to the space left in the 16384-byte buffer.
                        byte[] temp = tagReply.getData();
                        int available = Math.max(0, _currentData.length - _currentMemIdx);
                        int copyLen = Math.min(temp.length, available);
                        System.arraycopy(temp, 0, _currentData, _currentMemIdx, copyLen);

                        _currentMemIdx += copyLen;
                        // Example with 64-byte replies: after eight replies the index reaches 512,
                        // matches _requestedMem, and the result is delivered. Earlier replies only
                        // refresh _operationTs, so the timeout measures the gap between replies,
                        // not the whole read.
                        if (_currentMemIdx < _requestedMem) {
                            // continue reading
                            // TODO: c'è un rischio di un loop infinito? o potrebbe accadere che questo pezzo sia coperto cmq da quello piu' in alto che decide quando andare in timeout?
                            _operationTs = System.currentTimeMillis();
                        } else {
                            // got all data
                            manageReadMem();
                        }
                        break;

                    case ERASING_MEM:
                        manageEraseMemory(tagReply);
                        break;

                    case WRITING_MEM:
                        manageWriteMemory(tagReply);
                        break;

                    case STARTING_LOGS:
                        manageStartLogs(tagReply);
                        break;

                    case STOPPING_LOGS:
                        manageStopLogs(tagReply);
                        break;

                    // Replies must carry consecutive incr values starting at 0. For example,
                    // expecting 3 and receiving 4 means a reply was lost, so the rest of this
                    // attempt is ignored and a retry later asks for the range still missing.
                    case DOWNLOADING_LOGS:
                        if (incr != _expectedIncr) {
                            Log.v(FRIENDLY_NAME, "incr: " + incr + " - expected_incr: " + _expectedIncr);
                            _ignoreLogs = true;
                        }
                        if (!_ignoreLogs) {
                            ++_expectedIncr;
                            // incr is one unsigned byte, so after 255 the expected value returns
                            // to 0.
                            if (_expectedIncr == 256)
                                _expectedIncr = 0;

                            // One reply can carry several log items. If parsing returns null, the
                            // reply is skipped and _operationTs is not refreshed.
                            List<LogItem> items = TagDataParser.parseLogItem(tagReply.getData());

                            if (items != null) {

                                for (LogItem item : items) {

                                    // Markers are skipped, so they count neither toward
                                    // _requestedLogs nor toward the retry offset.
                                    if (item.isMarker()) {
                                        Log.v(FRIENDLY_NAME, "GOT MARKER!!!");
                                        continue;
                                    }

                                    ++_tmpNLogs;

                                    _currentLogs.add(item);
                                    // Reaching the target completes the download and ends the
                                    // loop, so any further items in the same reply are dropped.
                                    // Example: with 100 requested, 98 stored and a reply of 5
                                    // items, the download finishes on the second item.
                                    if (_currentLogs.size() == _requestedLogs) {
                                        manageDownloadLogs();
                                        break;
                                    } else {
                                        // continue reading
                                        // TODO: c'è un rischio di un loop infinito? o potrebbe accadere che questo pezzo sia coperto cmq da quello piu' in alto che decide quando andare in timeout?
                                        _operationTs = System.currentTimeMillis();
                                    }
                                }
                            } else {
                                // TODO: problem with log data
                                Log.d(FRIENDLY_NAME, "ERROR PARSING LOG DATA: " + ByteUtils.byteArrayToHex(tagReply.getData()));
                            }
                        }
                        break;

                    case SETTING_TEMP_PARAMS:
                        manageSetTempParams(tagReply);
                        break;

                    case SETTING_HUMI_PARAMS:
                        manageSetHumiParams(tagReply);
                        break;

                    case SETTING_ACC_MOTION_PARAMS:
                        manageSetAccMotionParams(tagReply);
                        break;
                }
                break;

        }

        return true;
    }

    /**
     * Copies exactly _requestedMem bytes into a new array, so later reads that refill _currentData
     * do not change the caller's result.
     */
    private void manageReadMem() {
        _state = FSM_STATES.IDLE;

        byte[] result = new byte[_requestedMem];
        System.arraycopy(_currentData, 0, result, 0, _requestedMem);

        if (_crossHandler != null) {
            Message msg = Message.obtain();
            msg.what = CALLBACK_READ_MEM;
            msg.arg1 = CallbackResults.SUCCESS.Value;
            msg.obj = result;
            _crossHandler.sendMessage(msg);
        } else {
            if (_readMemoryCallback != null) {
                _readMemoryCallback.OnReadMemory(CallbackResults.SUCCESS, result);
                _busy = false;
            }
        }
    }

    /**
     * Passes _currentLogs itself, not a copy, and the next downloadLogs call clears that same
     * list.
     */
    private void manageDownloadLogs() {
        _state = FSM_STATES.IDLE;

        if (_crossHandler != null) {
            Message msg = Message.obtain();
            msg.what = CALLBACK_DOWNLOAD_LOGS;
            msg.arg1 = CallbackResults.SUCCESS.Value;
            msg.obj = _currentLogs;
            _crossHandler.sendMessage(msg);
        } else {
            if (_downloadLogsCallback != null) {
                _downloadLogsCallback.OnDownloadLogs(CallbackResults.SUCCESS, _currentLogs);
                _busy = false;
            }
        }
    }

    /**
     * Sets IDLE before parsing so OnIdle stops counting. If parsing returns null, GETTING_GS0 is
     * restored so OnError takes this operation's branch and reports ERROR_TAG_ANSWER.
     */
    private void manageGS0(RfidTagReply tagReply) {
        _state = FSM_STATES.IDLE;
        GS0Item item = TagDataParser.parseGS0Item(tagReply.getData());
        if (item != null) {
            if (_crossHandler != null) {
                Message msg = Message.obtain();
                msg.what = CALLBACK_GS0;
                msg.arg1 = CallbackResults.SUCCESS.Value;
                msg.obj = item;
                _crossHandler.sendMessage(msg);
            } else {
                if (_getGS0Callback != null) {
                    _getGS0Callback.OnGetGS0(CallbackResults.SUCCESS, item);
                    _busy = false;
                }
            }
        } else {
            _state = FSM_STATES.GETTING_GS0;
            OnError(false);
        }
    }

    private void manageGS1(RfidTagReply tagReply) {
        _state = FSM_STATES.IDLE;
        GS1Item item = TagDataParser.parseGS1Item(tagReply.getData());
        if (item != null) {
            if (_crossHandler != null) {
                Message msg = Message.obtain();
                msg.what = CALLBACK_GS1;
                msg.arg1 = CallbackResults.SUCCESS.Value;
                msg.obj = item;
                _crossHandler.sendMessage(msg);
            } else {
                if (_getGS1Callback != null) {
                    _getGS1Callback.OnGetGS1(CallbackResults.SUCCESS, item);
                    _busy = false;
                }
            }
        } else {
            _state = FSM_STATES.GETTING_GS1;
            OnError(false);
        }
    }

    private void manageGS2(RfidTagReply tagReply) {
        _state = FSM_STATES.IDLE;
        GS2Item item = TagDataParser.parseGS2Item(tagReply.getData());
        if (item != null) {
            if (_crossHandler != null) {
                Message msg = Message.obtain();
                msg.what = CALLBACK_GS2;
                msg.arg1 = CallbackResults.SUCCESS.Value;
                msg.obj = item;
                _crossHandler.sendMessage(msg);
            } else {
                if (_getGS2Callback != null) {
                    _getGS2Callback.OnGetGS2(CallbackResults.SUCCESS, item);
                    _busy = false;
                }
            }
        } else {
            _state = FSM_STATES.GETTING_GS2;
            OnError(false);
        }
    }

    /**
     * Any accepted reply counts as success and its contents are not inspected. The same holds for
     * the other acknowledgement-only managers below.
     */
    private void manageStartLogs(RfidTagReply tagReply) {
        _state = FSM_STATES.IDLE;

        if (_crossHandler != null) {
            Message msg = Message.obtain();
            msg.what = CALLBACK_START_LOGS;
            msg.arg1 = CallbackResults.SUCCESS.Value;
            _crossHandler.sendMessage(msg);
        } else {
            if (_startLogsCallback != null) {
                _startLogsCallback.OnStartLogs(CallbackResults.SUCCESS);
                _busy = false;
            }
        }
    }

    private void manageStopLogs(RfidTagReply tagReply) {
        _state = FSM_STATES.IDLE;

        if (_crossHandler != null) {
            Message msg = Message.obtain();
            msg.what = CALLBACK_STOP_LOGS;
            msg.arg1 = CallbackResults.SUCCESS.Value;
            _crossHandler.sendMessage(msg);
        } else {
            if (_stopLogsCallback != null) {
                _stopLogsCallback.OnStopLogs(CallbackResults.SUCCESS);
                _busy = false;
            }
        }
    }

    private void manageEnableLogs(RfidTagReply tagReply) {
        _state = FSM_STATES.IDLE;

        if (_crossHandler != null) {
            Message msg = Message.obtain();
            msg.what = CALLBACK_ENABLE_LOGS;
            msg.arg1 = CallbackResults.SUCCESS.Value;
            _crossHandler.sendMessage(msg);
        } else {
            if (_enableLogsCallback != null) {
                _enableLogsCallback.OnLogsEnabled(CallbackResults.SUCCESS);
                _busy = false;
            }
        }
    }

    private void manageDisableLogs(RfidTagReply tagReply) {
        _state = FSM_STATES.IDLE;

        if (_crossHandler != null) {
            Message msg = Message.obtain();
            msg.what = CALLBACK_DISABLE_LOGS;
            msg.arg1 = CallbackResults.SUCCESS.Value;
            _crossHandler.sendMessage(msg);
        } else {
            if (_disableLogsCallback != null) {
                _disableLogsCallback.OnLogsDisabled(CallbackResults.SUCCESS);
                _busy = false;
            }
        }
    }

    /**
     * Reads the first four bytes of the reply as a signed count of seconds since the Unix epoch.
     * It converts them to a Calendar in the default time zone.
     */
    private void manageGetRTC(RfidTagReply tagReply) {
        _state = FSM_STATES.IDLE;

        byte[] tempBytes = new byte[4];
        byte[] payloadBytes = tagReply.getData();
        // A reply shorter than four bytes makes this arraycopy throw IndexOutOfBoundsException.
        System.arraycopy(payloadBytes, 0, tempBytes, 0, 4);

        int seconds = ByteUtils.bytesToSignedInt(tempBytes[0], tempBytes[1], tempBytes[2], tempBytes[3]);

        Calendar c = Calendar.getInstance();
        // The long literal keeps the product in 64 bits. For example, 3,000,000 seconds gives
        // 3,000,000,000 ms, which is beyond the int limit of 2,147,483,647.
        long ms = seconds * 1000L;
        Date result = new Date(ms);
        c.setTime(result);

        if (_crossHandler != null) {
            Message msg = Message.obtain();
            msg.what = CALLBACK_GET_RTC;
            msg.arg1 = CallbackResults.SUCCESS.Value;
            msg.obj = c;
            _crossHandler.sendMessage(msg);
        } else {
            if (_getRTCCallback != null) {
                _getRTCCallback.OnGetRTC(CallbackResults.SUCCESS, c);
                _busy = false;
            }
        }
    }

    private void manageSynchRTC(RfidTagReply tagReply) {
        _state = FSM_STATES.IDLE;

        if (_crossHandler != null) {
            Message msg = Message.obtain();
            msg.what = CALLBACK_SYNCH_RTC;
            msg.arg1 = CallbackResults.SUCCESS.Value;
            _crossHandler.sendMessage(msg);
        } else {
            if (_synchRTCCallback != null) {
                _synchRTCCallback.OnSynchRTC(CallbackResults.SUCCESS);
                _busy = false;
            }
        }
    }

    private void manageSetTempParams(RfidTagReply tagReply) {
        _state = FSM_STATES.IDLE;

        if (_crossHandler != null) {
            Message msg = Message.obtain();
            msg.what = CALLBACK_SET_TEMP_PARAMS;
            msg.arg1 = CallbackResults.SUCCESS.Value;
            _crossHandler.sendMessage(msg);
        } else {
            if (_setTempParamsCallback != null) {
                _setTempParamsCallback.OnSetTempParams(CallbackResults.SUCCESS);
                _busy = false;
            }
        }
    }

    private void manageSetAccMotionParams(RfidTagReply tagReply) {
        _state = FSM_STATES.IDLE;

        if (_crossHandler != null) {
            Message msg = Message.obtain();
            msg.what = CALLBACK_SET_ACC_MOTION_PARAMS;
            msg.arg1 = CallbackResults.SUCCESS.Value;
            _crossHandler.sendMessage(msg);
        } else {
            if (_setAccMotionParamsCallback != null) {
                _setAccMotionParamsCallback.OnSetAccMotionParams(CallbackResults.SUCCESS);
                _busy = false;
            }
        }
    }

    private void manageSetHumiParams(RfidTagReply tagReply) {
        _state = FSM_STATES.IDLE;

        if (_crossHandler != null) {
            Message msg = Message.obtain();
            msg.what = CALLBACK_SET_HUMI_PARAMS;
            msg.arg1 = CallbackResults.SUCCESS.Value;
            _crossHandler.sendMessage(msg);
        } else {
            if (_setHumiParamsCallback != null) {
                _setHumiParamsCallback.OnSetHumiParams(CallbackResults.SUCCESS);
                _busy = false;
            }
        }
    }

    private void manageEraseMemory(RfidTagReply tagReply) {
        _state = FSM_STATES.IDLE;

        if (_crossHandler != null) {
            Message msg = Message.obtain();
            msg.what = CALLBACK_ERASE_MEM;
            msg.arg1 = CallbackResults.SUCCESS.Value;
            _crossHandler.sendMessage(msg);
        } else {
            if (_eraseMemoryCallback != null) {
                _eraseMemoryCallback.OnEraseMemory(CallbackResults.SUCCESS);
                _busy = false;
            }
        }
    }

    private void manageWriteMemory(RfidTagReply tagReply) {
        _state = FSM_STATES.IDLE;

        if (_crossHandler != null) {
            Message msg = Message.obtain();
            msg.what = CALLBACK_WRITE_MEM;
            msg.arg1 = CallbackResults.SUCCESS.Value;
            _crossHandler.sendMessage(msg);
        } else {
            if (_writeMemoryCallback != null) {
                _writeMemoryCallback.OnWriteMemory(CallbackResults.SUCCESS);
                _busy = false;
            }
        }
    }

    private void manageDeleteAllLogs(RfidTagReply tagReply) {
        _state = FSM_STATES.IDLE;

        if (_crossHandler != null) {
            Message msg = Message.obtain();
            msg.what = CALLBACK_DELETE_ALL_LOGS;
            msg.arg1 = CallbackResults.SUCCESS.Value;
            _crossHandler.sendMessage(msg);
        } else {
            if (_deleteAllLogsCallback != null) {
                _deleteAllLogsCallback.OnDeleteAllLogs(CallbackResults.SUCCESS);
                _busy = false;
            }
        }
    }

    /**
     * Timeout check for the current operation; it does nothing in IDLE.
     */
    public void OnIdle() {
        switch (_state) {
            case IDLE:
                break; // nothing to do, not waiting nothing

            default:
                long depTime = System.currentTimeMillis();
                // Example: with _maxTime 6000 and the last send at clock 10,000 ms, a call at
                // 16,000 does nothing and one at 16,001 times out. OnError then sets IDLE, so
                // later calls do nothing until a resend sets the state again.
                if (depTime - _operationTs > _maxTime) {
                    // timed out
                    OnError(true);
                }
                break;
        }
    }

    // notify to the FSM that some error occurred
    public void OnError(boolean isTimeout) {
        // Selects ERROR_TIMEOUT, which the handler may retry, or ERROR_TAG_ANSWER, which it never
        // retries.
        CallbackResults cb_result;
        if (isTimeout)
            cb_result = CallbackResults.ERROR_TIMEOUT;
        else
            cb_result = CallbackResults.ERROR_TAG_ANSWER; // TODO: missing some error messages? (invalid MAC etc...)

        // Every branch sets IDLE first so OnIdle stops firing. If the operation's callback is
        // null, nothing is posted: no retry happens and _busy is not cleared here. In IDLE nothing
        // happens at all.
        switch (_state) {
            case GETTING_GS0:
                _state = FSM_STATES.IDLE;
                if (_getGS0Callback != null) {
                    if (_crossHandler != null) {
                        Message msg = Message.obtain();
                        msg.what = CALLBACK_GS0;
                        msg.arg1 = cb_result.Value;
                        msg.obj = null;
                        _crossHandler.sendMessage(msg);
                    } else {
                        _getGS0Callback.OnGetGS0(cb_result, null);
                        _busy = false;
                    }
                }
                break;

            case GETTING_GS1:
                _state = FSM_STATES.IDLE;
                if (_getGS1Callback != null) {
                    if (_crossHandler != null) {
                        Message msg = Message.obtain();
                        msg.what = CALLBACK_GS1;
                        msg.arg1 = cb_result.Value;
                        msg.obj = null;
                        _crossHandler.sendMessage(msg);
                    } else {
                        _getGS1Callback.OnGetGS1(cb_result, null);
                        _busy = false;
                    }
                }
                break;

            case GETTING_GS2:
                _state = FSM_STATES.IDLE;
                if (_getGS2Callback != null) {
                    if (_crossHandler != null) {
                        Message msg = Message.obtain();
                        msg.what = CALLBACK_GS2;
                        msg.arg1 = cb_result.Value;
                        msg.obj = null;
                        _crossHandler.sendMessage(msg);
                    } else {
                        _getGS2Callback.OnGetGS2(cb_result, null);
                        _busy = false;
                    }
                }
                break;

            case ENABLING_LOGS:
                _state = FSM_STATES.IDLE;
                if (_enableLogsCallback != null) {
                    if (_crossHandler != null) {
                        Message msg = Message.obtain();
                        msg.what = CALLBACK_ENABLE_LOGS;
                        msg.arg1 = cb_result.Value;
                        _crossHandler.sendMessage(msg);
                    } else {
                        _enableLogsCallback.OnLogsEnabled(cb_result);
                        _busy = false;
                    }
                }
                break;

            case DISABLING_LOGS:
                _state = FSM_STATES.IDLE;
                if (_disableLogsCallback != null) {
                    if (_crossHandler != null) {
                        Message msg = Message.obtain();
                        msg.what = CALLBACK_DISABLE_LOGS;
                        msg.arg1 = cb_result.Value;
                        _crossHandler.sendMessage(msg);
                    } else {
                        _disableLogsCallback.OnLogsDisabled(cb_result);
                        _busy = false;
                    }
                }
                break;

            case GETTING_RTC:
                _state = FSM_STATES.IDLE;
                if (_getRTCCallback != null) {
                    if (_crossHandler != null) {
                        Message msg = Message.obtain();
                        msg.what = CALLBACK_GET_RTC;
                        msg.arg1 = cb_result.Value;
                        _crossHandler.sendMessage(msg);
                    } else {
                        _getRTCCallback.OnGetRTC(cb_result, null);
                        _busy = false;
                    }
                }
                break;

            case SYNCHING_RTC:
                _state = FSM_STATES.IDLE;
                if (_synchRTCCallback != null) {
                    if (_crossHandler != null) {
                        Message msg = Message.obtain();
                        msg.what = CALLBACK_SYNCH_RTC;
                        msg.arg1 = cb_result.Value;
                        _crossHandler.sendMessage(msg);
                    } else {
                        _synchRTCCallback.OnSynchRTC(cb_result);
                        _busy = false;
                    }
                }
                break;

            case DELETING_ALL_LOGS:
                _state = FSM_STATES.IDLE;
                if (_deleteAllLogsCallback != null) {
                    if (_crossHandler != null) {
                        Message msg = Message.obtain();
                        msg.what = CALLBACK_DELETE_ALL_LOGS;
                        msg.arg1 = cb_result.Value;
                        _crossHandler.sendMessage(msg);
                    } else {
                        _deleteAllLogsCallback.OnDeleteAllLogs(cb_result);
                        _busy = false;
                    }
                }
                break;

            case DOWNLOADING_LOGS:
                _state = FSM_STATES.IDLE;
                if (_downloadLogsCallback != null) {
                    if (_crossHandler != null) {
                        Message msg = Message.obtain();
                        msg.what = CALLBACK_DOWNLOAD_LOGS;
                        msg.arg1 = cb_result.Value;
                        _crossHandler.sendMessage(msg);
                    } else {
                        _downloadLogsCallback.OnDownloadLogs(cb_result, null);
                        _busy = false;
                    }
                }
                break;

            case READING_MEM:
                _state = FSM_STATES.IDLE;
                if (_readMemoryCallback != null) {
                    if (_crossHandler != null) {
                        Message msg = Message.obtain();
                        msg.what = CALLBACK_READ_MEM;
                        msg.arg1 = cb_result.Value;
                        // A failed read reports a zero-length array instead of null.
                        msg.obj = new byte[0];
                        _crossHandler.sendMessage(msg);
                    } else {
                        _readMemoryCallback.OnReadMemory(cb_result, new byte[0]);
                        _busy = false;
                    }
                }
                break;

            case ERASING_MEM:
                _state = FSM_STATES.IDLE;
                if (_eraseMemoryCallback != null) {
                    if (_crossHandler != null) {
                        Message msg = Message.obtain();
                        msg.what = CALLBACK_ERASE_MEM;
                        msg.arg1 = cb_result.Value;
                        _crossHandler.sendMessage(msg);
                    } else {
                        _eraseMemoryCallback.OnEraseMemory(cb_result);
                        _busy = false;
                    }
                }
                break;

            case WRITING_MEM:
                _state = FSM_STATES.IDLE;
                if (_writeMemoryCallback != null) {
                    if (_crossHandler != null) {
                        Message msg = Message.obtain();
                        msg.what = CALLBACK_WRITE_MEM;
                        msg.arg1 = cb_result.Value;
                        _crossHandler.sendMessage(msg);
                    } else {
                        _writeMemoryCallback.OnWriteMemory(cb_result);
                        _busy = false;
                    }
                }
                break;

            case STARTING_LOGS:
                _state = FSM_STATES.IDLE;
                if (_startLogsCallback != null) {
                    if (_crossHandler != null) {
                        Message msg = Message.obtain();
                        msg.what = CALLBACK_START_LOGS;
                        msg.arg1 = cb_result.Value;
                        _crossHandler.sendMessage(msg);
                    } else {
                        _startLogsCallback.OnStartLogs(cb_result);
                        _busy = false;
                    }
                }
                break;

            case STOPPING_LOGS:
                _state = FSM_STATES.IDLE;
                if (_stopLogsCallback != null) {
                    if (_crossHandler != null) {
                        Message msg = Message.obtain();
                        msg.what = CALLBACK_STOP_LOGS;
                        msg.arg1 = cb_result.Value;
                        _crossHandler.sendMessage(msg);
                    } else {
                        _stopLogsCallback.OnStopLogs(cb_result);
                        _busy = false;
                    }
                }
                break;

            case SETTING_TEMP_PARAMS:
                _state = FSM_STATES.IDLE;
                if (_setTempParamsCallback != null) {
                    if (_crossHandler != null) {
                        Message msg = Message.obtain();
                        msg.what = CALLBACK_SET_TEMP_PARAMS;
                        msg.arg1 = cb_result.Value;
                        _crossHandler.sendMessage(msg);
                    } else {
                        _setTempParamsCallback.OnSetTempParams(cb_result);
                        _busy = false;
                    }
                }
                break;

            case SETTING_HUMI_PARAMS:
                _state = FSM_STATES.IDLE;
                if (_setHumiParamsCallback != null) {
                    if (_crossHandler != null) {
                        Message msg = Message.obtain();
                        msg.what = CALLBACK_SET_HUMI_PARAMS;
                        msg.arg1 = cb_result.Value;
                        _crossHandler.sendMessage(msg);
                    } else {
                        _setHumiParamsCallback.OnSetHumiParams(cb_result);
                        _busy = false;
                    }
                }
                break;

            case SETTING_ACC_MOTION_PARAMS:
                _state = FSM_STATES.IDLE;
                if (_setAccMotionParamsCallback != null) {
                    if (_crossHandler != null) {
                        Message msg = Message.obtain();
                        msg.what = CALLBACK_SET_ACC_MOTION_PARAMS;
                        msg.arg1 = cb_result.Value;
                        _crossHandler.sendMessage(msg);
                    } else {
                        _setAccMotionParamsCallback.OnSetAccMotionParams(cb_result);
                        _busy = false;
                    }
                }
                break;
        }
    }

    /**
     * Selects the tag, then applies the timing windows, and sets the helper's target only when
     * both steps succeed. A false from either step returns false and leaves the target unchanged.
     * It does not touch _state, _busy or any callback.
     */
    public boolean fixTag(String tagId, int windows, int startMs, int stopMs) {
        if (!_parent.selectTag(tagId))
            return false;

        // TODO: potremmo riprovare.. ma quanto attendiamo?
        if (!_parent.applyWindows(windows, startMs, stopMs))
            return false;

        // Now we can set the target tag
        _parent._helper.setTargetTag(tagId);
        return true;
    }

    /**
     * Builds the write command and sends it; on acceptance it starts the timeout clock. A negative
     * send result returns false without touching _operationTs. Every LowLevel sender follows this
     * shape, and the handler reuses them for retries.
     */
    private boolean writeMemoryLowLevel(int address, byte[] data) {
        RfidTagMsg msg = _parent._helper.build_WriteMem(address, data);

        System.gc();

        if (_parent.sendTransparentTag245(msg) < 0)
            return false;

        _operationTs = System.currentTimeMillis();
        return true;
    }

    /**
     * Starts a memory write and returns at once; the outcome arrives through the callback. The
     * address and array are saved so a timeout retry resends the same write.
     */
    OperationStatus writeMemory(IWriteMemoryCallback callback, int address, byte[] data, int maxTime, boolean clearBusy) {

        _busy = true;

        // A maxTime of zero or less selects MAX_TIME_DEFAULT, 6000 ms.
        if (maxTime > 0)
            _maxTime = maxTime;
        else
            _maxTime = MAX_TIME_DEFAULT;

        _attempt = 0;

        _writeMemoryCallback = callback;
        _writingAddress = address;
        _writingData = data;
        // The state is set before sending so that a reply or error handled afterwards finds this
        // operation. A failed send undoes it.
        _state = FSM_STATES.WRITING_MEM;

        // rimando a piu' tardi
        if (!writeMemoryLowLevel(address, data)) {
            _state = FSM_STATES.IDLE;

            // Here _busy is cleared after a failed send only when clearBusy is true; most other
            // request methods clear it regardless.
            if (clearBusy)
                _busy = false;
            return OperationStatus.ERR_INTERNAL;
        }

        // Stored only after a successful send. After a failure, the previous request's value
        // remains.
        _shouldClearBusyFlag = clearBusy;
        return OperationStatus.OK_QUEUED_SUCCESSFULLY;
    }

    private boolean eraseMemoryLowLevel(int address, int len) {
        RfidTagMsg msg = _parent._helper.build_EraseMem(address, len);

        System.gc();

        if (_parent.sendTransparentTag245(msg) < 0)
            return false;

        _operationTs = System.currentTimeMillis();
        return true;
    }

    /**
     * Same sequence as writeMemory, but the address and length are what is saved for retries.
     */
    OperationStatus eraseMemory(IEraseMemoryCallback callback, int address, int len, int maxTime, boolean clearBusy) {

        _busy = true;

        if (maxTime > 0)
            _maxTime = maxTime;
        else
            _maxTime = MAX_TIME_DEFAULT;

        _attempt = 0;

        _eraseMemoryCallback = callback;
        _erasingAddress = address;
        _erasingLen = len;
        _state = FSM_STATES.ERASING_MEM;

        // rimando a piu' tardi
        if (!eraseMemoryLowLevel(address, len)) {
            _state = FSM_STATES.IDLE;

            if (clearBusy)
                _busy = false;
            return OperationStatus.ERR_INTERNAL;
        }

        _shouldClearBusyFlag = clearBusy;
        return OperationStatus.OK_QUEUED_SUCCESSFULLY;
    }

    /**
     * One sender serves all three GS reads: id 0, 1 or 2 selects the build, and the handler's
     * retry passes the same id.
     */
    private boolean getGSLowLevel(int id) {
        RfidTagMsg msg = _parent._helper.build_GS(id);//// TODO: controllare i timeout per GS01/GS1

        System.gc();

        if (_parent.sendTransparentTag245(msg) < 0)
            return false;

        _operationTs = System.currentTimeMillis();
        return true;
    }

    /**
     * Returns OK_QUEUED_SUCCESSFULLY once the request is sent. The parsed GS0Item, or null on
     * failure, arrives through the callback.
     */
    OperationStatus getGS0(IGetGS0Callback cb, int maxTime, boolean clearBusy) {

        _busy = true;

        if (maxTime > 0)
            _maxTime = maxTime;
        else
            _maxTime = MAX_TIME_DEFAULT;

        _attempt = 0;

        _getGS0Callback = cb;
        _state = FSM_STATES.GETTING_GS0;
        // rimando a piu' tardi
        if (!getGSLowLevel(0)) {
            _state = FSM_STATES.IDLE;

            // After a failed send _busy is cleared only when clearBusy is true; getGS1 and getGS2
            // always clear it.
            if (clearBusy)
                _busy = false;
            return OperationStatus.ERR_INTERNAL;
        }

        _shouldClearBusyFlag = clearBusy;
        return OperationStatus.OK_QUEUED_SUCCESSFULLY;
    }

    /**
     * Same flow as getGS0, reading the GS1 block into a GS1Item.
     */
    OperationStatus getGS1(IGetGS1Callback cb, int maxTime, boolean clearBusy) {

        _busy = true;

        if (maxTime > 0)
            _maxTime = maxTime;
        else
            _maxTime = MAX_TIME_DEFAULT;

        _attempt = 0;

        _getGS1Callback = cb;
        _state = FSM_STATES.GETTING_GS1;
        if (!getGSLowLevel(1)) {
            _state = FSM_STATES.IDLE;
            _busy = false;
            return OperationStatus.ERR_INTERNAL;
        }

        _shouldClearBusyFlag = clearBusy;
        return OperationStatus.OK_QUEUED_SUCCESSFULLY;
    }

    OperationStatus getGS2(IGetGS2Callback cb, int maxTime, boolean clearBusy) {

        _busy = true;

        if (maxTime > 0)
            _maxTime = maxTime;
        else
            _maxTime = MAX_TIME_DEFAULT;

        _attempt = 0;

        _getGS2Callback = cb;
        _state = FSM_STATES.GETTING_GS2;
        if (!getGSLowLevel(2)) {
            _state = FSM_STATES.IDLE;
            _busy = false;
            return OperationStatus.ERR_INTERNAL;
        }

        _shouldClearBusyFlag = clearBusy;
        return OperationStatus.OK_QUEUED_SUCCESSFULLY;
    }

    private boolean enableDisableLowLevel(boolean enable) {
        RfidTagMsg msg = _parent._helper.build_LogEnable(enable);
        System.gc();

        if (_parent.sendTransparentTag245(msg) < 0)
            return false;

        _operationTs = System.currentTimeMillis();
        return true;
    }

    /**
     * Starts log enabling. A failed first send returns ERR_INTERNAL and always clears _busy.
     */
    OperationStatus enableLogsOnTag(IEnableLogsCallback callback, int maxTime, boolean clearBusy) {

        _busy = true;

        if (maxTime > 0)
            _maxTime = maxTime;
        else
            _maxTime = MAX_TIME_DEFAULT;

        _attempt = 0;

        _enableLogsCallback = callback;
        _state = FSM_STATES.ENABLING_LOGS;

        // rimando a piu' tardi
        if (!enableDisableLowLevel(true)) {
            _state = FSM_STATES.IDLE;
            _busy = false;
            return OperationStatus.ERR_INTERNAL;
        }

        _shouldClearBusyFlag = clearBusy;
        return OperationStatus.OK_QUEUED_SUCCESSFULLY;
    }

    OperationStatus disableLogsOnTag(IDisableLogsCallback callback, int maxTime, boolean clearBusy) {

        _busy = true;

        if (maxTime > 0)
            _maxTime = maxTime;
        else
            _maxTime = MAX_TIME_DEFAULT;

        _attempt = 0;

        _disableLogsCallback = callback;
        _state = FSM_STATES.DISABLING_LOGS;
        if (!enableDisableLowLevel(false)) {
            _state = FSM_STATES.IDLE;
            _busy = false;
            return OperationStatus.ERR_INTERNAL;
        }

        _shouldClearBusyFlag = clearBusy;
        return OperationStatus.OK_QUEUED_SUCCESSFULLY;
    }

    /**
     * Resets the read cursor and target on every send, retries included. build_ReadMem takes no
     * length, so memSize only sets how many bytes must arrive before the read completes.
     */
    private boolean readAllMemoryLowLevel(int memSize) {
        RfidTagMsg msg = _parent._helper.build_ReadMem();
        _currentMemIdx = 0;
        _requestedMem = memSize;

        System.gc();

        if (_parent.sendTransparentTag245(msg) < 0)
            return false;

        _operationTs = System.currentTimeMillis();
        return true;
    }

    /**
     * Reads the whole MEM_SIZE area. The byte array reaches the callback once 512 bytes have been
     * collected.
     */
    OperationStatus readAllMemory(IReadMemoryCallback callback, int maxTime, boolean clearBusy) {

        _busy = true;

        if (maxTime > 0)
            _maxTime = maxTime;
        else
            _maxTime = MAX_TIME_DEFAULT;

        _attempt = 0;

        _readMemoryCallback = callback;
        _state = FSM_STATES.READING_MEM;

        // rimando a piu' tardi
        if (!readAllMemoryLowLevel(MEM_SIZE)) {
            _state = FSM_STATES.IDLE;
            _busy = false;
            return OperationStatus.ERR_INTERNAL;
        }

        _shouldClearBusyFlag = clearBusy;
        return OperationStatus.OK_QUEUED_SUCCESSFULLY;
    }

    /**
     * Asks the tag for its clock; manageGetRTC decodes the reply.
     */
    private boolean getRTCLowLevel() {
        RfidTagMsg msg = _parent._helper.build_GetUTC();
        System.gc();

        if (_parent.sendTransparentTag245(msg) < 0)
            return false;

        _operationTs = System.currentTimeMillis();
        return true;
    }

    /**
     * build_SyncUTC takes no argument, so the helper decides the time value that is sent.
     */
    private boolean synchRTCLowLevel() {
        RfidTagMsg msg = _parent._helper.build_SyncUTC();
        System.gc();

        if (_parent.sendTransparentTag245(msg) < 0)
            return false;

        _operationTs = System.currentTimeMillis();
        return true;
    }

    /**
     * The callback receives a Calendar on success and null on timeout or tag error.
     */
    OperationStatus getRTC(IGetRTCCallback callback, int maxTime, boolean clearBusy) {

        _busy = true;

        if (maxTime > 0)
            _maxTime = maxTime;
        else
            _maxTime = MAX_TIME_DEFAULT;

        _attempt = 0;

        _getRTCCallback = callback;
        _state = FSM_STATES.GETTING_RTC;

        // rimando a piu' tardi
        if (!getRTCLowLevel()) {
            _state = FSM_STATES.IDLE;
            _busy = false;
            return OperationStatus.ERR_INTERNAL;
        }

        _shouldClearBusyFlag = clearBusy;
        return OperationStatus.OK_QUEUED_SUCCESSFULLY;
    }

    OperationStatus synchRTC(ISynchRTCCallback callback, int maxTime, boolean clearBusy) {

        _busy = true;

        if (maxTime > 0)
            _maxTime = maxTime;
        else
            _maxTime = MAX_TIME_DEFAULT;

        _attempt = 0;

        _synchRTCCallback = callback;
        _state = FSM_STATES.SYNCHING_RTC;

        // rimando a piu' tardi
        if (!synchRTCLowLevel()) {
            _state = FSM_STATES.IDLE;
            _busy = false;
            return OperationStatus.ERR_INTERNAL;
        }

        _shouldClearBusyFlag = clearBusy;
        return OperationStatus.OK_QUEUED_SUCCESSFULLY;
    }

    /**
     * Sends the delete-all-logs command, whose reply is only an acknowledgement.
     */
    private boolean deleteAllLogsLowLevel() {
        RfidTagMsg msg = _parent._helper.build_DelAllLogs();
        System.gc();

        if (_parent.sendTransparentTag245(msg) < 0)
            return false;

        _operationTs = System.currentTimeMillis();
        return true;
    }

    OperationStatus deleteAllLogs(IDeleteAllLogsCallback callback, int maxTime, boolean clearBusy) {

        _busy = true;

        if (maxTime > 0)
            _maxTime = maxTime;
        else
            _maxTime = MAX_TIME_DEFAULT;

        _attempt = 0;

        _deleteAllLogsCallback = callback;
        _state = FSM_STATES.DELETING_ALL_LOGS;

        // rimando a piu' tardi
        if (!deleteAllLogsLowLevel()) {
            _state = FSM_STATES.IDLE;
            _busy = false;
            return OperationStatus.ERR_INTERNAL;
        }

        _shouldClearBusyFlag = clearBusy;
        return OperationStatus.OK_QUEUED_SUCCESSFULLY;
    }

    /**
     * Resets the per-attempt sequence state before sending, so each attempt's replies are numbered
     * from 0 and an earlier out-of-sequence flag no longer drops them.
     */
    private boolean downloadLogsLowLevel(int startIdx, int num) {
        Log.v(FRIENDLY_NAME, "Asking: " + num + " logs starting from idx: " + startIdx);
        RfidTagMsg msg = _parent._helper.build_GetLogs(startIdx, num);
        _tmpNLogs = 0;
        _expectedIncr = 0;
        _ignoreLogs = false;

        System.gc();

        if (_parent.sendTransparentTag245(msg) < 0)
            return false;

        _operationTs = System.currentTimeMillis();
        return true;
    }

    /**
     * Starts a download of num logs from startIdx. It stores the range so that retries can work
     * out what is still missing.
     */
    OperationStatus downloadLogs(int startIdx, int num, IDownloadLogsCallback callback, int maxTime, boolean clearBusy) {

        _busy = true;

        if (maxTime > 0)
            _maxTime = maxTime;
        else
            _maxTime = MAX_TIME_DEFAULT;

        _attempt = 0;

        _downloadLogsCallback = callback;
        _state = FSM_STATES.DOWNLOADING_LOGS;
        _requestedLogs = num;
        _startFrom = startIdx;
        // Cleared only here and not on retries, so items from earlier attempts count toward the
        // total.
        _currentLogs.clear();

        // rimando a piu' tardi
        if (!downloadLogsLowLevel(startIdx, num)) {
            _state = FSM_STATES.IDLE;

            if (clearBusy)
                _busy = false;
            return OperationStatus.ERR_INTERNAL;
        }

        _shouldClearBusyFlag = clearBusy;
        return OperationStatus.OK_QUEUED_SUCCESSFULLY;
    }

    /**
     * Sends the start-log command with the marker as a hex string and saves the marker for
     * retries; it also resets _currentMemIdx.
     */
    private boolean startLogsOnTagLowLevel(byte[] markerBytes) {
        RfidTagMsg msg = _parent._helper.build_StartLog(HexDump.toHexString(markerBytes));

        _currentMemIdx = 0;
        _startMarker = markerBytes;

        System.gc();

        if (_parent.sendTransparentTag245(msg) < 0)
            return false;

        _operationTs = System.currentTimeMillis();
        return true;
    }

    /**
     * The marker bytes are passed to the tag; the callback only reports success or failure.
     */
    OperationStatus startLogsOnTag(IStartLogsCallback callback, byte[] markerBytes, int maxTime, boolean clearBusy) {

        _busy = true;

        if (maxTime > 0)
            _maxTime = maxTime;
        else
            _maxTime = MAX_TIME_DEFAULT;

        _attempt = 0;

        _startLogsCallback = callback;
        _state = FSM_STATES.STARTING_LOGS;

        // rimando a piu' tardi
        if (!startLogsOnTagLowLevel(markerBytes)) {
            _state = FSM_STATES.IDLE;
            _busy = false;
            return OperationStatus.ERR_INTERNAL;
        }

        _shouldClearBusyFlag = clearBusy;
        return OperationStatus.OK_QUEUED_SUCCESSFULLY;
    }

    /**
     * Mirrors startLogsOnTagLowLevel with the stop-log command and its own saved marker.
     */
    private boolean stopLogsOnTagLowLevel(byte[] markerBytes) {
        RfidTagMsg msg = _parent._helper.build_StopLog(HexDump.toHexString(markerBytes));

        _currentMemIdx = 0;
        _stopMarker = markerBytes;

        System.gc();

        if (_parent.sendTransparentTag245(msg) < 0)
            return false;

        _operationTs = System.currentTimeMillis();
        return true;
    }

    OperationStatus stopLogsOnTag(IStopLogsCallback callback, byte[] markerBytes, int maxTime, boolean clearBusy) {

        _busy = true;

        if (maxTime > 0)
            _maxTime = maxTime;
        else
            _maxTime = MAX_TIME_DEFAULT;

        _attempt = 0;

        _stopLogsCallback = callback;
        _state = FSM_STATES.STOPPING_LOGS;
        if (!stopLogsOnTagLowLevel(markerBytes)) {
            _state = FSM_STATES.IDLE;
            _busy = false;
            return OperationStatus.ERR_INTERNAL;
        }

        _shouldClearBusyFlag = clearBusy;
        return OperationStatus.OK_QUEUED_SUCCESSFULLY;
    }

    /**
     * Returns the keys of tags seen within the last timeout_ms milliseconds, inclusive. For
     * example, with 2000, a tag seen 2000 ms ago is listed and one seen 2001 ms ago is not. The
     * order follows the map's iteration and is not defined.
     */
    List<String> listCurrentTags(int timeout_ms) {
        long now = System.currentTimeMillis();

        List<String> results = new LinkedList<>();

        // Reads each value separately from the key, which the concurrent map allows even while
        // doStep adds or refreshes entries.
        for (String mac: _tagTimes.keySet()) {
            Long lastRefreshed = _tagTimes.get(mac);
            if (now - lastRefreshed <= timeout_ms)
                results.add(mac);
        }

        return results;
    }

    /**
     * Builds the temperature command from the thresholds and rate as given; no range check is made
     * here.
     */
    private boolean setTempParamsLowLevel(int lowerTh, int upperTh, int rate) {
        RfidTagMsg msg = _parent._helper.build_SetTempParams(lowerTh, upperTh, rate);
        System.gc();

        if (_parent.sendTransparentTag245(msg) < 0)
            return false;

        _operationTs = System.currentTimeMillis();
        return true;
    }

    /**
     * Saves the values into the shared threshold fields before sending so that a retry resends
     * them.
     */
    OperationStatus setTempParams(ISetTempParamsCallback callback, int lowerTh, int upperTh, int rate, int maxTime, boolean clearBusy) {

        _busy = true;

        if (maxTime > 0)
            _maxTime = maxTime;
        else
            _maxTime = MAX_TIME_DEFAULT;

        _attempt = 0;

        _setTempParamsCallback = callback;
        _threshold_lo = lowerTh;
        _threshold_hi = upperTh;
        _rate = rate;

        _state = FSM_STATES.SETTING_TEMP_PARAMS;

        // rimando a piu' tardi
        if (!setTempParamsLowLevel(lowerTh, upperTh, rate)) {
            _state = FSM_STATES.IDLE;
            _busy = false;
            return OperationStatus.ERR_INTERNAL;
        }

        _shouldClearBusyFlag = clearBusy;
        return OperationStatus.OK_QUEUED_SUCCESSFULLY;
    }

    private boolean setHumiParamsLowLevel(int lowerTh, int upperTh, int rate) {
        RfidTagMsg msg = _parent._helper.build_SetHumiParams(lowerTh, upperTh, rate);
        System.gc();

        if (_parent.sendTransparentTag245(msg) < 0)
            return false;

        _operationTs = System.currentTimeMillis();
        return true;
    }

    /**
     * Writes the same three fields as setTempParams, so whichever of the two ran last owns them.
     */
    OperationStatus setHumiParams(ISetHumiParamsCallback callback, int lowerTh, int upperTh, int rate, int maxTime, boolean clearBusy) {

        _busy = true;

        if (maxTime > 0)
            _maxTime = maxTime;
        else
            _maxTime = MAX_TIME_DEFAULT;

        _attempt = 0;

        _setHumiParamsCallback = callback;
        _threshold_lo = lowerTh;
        _threshold_hi = upperTh;
        _rate = rate;

        _state = FSM_STATES.SETTING_HUMI_PARAMS;

        // rimando a piu' tardi
        if (!setHumiParamsLowLevel(lowerTh, upperTh, rate)) {
            _state = FSM_STATES.IDLE;
            _busy = false;
            return OperationStatus.ERR_INTERNAL;
        }

        _shouldClearBusyFlag = clearBusy;
        return OperationStatus.OK_QUEUED_SUCCESSFULLY;
    }

    /**
     * Builds the accelerometer and motion command from the four values as given.
     */
    private boolean setAccMotionParamsLowLevel(int accThreshold, int accRate, int motionThreshold, int debounce) {
        RfidTagMsg msg = _parent._helper.build_SetAccMotionParams(accThreshold, accRate, motionThreshold, debounce);
        System.gc();

        if (_parent.sendTransparentTag245(msg) < 0)
            return false;

        _operationTs = System.currentTimeMillis();
        return true;
    }

    /**
     * The four values are saved in their own fields, so they do not clash with the temperature and
     * humidity parameters.
     */
    OperationStatus setAccMotionParams(ISetAccMotionParamsCallback callback, int accThreshold, int accRate, int motionThreshold, int debounce, int maxTime, boolean clearBusy) {

        _busy = true;

        if (maxTime > 0)
            _maxTime = maxTime;
        else
            _maxTime = MAX_TIME_DEFAULT;

        _attempt = 0;

        _setAccMotionParamsCallback = callback;
        _acc_threshold = accThreshold;
        _acc_rate = accRate;
        _motion_threshold = motionThreshold;
        _debounce = debounce;

        _state = FSM_STATES.SETTING_ACC_MOTION_PARAMS;

        // rimando a piu' tardi
        if (!setAccMotionParamsLowLevel(accThreshold, accRate, motionThreshold, debounce)) {
            _state = FSM_STATES.IDLE;
            _busy = false;
            return OperationStatus.ERR_INTERNAL;
        }

        _shouldClearBusyFlag = clearBusy;
        return OperationStatus.OK_QUEUED_SUCCESSFULLY;
    }
}
