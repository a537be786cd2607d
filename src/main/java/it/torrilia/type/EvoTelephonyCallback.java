/*
 * Android signal-strength listener that caches the most recent cell reading for each technology
 * and then notifies a caller-supplied Runnable. Each onSignalStrengthsChanged call walks the
 * reported list and stores every entry in the field matching its concrete class. Only after that
 * does it run the Runnable, so code inside the Runnable already sees the updated values.
 * getGsmAsuLevel reads the cached GSM entry afterwards.
 */
package it.torrilia.type;

import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyCallback;

import java.util.List;

public class EvoTelephonyCallback extends TelephonyCallback implements TelephonyCallback.SignalStrengthsListener {

    /**
     * This may be null, in which case the null check below skips the notification.
     */
    private final Runnable onSignalStrengthChangedCallback;

    private CellSignalStrengthCdma cdmaCell;

    private CellSignalStrengthGsm gsmCell;

    private CellSignalStrengthLte lteCell;

    private CellSignalStrengthNr nrCell;

    private CellSignalStrengthTdscdma tdscdmaCell;

    private CellSignalStrengthWcdma wcdmaCell;

    public EvoTelephonyCallback(Runnable onSignalStrengthChangedCallback) {
        this.onSignalStrengthChangedCallback = onSignalStrengthChangedCallback;
    }

    /**
     * Fields are only overwritten, never cleared: if a later update omits a technology, its field
     * keeps the reading from an earlier call. When one list holds several entries of the same
     * class, the last one wins.
     */
    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        List<CellSignalStrength> cellSignalStrengths = signalStrength.getCellSignalStrengths();

        for (CellSignalStrength cellSignalStrength : cellSignalStrengths) {
            if (cellSignalStrength instanceof CellSignalStrengthGsm) {
                gsmCell = (CellSignalStrengthGsm) cellSignalStrength;
            } else if (cellSignalStrength instanceof CellSignalStrengthLte) {
                lteCell = (CellSignalStrengthLte) cellSignalStrength;
            } else if (cellSignalStrength instanceof CellSignalStrengthCdma) {
                cdmaCell = (CellSignalStrengthCdma) cellSignalStrength;
            } else if (cellSignalStrength instanceof CellSignalStrengthTdscdma) {
                tdscdmaCell = (CellSignalStrengthTdscdma) cellSignalStrength;
            } else if (cellSignalStrength instanceof CellSignalStrengthWcdma) {
                wcdmaCell = (CellSignalStrengthWcdma) cellSignalStrength;
            }else if (cellSignalStrength instanceof CellSignalStrengthNr) {
                nrCell = (CellSignalStrengthNr) cellSignalStrength;
            }
        }

        if (onSignalStrengthChangedCallback != null) {
            onSignalStrengthChangedCallback.run();
        }
    }

    public int getGsmAsuLevel() {

        // Integer.MAX_VALUE is returned while no GSM entry has been seen yet, which lets callers
        // tell that case apart from a real ASU level.
        if (gsmCell == null) return Integer.MAX_VALUE;

        return gsmCell.getAsuLevel();
    }
}
