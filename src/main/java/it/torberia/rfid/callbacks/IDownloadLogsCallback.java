/*
 * Listener receiving the outcome of a log download together with the downloaded LogItem list.
 */
package it.torberia.rfid.callbacks;

import it.torberia.rfidutils.tag245.items.LogItem;

import java.util.List;

public interface IDownloadLogsCallback {
    public void OnDownloadLogs(CallbackResults results, List<LogItem> logs);
}
