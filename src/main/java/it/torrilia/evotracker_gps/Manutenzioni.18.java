package it.torrilia.evotracker_gps;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.Gravity;
import android.widget.EditText;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Manutenzioni {
	public static class DescrizioneManutenzione {
		String p_descrizione;
		Context context;
		Handler handler;
		int p_id_chiamata;
		int p_id_manutenzione;
		int p_id_macchina;
		boolean p_offline;
		int p_id_macchina_tipo;

		public DescrizioneManutenzione(Context context, Handler handler, int p_id_chiamata, int p_id_manutenzione, int p_id_macchina, int p_id_macchina_tipo, boolean p_offline) {
			this.context = context;
			this.handler = handler;
			this.p_id_chiamata = p_id_chiamata;
			this.p_id_manutenzione = p_id_manutenzione;
			this.p_id_macchina = p_id_macchina;
			this.p_offline = p_offline;
			this.p_id_macchina_tipo = p_id_macchina_tipo;

			// Constructing this object is the action: it opens the note dialog at once.
			showDialogInput();
		}

		protected void showDialogInput() {
			// Built inside a handler post so the dialog is created on the handler's thread,
			// whichever thread calls this.
			handler.post(() -> {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(context.getString(R.string.common_note));

				final EditText text = new EditText(context);
				text.setHint(context.getString(R.string.man_insert_note));
				text.setLines(4);
				text.setGravity(Gravity.TOP);
				builder.setView(text);

				builder.setNegativeButton(context.getString(R.string.common_cancel), (di, i) -> di.dismiss());
				builder.setPositiveButton(context.getString(R.string.common_ok), (di, i) -> {
					p_descrizione = text.getText().toString();
					sendThread();
				});
				// Only Cancel or OK closes the dialog; Cancel sends nothing.
				builder.setCancelable(false);
				builder.create().show();
			});
		}

		protected void sendThread() {
			try {
				new Thread() {
					String ret = "";

					ProgressDialog progress;

					public void run() {
						try {
							// The show and the cancel in finally go through the same handler, so
							// the dialog is always shown before it is cancelled.
							handler.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.common_ongoing_send)));

							EvoWebService osd = new EvoWebService(context);
							// The time is sent as "0s" and the timestamp is now, formatted in the
							// device's default locale.
							ret = osd.MANUTENZIONI_SET_TEMPI(String.valueOf(p_id_manutenzione), "0s", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis()), p_descrizione, p_offline);

							// Offline, the returned value is stored locally and never checked for
							// "OK".
							if (p_offline) {
								DatabaseHelper.getInstance(context).inserisciWebServiceManutenzioniOffline(ret, p_id_chiamata, p_id_manutenzione);
								DatabaseHelper.getInstance(context).aggiornaCampoArticoliManutenzioniOffline(p_id_chiamata, p_id_manutenzione, "Lavorazione", p_descrizione);
								DatabaseHelper.getInstance(context).aggiornaCampoArticoliManutenzioniOffline(p_id_chiamata, p_id_manutenzione, "Stato", "3");

								Utils.toastShort(context, handler, context.getString(R.string.common_saved_offline));

								handler.post(() -> {
									Intent myIntent = new Intent();
									myIntent.setAction("it.torrilia.AGGIORNA_MANUTENZIONI");
									myIntent.putExtra("mantieni_check", false);
									context.sendBroadcast(myIntent);
								});
							} else {
								// Only an exact "OK" counts as success; any other text is shown to
								// the user as the error.
								if (ret.equals("OK")) {
									Utils.genericAlert(context, handler, context.getString(R.string.common_processing), context.getString(R.string.man_description_inserted));

									handler.post(() -> {
										Intent myIntent = new Intent();
										myIntent.setAction("it.torrilia.AGGIORNA_MANUTENZIONI");
										myIntent.putExtra("mantieni_check", false);
										context.sendBroadcast(myIntent);
									});
								} else {
									Utils.toastShort(context, handler, ret);
									handler.post(() -> {
										AlertDialog.Builder builder = new AlertDialog.Builder(context);
										builder.setTitle(context.getString(R.string.common_warning));
										builder.setMessage(ret);
										builder.setCancelable(true);
										// Retry sends the same note again on a new thread without
										// reopening the input dialog.
										builder.setPositiveButton(context.getString(R.string.common_retry), (di, i) -> {
											sendThread();
											di.dismiss();
										});

										// Cancelling after a failure still broadcasts the refresh,
										// as success does.
										builder.setNegativeButton(context.getString(R.string.common_cancel), (di, i) -> {
											handler.post(() -> {
												Intent myIntent = new Intent();
												myIntent.setAction("it.torrilia.AGGIORNA_MANUTENZIONI");
												myIntent.putExtra("mantieni_check", false);
												context.sendBroadcast(myIntent);
											});
											di.dismiss();
										});
										builder.create().show();
									});
								}
							}
						} catch (Exception e) {
							Utils.gestioneEccezioni(context, e);
						} finally {
							handler.post(() -> progress.cancel());
						}
					}
				}.start();
			} catch (Exception e) {
				Utils.gestioneEccezioni(context, e);
			}
		}
	}
}
