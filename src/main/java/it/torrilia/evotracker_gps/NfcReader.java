/*
 * Wraps the device's NFC adapter for an activity, so that discovered tags are sent as a broadcast
 * to the NfcReceiver class. The constructor prepares a PendingIntent carrying the chosen mode, a
 * catch-all filter and a list of tag technologies. startNfc and stopNfc then turn foreground
 * dispatch on and off, and need the context to be an Activity. enabled records whether an adapter
 * exists, and active whether dispatch is on.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;
import android.os.Build;

public class NfcReader
{
    public static final String broadcast_NFC_READED = "it.torrilia.NFC_READED";
    private IntentFilter[] intentFiltersArray;
    private String[][] techListsArray;
    private PendingIntent pendingIntent;
    private NfcAdapter nfcAdapter = null;
    private Context context;
    /**
     * Used when the one-argument constructor is called; it is passed to the receiver as the "mode"
     * extra.
     */
    private int mode = 1;
    /**
     * Set only by initNfc: true once the dispatch setup is built, false when the device has no NFC
     * adapter.
     */
    public boolean enabled = false;
    public boolean active = false;

    public NfcReader(Context ctx) {
        try {
			context = ctx;
			initNfc();
        }
        catch (Exception ex) {
            Utils.gestioneEccezioni(ctx, ex);
        }
    }

    public NfcReader(Context ctx, int nfcMode) {
        try {
            context = ctx;
            mode = nfcMode;
            initNfc();
        }
        catch (Exception ex) {
            Utils.gestioneEccezioni(ctx, ex);
        }
    }

    private void initNfc() {
        try {
            nfcAdapter = NfcAdapter.getDefaultAdapter(context);
            if (nfcAdapter != null) {
                // An explicit intent, so dispatched tags go to NfcReceiver with the mode extra
                // attached.
                Intent myIntent = new Intent(context, NfcReceiver.class);
                myIntent.putExtra("mode", mode);
                myIntent.setAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
                // From Android 12, a PendingIntent must declare its mutability; FLAG_MUTABLE lets
                // the system add the tag extras. UPDATE_CURRENT with request code 0 replaces the
                // extras of an earlier intent, so the latest mode wins.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                else
                    pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                IntentFilter ndefDetected = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
                ndefDetected.addAction(NfcAdapter.ACTION_TECH_DISCOVERED);
                ndefDetected.addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
                try {
                    ndefDetected.addDataType("*/*");
                } catch (IntentFilter.MalformedMimeTypeException e) {
                    throw new RuntimeException("fail", e);
                }
                intentFiltersArray = new IntentFilter[]{ndefDetected};
                // Each technology sits in its own one-entry array, so a tag matches if it supports
                // any one of them.
                techListsArray = new String[][]{new String[]{NfcA.class.getName()}, new String[]{NfcB.class.getName()}, new String[]{NfcF.class.getName()}, new String[]{NfcV.class.getName()}, new String[]{IsoDep.class.getName()}, new String[]{Ndef.class.getName()}, new String[]{NdefFormatable.class.getName()}, new String[]{TagTechnology.class.getName()}};
                enabled = true;
            } else {
                enabled = false;
            }
        }
        catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    public void startNfc() {
        try {
            if (nfcAdapter != null) {
                // The cast requires the context to be an Activity; dispatch applies while that
                // activity is in the foreground.
                nfcAdapter.enableForegroundDispatch((Activity) context, pendingIntent, intentFiltersArray, techListsArray);
                active = true;
            } else
                active = false;
        }
        catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
	}

    public void stopNfc() {
        try {
            if (nfcAdapter != null)
                nfcAdapter.disableForegroundDispatch((Activity) context);
            // Set even when there is no adapter, so isActive reports false after any stop.
            active = false;
        }
        catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
	}

	public boolean isEnabled() {
        return enabled;
    }

    public boolean isActive() {
        return active;
    }
}
