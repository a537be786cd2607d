package it.torrilia.evotracker_gps;

import android.app.ActionBar;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import androidx.fragment.app.FragmentActivity;
import it.torrilia.type.RFID_params;
import it.torberia.rfid.OperationStatus;
import it.torberia.rfid.RfidReader;
import it.torberia.rfid.callbacks.CallbackResults;
import it.torberia.rfid.callbacks.IDeleteAllLogsCallback;
import it.torberia.rfid.callbacks.IDisableLogsCallback;
import it.torberia.rfid.callbacks.IDownloadLogsCallback;
import it.torberia.rfid.callbacks.IEnableLogsCallback;
import it.torberia.rfid.callbacks.IGetGS0Callback;
import it.torberia.rfid.callbacks.IGetRTCCallback;
import it.torberia.rfid.callbacks.ISynchRTCCallback;
import it.torberia.rfidutils.tag245.items.GS0Item;
import it.torberia.rfidutils.tag245.items.LogItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Activity that polls RFID tags for temperature, stores the readings and their logs, and keeps tag
 * clocks within a minute of the device clock.
 */
public class GeoLogger extends FragmentActivity implements
        ActionBar.TabListener {

    DatabaseHelper databaseHelper;
    private Context context;

    /**
     * Matched by substring against tag ids in readParamsFromCurrentTag.
     */
    String g_veicolo_sonda_selezionata = "";
    SimpleDateFormat g_SimpleDateFormat = new SimpleDateFormat("HH:mm:ss");

    RfidReader rfidReader = null;

    HashMap<String, RFID_params> rfid_params = new HashMap<String, RFID_params>();

    /**
     * Tags whose clock has been checked or set. Kept across cycles, so the RTC check succeeds once
     * per tag.
     */
    ArrayList<String> synchronized_TAG = new ArrayList<String> ();
    /**
     * Tags whose logs were reset on first read. Kept across cycles.
     */
    ArrayList<String> readed_TAG = new ArrayList<String> ();
    /**
     * Set when a cycle is requested while one is running; pollingEnd then starts it.
     */
    boolean g_pended_cycle = false;
    boolean g_active_cycle = false;

    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        }
    };

    /**
     * One polling pass over all configured tags. Reader calls are asynchronous: each step issues
     * an operation, and its callback starts the next step. Every branch ends in readNextTag until
     * the queue is empty.
     */
    private class pollingCycleRFID {
        Context context;
        Handler handler;
        List<String> keys;
        String currentTag = "";
        long timestamp_start = 0;
        long timestamp_stop = 0;
        OperationStatus last_op_status;

        public pollingCycleRFID(Context context, Handler handler) {
            try {
                this.context = context;
                this.handler = handler;
                // Snapshot of tag ids at cycle start, so tags added later wait for the next cycle.
                // Callbacks use rfid_params.get(currentTag) without a null check, so an id must
                // stay in the map until its callbacks finish.
                keys = new ArrayList<String>(rfid_params.keySet());

                // A deferred request is cleared because this cycle covers it. g_active_cycle stays
                // true until pollingEnd.
                g_pended_cycle = false;
                g_active_cycle = true;
                timestamp_start = System.currentTimeMillis();
                Utils.logDebug("POLLING INIZIATO ALLE " + g_SimpleDateFormat.format(timestamp_start), "geologger");
                readNextTag();
            } catch (Exception ex) {
                // Reset so a failure while starting does not leave the cycle flagged active.
                g_active_cycle = false;
                Utils.gestioneEccezioni (context, ex);
            }
        }

        /**
         * True from the moment a reader request is issued until its callback runs.
         */
        boolean operation_pending = false;
        private void readNextTag() {
            try {
                // With no reader the cycle stops here without reaching pollingEnd, so
                // g_active_cycle stays true and a pended cycle is not started.
                if (rfidReader == null) {
                    Utils.logDebug("LETTORE SCOLLEGATO!", "geologger");
                } else if (keys.size() == 0) {
                    pollingEnd();
                } else {
                    currentTag = keys.get(0);
                    // The tag leaves the queue before any operation, so each tag gets at most one
                    // attempt per cycle whatever the outcome.
                    keys.remove(0);
                    Utils.logDebug("CURRENT TAG " + currentTag, "geologger");
                    rfidReader.workWithTag(currentTag, 5000);
                    // Per-tag stages, remembered across cycles: the log reset runs once, then the
                    // RTC check until it succeeds, then parameters are read on every cycle. A tag
                    // only moves to the next stage when the current one succeeds.
                    if (!readed_TAG.contains(currentTag)) {
                        firstReadCurrentTag();
                    } else if (!synchronized_TAG.contains(currentTag)) {
                        syncRTCCurrentTag();
                    } else {
                        readParamsFromCurrentTag();
                    }
                }
            } catch (Exception ex) {
                Utils.gestioneEccezioni(context, ex);
            }
        }

        // reset dei log alla prima lettura del tag
        private void firstReadCurrentTag() {
            try {
                Utils.logDebug(currentTag + " | PRIMA LETTURA", "geologger");
                last_op_status = rfidReader.deleteAllLogs(new IDeleteAllLogsCallback() {
                    @Override
                    public void OnDeleteAllLogs(CallbackResults results) {
                        try {
                            operation_pending = false;
                            // The read time is stamped even when the delete fails.
                            rfid_params.get(currentTag).dataora =  System.currentTimeMillis();

                            Utils.sendBroadcast(context, "it.torrilia.evotracker_gps.GeoLogger.REFRESH_SENSORI", null);

                            Utils.logDebug(currentTag + " | LOG ELIMINATI ", "geologger");
                            if (results.equals(CallbackResults.SUCCESS)) {
                                // Added only on success, so a failed delete repeats the first-read
                                // reset next cycle.
                                readed_TAG.add(currentTag);
                                if (synchronized_TAG.contains(currentTag)) {
                                    readParamsFromCurrentTag();
                                } else {
                                    syncRTCCurrentTag();
                                }
                            } else {
                                readNextTag();
                            }
                        } catch (Exception ex) {
                            Utils.gestioneEccezioni(context, ex);
                        }
                    }
                });
                Utils.logDebug(currentTag + " | ELIMINAZIONE LOG " + last_op_status.name(), "geologger");
                ultimaOperazione(currentTag + ": ELIMINAZIONE LOG ");
                operation_pending = true;
            } catch (Exception ex) {
                Utils.gestioneEccezioni (context, ex);
            }
        }

        // sync rtc
        private void syncRTCCurrentTag() {
            try {
                last_op_status = rfidReader.getRTC(new IGetRTCCallback() {
                    @Override
                    public void OnGetRTC(CallbackResults results, Calendar calendar) {
                        try {
                            Utils.logDebug(currentTag + " | ON GET RTC " + results, "geologger");
                            // A non-success result or a null calendar skips the tag and leaves it
                            // unsynchronized.
                            if (results.Value != CallbackResults.SUCCESS.Value) {
                                readNextTag();
                            } else if (calendar == null) {
                                readNextTag();
                            } else {
                                long tagTime = calendar.getTimeInMillis();
                                long nowTime = System.currentTimeMillis();
                                long diff = Math.abs(tagTime - nowTime);
                                // Resync only when the tag clock is more than one minute off
                                // either way. A tag 90 s behind gives diff = 90000 > 60000 and is
                                // reset; one 45 s ahead gives 45000 and is accepted as is.
                                if (diff > DateUtils.MINUTE_IN_MILLIS) {
                                    // disabilitazione log
                                    ultimaOperazione(currentTag + ": RTC DE-SINCRONIZZATO");
                                    Utils.logDebug(currentTag + " | RTC DE-SINCRONIZZATO (" + String.valueOf(diff) + "ms) | " + results, "geologger");
                                    last_op_status = rfidReader.disableLogsOnTag(new IDisableLogsCallback() {
                                        @Override
                                        public void OnLogsDisabled(CallbackResults results) {
                                            // The clock is only set between disabling and
                                            // re-enabling logs. Any failed step drops the tag for
                                            // this cycle without marking it synchronized, so the
                                            // RTC check runs again next cycle.
                                            if (results.equals(CallbackResults.SUCCESS)) {

                                                // imposta RTC
                                                last_op_status = rfidReader.synchRTC(new ISynchRTCCallback() {
                                                    @Override
                                                    public void OnSynchRTC(CallbackResults results) {
                                                        operation_pending = false;
                                                        if (results.equals(CallbackResults.SUCCESS)) {
                                                            Utils.logDebug(currentTag + " | RTC IMPOSTATO " + results, "geologger");
                                                            ultimaOperazione(currentTag + ": RTC IMPOSTATO ");
                                                            // Marked synchronized as soon as the clock is set,
                                                            // before logs are re-enabled. If re-enabling then
                                                            // fails, later cycles skip the RTC check and go
                                                            // straight to readParamsFromCurrentTag, which
                                                            // switches logging back on when GS0 reports it
                                                            // disabled.
                                                            synchronized_TAG.add(currentTag);

                                                            // riabilita log
                                                            last_op_status = rfidReader.enableLogsOnTag(new IEnableLogsCallback() {
                                                                @Override
                                                                public void OnLogsEnabled(CallbackResults results) {
                                                                    if (results.equals(CallbackResults.SUCCESS)) {
                                                                        Utils.logDebug(currentTag + " | LOG RIABILITATI " + results, "geologger");
                                                                        ultimaOperazione(currentTag + ": LOG RIABILITATI " + results.name());
                                                                        readParamsFromCurrentTag();
                                                                    } else {
                                                                        readNextTag();
                                                                    }
                                                                }
                                                            });
                                                            Utils.logDebug(currentTag + " | RIABILITAZIONE LOG " + last_op_status.name(), "geologger");
                                                            ultimaOperazione(currentTag + ": RIABILITAZIONE LOG ");
                                                            operation_pending = true;
                                                        } else {
                                                            readNextTag();
                                                        }
                                                    }
                                                });
                                                Utils.logDebug(currentTag + " | IMPOSTAZIONE RTC " + last_op_status.name(), "geologger");
                                                ultimaOperazione(currentTag + ": IMPOSTAZIONE RTC ");
                                                operation_pending = true;
                                            } else {
                                                readNextTag();
                                            }
                                        }
                                    });
                                    Utils.logDebug(currentTag + " | DISABILITAZIONE LOG " + last_op_status.name(), "geologger");
                                    ultimaOperazione(currentTag + ": DISABILITAZIONE LOG ");
                                    operation_pending = true;
                                } else {
                                    Utils.logDebug(currentTag + " | RTC GIA' SINCRONIZZATO " + results, "geologger");
                                    ultimaOperazione(currentTag + ": RTC GIA' SINCRONIZZATO");
                                    synchronized_TAG.add(currentTag);
                                    readParamsFromCurrentTag();
                                }
                            }
                        } catch (Exception ex) {
                            Utils.gestioneEccezioni (context, ex);
                        }
                    }
                });
                Utils.logDebug(currentTag + " | GET RTC " + last_op_status.name(), "geologger");
                ultimaOperazione(currentTag + ": VERIFICA RTC ");
                operation_pending = true;
            } catch (Exception ex) {
                Utils.gestioneEccezioni (context, ex);
            }
        }

        /**
         * For tags already reset and synchronized. On success this updates the tag entry and
         * stores the current temperature. It then either enables logging or downloads the stored
         * logs.
         */
        private void readParamsFromCurrentTag() {
            try {
                last_op_status=rfidReader.getGS0(new IGetGS0Callback() {

                    @Override
                    public void OnGetGS0(CallbackResults results, GS0Item gs0Item) {
                        RFID_params rfid;
                        try {
                            operation_pending = false;
                            Utils.logDebug(currentTag + " | PARAMETRI LETTI " + results, "geologger");
                            ultimaOperazione(currentTag + ": PARAMETRI LETTI ");
                            if (results.equals(CallbackResults.SUCCESS)) {

                                rfid = rfid_params.get(currentTag);
                                rfid.dataora=System.currentTimeMillis();
                                rfid.item = gs0Item;

                                // Substring test: any tag whose id appears within the selected
                                // string refreshes the vehicle temperature.
                                if (g_veicolo_sonda_selezionata.contains(currentTag)){
                                    updateTemperatureVeicolo();
                                }

                                SimpleDateFormat sdf_dataora = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                                // The stored temperature is the sensor value plus the per-tag
                                // offset, e.g. 4.2 + (-0.5) = 3.7.
                                double temperatura =  rfid_params.get(currentTag).offset + gs0Item.getTemperature();
                                // The current reading is stored with the device's current time,
                                // while downloaded entries keep their tag timestamps. Both use
                                // sender "CO" + tag id.
                                databaseHelper.inserisciGeoLoggerLog("CO" + currentTag, 0, sdf_dataora.format(System.currentTimeMillis()), temperatura);
                                rfid_params.put(currentTag, rfid);
                                Utils.sendBroadcast(context, "it.torrilia.evotracker_gps.GeoLogger.REFRESH_SENSORI", null);

                                // When logging is off it is only switched on. Stored logs are
                                // neither counted nor downloaded until a later cycle finds logging
                                // enabled.
                                if (!gs0Item.isLog_enabled()) {
                                    last_op_status = rfidReader.enableLogsOnTag(new IEnableLogsCallback() {
                                        @Override
                                        public void OnLogsEnabled(CallbackResults results) {
                                            operation_pending = false;
                                            Utils.logDebug(currentTag + " | LOG ABILITATI  " + results, "geologger");
                                            ultimaOperazione(currentTag + ": LOG ABILITATI ");
                                            readNextTag();
                                        }
                                    });
                                    Utils.logDebug(currentTag + " | ABILITAZIONE LOG " + last_op_status.name(), "geologger");
                                    ultimaOperazione(currentTag + ": ABILITAZIONE LOG ");
                                    operation_pending = true;
                                } else {
                                    // Download and delete only when the tag reports at least one
                                    // entry; zero goes straight to the next tag.
                                    if (gs0Item.getN_log() > 0) {
                                        ultimaOperazione(currentTag + ": " + String.valueOf(gs0Item.getN_log()) + " LOG IN MEMORIA");
                                        readLogFromCurrentTag();
                                    } else {
                                        readNextTag();
                                    }
                                }
                            } else {
                                readNextTag();
                            }
                        } catch(Exception ex){
                            Utils.gestioneEccezioni (context, ex);
                        }
                    }
                });
                Utils.logDebug(currentTag + " | LETTURA PARAMETRI " + last_op_status.name(), "geologger");
                ultimaOperazione(currentTag + ": LETTURA PARAMETRI ");
                operation_pending = true;
            } catch (Exception ex) {
                Utils.gestioneEccezioni (context, ex);
            }
        }

        private void readLogFromCurrentTag() {
            try {
                last_op_status=rfidReader.downloadAllTheLogs(new IDownloadLogsCallback() {
                    @Override
                    public void OnDownloadLogs(CallbackResults results, List<LogItem> list) {
                        try {
                            operation_pending = false;
                            if (results.equals(CallbackResults.SUCCESS) && list != null) {
                                gestioneLog (currentTag, list);
                                Utils.logDebug(currentTag + " | " + String.valueOf(list.size()) + " LOG LETTI " + results, "geologger");
                                ultimaOperazione(currentTag + ": " + String.valueOf(list.size()) + " LOG LETTI");
                                // Logs are deleted only after every entry has gone through
                                // gestioneLog, so a failed download leaves them on the tag for the
                                // next cycle. The next tag follows whatever the delete result, and
                                // entries left by a failed delete are downloaded and stored again
                                // next cycle.
                                last_op_status = rfidReader.deleteAllLogs(new IDeleteAllLogsCallback() {
                                    @Override
                                    public void OnDeleteAllLogs(CallbackResults results) {
                                        operation_pending = false;
                                        Utils.logDebug(currentTag + " | LOG ELIMINATI " + results, "geologger");
                                        ultimaOperazione(currentTag + ": LOG ELIMINATI ");
                                        if (results.equals(CallbackResults.SUCCESS)) {

                                        }
                                        readNextTag();
                                    }
                                });
                                Utils.logDebug(currentTag + " | ELIMINAZIONE LOG " + last_op_status.name(), "geologger");
                                ultimaOperazione(currentTag + ": ELIMINAZIONE LOG ");
                                operation_pending = true;
                            } else {
                                readNextTag();
                            }
                        } catch (Exception ex) {
                            Utils.gestioneEccezioni (context, ex);
                        }
                    }
                });
                Utils.logDebug(currentTag + " | LETTURA LOG " + last_op_status.name(), "geologger");
                ultimaOperazione(currentTag + ": LETTURA LOG ");
                operation_pending = true;
            } catch (Exception ex) {
                Utils.gestioneEccezioni (context, ex);
            }
        }

        /**
         * Writes each downloaded entry as a row for sender "CO" + tag id, with the offset applied.
         * The parameter hides the field of the same name.
         */
        private void gestioneLog(String currentTag, List<LogItem> logList) {
            try {
                double temperatura = 0;
                Iterator<LogItem> itLog;

                String mittente = "";
                SimpleDateFormat sdf_dataora = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

                if (logList==null) {
                    return;
                }

                // The offset is read once for the whole batch.
                double offset = rfid_params.get(currentTag).offset;
                mittente = "CO" + currentTag;
                itLog = logList.iterator();
                while (itLog.hasNext()) {
                    LogItem li = itLog.next();
                    /** add log to DB */
                    temperatura = offset+li.getTemperature();
                    // Each entry keeps its own tag timestamp. An exception stops the loop, and
                    // rows already inserted stay. Because this method catches its own exceptions,
                    // the caller still goes on to delete all logs on the tag.
                    databaseHelper.inserisciGeoLoggerLog(mittente, 0, sdf_dataora.format(li.getTimestamp().getTimeInMillis()), temperatura);
                    Utils.logDebug(mittente + " | TS: " + sdf_dataora.format(li.getTimestamp().getTimeInMillis()) + " | T: " + String.valueOf(temperatura) + "\u00b0C", "geologger");
                }
            } catch (Exception ex) {
                Utils.gestioneEccezioni (context, ex);
            }
        }

        private void pollingEnd() {
            try {
                g_active_cycle = false;
                timestamp_stop = System.currentTimeMillis();
                // Duration uses integer division, e.g. 12750 ms is shown as 12s.
                Utils.logDebug("POLLING TERMINATO ALLE " + g_SimpleDateFormat.format(timestamp_stop) + "| " +  String.valueOf((timestamp_stop - timestamp_start)/1000) + "s", "geologger");
                ultimaOperazione("LETTURA SONDE TERMINATA ALLE " + g_SimpleDateFormat.format(timestamp_stop) + " (" + String.valueOf((timestamp_stop - timestamp_start)/1000) + "s)");
                Utils.sendBroadcast(context, "it.torrilia.evotracker_gps.GeoLogger.REFRESH_SENSORI", null);
                // A cycle requested while this one ran starts now. g_active_cycle is already
                // false, so the new cycle is not treated as overlapping this one.
                if (g_pended_cycle) {
                    polling();
                }
            } catch (Exception ex) {
                Utils.gestioneEccezioni (context, ex);
            }
        }
    }



}
