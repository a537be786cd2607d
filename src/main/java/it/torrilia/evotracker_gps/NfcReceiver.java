/*
 * Turns NDEF-discovered broadcasts into a result broadcast that carries one string under the key
 * "result". In mode 1 the tag goes to an inner task, which reads the text records from the tag's
 * cached NDEF message. In mode 2 the tag ID bytes in the intent are turned into hex straight away.
 * Both paths end in processNFCResult, which sends the result with the Context saved by the latest
 * onReceive.
 */
package it.torrilia.evotracker_gps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Handles NDEF intents delivered as broadcasts: either reads the tag's text record or its serial
 * number, and rebroadcasts the result as "it.torrilia.NFC_READED".
 */
public class NfcReceiver extends BroadcastReceiver {
	private Context context;
	/**
	 * Chooses what is read: 1 reads the text record and 2 reads the tag ID. Any other value makes
	 * onNewIntent do nothing. The value persists between broadcasts to this instance until an
	 * intent carries a "mode" extra.
	 */
	private int mode;

	public NfcReceiver() {
		mode = 1;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {

			// Saved so that processNFCResult and the inner task can broadcast results and report
			// exceptions after onReceive has handed off the work.
			this.context = context;

			// Only NDEF-discovered actions go further. A null action throws here, and the
			// exception goes to Utils.gestioneEccezioni.
			if (intent.getAction().equalsIgnoreCase(
					NfcAdapter.ACTION_NDEF_DISCOVERED)) {
				onNewIntent(intent);
			}
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

	private void onNewIntent(Intent intent) {
		try {
			// Verifica tipo di modalità di lettura se specificata
			if (intent.hasExtra("mode")) {
				this.mode = intent.getIntExtra("mode", 1);
			}

			String action = intent.getAction();

			if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
				String type = intent.getType();
				// A missing MIME type is accepted, as is text/plain. Any other type is only
				// logged.
				if (type == null || type.equals("text/plain")) {
					Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
					switch (mode) {
					case 1: // Read data message (Label)
						new NdefAsyncTaskExecutor().execute(new Object[] { tag });
						break;
					case 2: // Read Serial number
						byte[] id = intent
								.getByteArrayExtra(NfcAdapter.EXTRA_ID);
						// The ID is broadcast at once, with no tag I/O.
						processNFCResult(Utils.byteArrayToHexString(id));
						break;
					}
				} else {
					Log.d("", "Wrong mime type: " + type);
				}
			} else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
				// Legge il tag solo se supporta la tecnologia Ndef
				Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				String[] techList = tag.getTechList();
				String searchedTech = Ndef.class.getName();

				// The task starts at most once, on the first tech entry that matches the Ndef
				// class name.
				for (String tech : techList) {
					if (searchedTech.equals(tech)) {
						new NdefAsyncTaskExecutor().execute(new Object[] { tag });
						break;
					}
				}
			}
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

	private void processNFCResult(String data) {
		try {
			Bundle bundle = new Bundle();
			bundle.putString("result", data);
			Utils.sendBroadcast(context, "it.torrilia.NFC_READED", bundle);
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

	private class NdefAsyncTaskExecutor extends AsyncTaskExecutor {
		/**
		 * Written by doInBackground and read by onPostExecute. While it is null, nothing is
		 * broadcast.
		 */
		private String result;

		@Override
		public void onPreExecute() {

		}

		@Override
		public void doInBackground(Object[] params) {
			try {
				Object param = params[0];

				if (!(param instanceof Tag)) {
					Log.w("EVOTracker",
							"Parametro AsyncTaskExecutor NFC_read non di tipo Tag");
					result = null;
					return;
				}

				Ndef ndef = Ndef.get((Tag) param);

				if (ndef == null) {
					result = null;
					return;
				}

				NdefMessage message = ndef.getCachedNdefMessage();

				NdefRecord[] records = message.getRecords();

				// Each text record overwrites result, so when there are several, the last one
				// wins. When there are none, result stays null.
				for (NdefRecord ndefRecord : records) {
					if (ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN
							&& Arrays.equals(ndefRecord.getType(),
									NdefRecord.RTD_TEXT)) {
						try {
							result = readText(ndefRecord);
						} catch (UnsupportedEncodingException e) {
							Utils.gestioneEccezioni(context, e);
						}
					}
				}

			} catch (Exception e) {
				Utils.gestioneEccezioni(context, e);
			}
		}

		// NDEF TEXT
		private String readText(NdefRecord record)
				throws UnsupportedEncodingException {
			String text;

			try {

				byte[] payload = record.getPayload();
				// Bit 7 of the status byte picks the encoding, and its low six bits (octal 0077)
				// give the language code length. For example, payload 02 'e' 'n' 'H' 'i' gives
				// UTF-8 with length 2, so the 2 bytes from offset 3 decode to "Hi".
				String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8"
						: "UTF-16";
				int languageCodeLength = payload[0] & 0077;

				text = new String(payload, languageCodeLength + 1,
						payload.length - languageCodeLength - 1, textEncoding);
			} catch (Exception e) {
				Utils.gestioneEccezioni(context, e);
				// A decoding failure yields an empty string. It is still non-null, so it is
				// broadcast.
				text = "";
			}

			return text;
		}

		@Override
		public void onPostExecute() {
			if (result != null) {
				processNFCResult(result);
			}
		}
	}
}
