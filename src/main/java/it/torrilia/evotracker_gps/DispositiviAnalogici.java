/*
 * Loads and shows the logged readings of one analog probe of an installed device for a chosen day
 * and time window, as a table or as a time chart. onCreate reads the display mode, probe number
 * and device from the launching intent, copies that probe's alarm thresholds, and loads today's
 * full day. bindAD runs the HTTP request on a worker thread, where DISPOSITIVI_GET_AD_LOG parses
 * the XML reply into g_array, then posts HANDLER_AGGIORNA_LISTA so selectLayout redraws on the
 * main thread. The options menu switches between table and chart, or opens showDataDialog, whose
 * chosen date and times are kept in fields and fed back into bindAD.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import it.torrilia.type.ADLog;
import it.torrilia.type.DispositivoInstallato;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class DispositiviAnalogici extends Activity {

	public Context context;

	DatabaseHelper databaseHelper;

	DispositivoInstallato g_dispositivo;

	// WebServices
	private EvoWebService ws;

	// Evo utils
	private EvoUtils evo = new EvoUtils();

	/**
	 * Message codes for mHandler; they must stay different from 1 and 2, which mHandler uses for
	 * short and long toasts.
	 */
	final int HANDLER_TERMINA_ACTIVITY = 99;
	final int HANDLER_AGGIORNA_LISTA = 98;

	//2=Grafico
	//altri valori=Tabella
	int g_mode = 0;

	/**
	 * Probe number from the intent: 1 selects the device's "_1" fields, and any other value,
	 * including the default 0, selects the "_2" fields.
	 */
	int g_sonda = 0;

	private static final int MENU_LAYOUT = 0;
	private static final int MENU_RICERCA = 1;

	/**
	 * Formats only the date part of the default query range built in onCreate.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	SimpleDateFormat sdf_1 = new SimpleDateFormat("dd/MM/yy HH:mm");

	/**
	 * Readings for the current filter in "dd/MM/yyyy HH:mm:ss" form; bindAD's worker thread
	 * replaces the whole list, and selectLayout and the table adapter read it.
	 */
	ArrayList<ADLog> g_array = new ArrayList<ADLog>();

	/**
	 * Thresholds of the selected probe, copied once in onCreate; the chart draws enabled ones as
	 * red lines and the table turns values past them red.
	 */
	double Allarme_Valore_Max = 0.00;
	double Allarme_Valore_Min = 0.00;
	boolean Allarme_Abilita_Max = false;
	boolean Allarme_Abilita_Min = false;

	/**
	 * Last filter the user confirmed, used to prefill showDataDialog; the default times cover the
	 * whole day, 00:00 to 23:59.
	 */
	Calendar last_filter_date = Calendar.getInstance();
	int inizio_last_hour = 0;
	int inizio_last_minute = 0;
	int fine_last_hour = 23;
	int fine_last_minute = 59;


	/**
	 * Scale bounds read from the GRAFICO element of the server reply.
	 */
	int Min_Scala = 0;
	int Max_Scala = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {

			context = this;
			ws = new EvoWebService(this);
			databaseHelper = DatabaseHelper.getInstance(this);

			setContentView(R.layout.dispositivi_analogici);

			getActionBar().hide();

			// Mode 2 shows the chart; 0, 1 and any other value show the table.
			g_mode = getIntent().getIntExtra("mode", 0);

			g_sonda = getIntent().getIntExtra("sonda", 0);

			g_dispositivo = (DispositivoInstallato)
					getIntent().getSerializableExtra("dispositivo");

			// g_dispositivo must be present; without it the NullPointerException is caught below,
			// shown as a toast, and nothing is loaded.
			if (g_sonda==1)
			{
				Allarme_Valore_Max = g_dispositivo.Allarme_Valore_Max_1;
				Allarme_Valore_Min = g_dispositivo.Allarme_Valore_Min_1;
				Allarme_Abilita_Max = g_dispositivo.Allarme_Abilita_Max_1;
				Allarme_Abilita_Min = g_dispositivo.Allarme_Abilita_Min_1;
			}
			else
			{
				Allarme_Valore_Max = g_dispositivo.Allarme_Valore_Max_2;
				Allarme_Valore_Min = g_dispositivo.Allarme_Valore_Min_2;
				Allarme_Abilita_Max = g_dispositivo.Allarme_Abilita_Max_2;
				Allarme_Abilita_Min = g_dispositivo.Allarme_Abilita_Min_2;
			}

			// The first load asks for today from "dd/MM/yyyy 00:00:00" to "dd/MM/yyyy 23:59:59".
			last_filter_date.setTimeInMillis(System.currentTimeMillis());

			bindAD(sdf.format(last_filter_date.getTime()) + " 00:00:00",
				   sdf.format(last_filter_date.getTime()) + " 23:59:59");
		} catch (Exception ex) {
			Toast_Short(ex.toString());
		}
	}

	/**
	 * Rebuilds the table or chart from the readings already in g_array, without a new request.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		selectLayout();
	}

	@Override
	protected void onResume() {
		super.onResume();
		 
	}

	@Override
	protected void onPause() {
		super.onPause();
		 
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_LAYOUT, 0, "Cambia visualizzazione")
				.setIcon(android.R.drawable.ic_menu_view);

		menu.add(0, MENU_RICERCA, 1, "Ricerca")
				.setIcon(android.R.drawable.ic_menu_search);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case MENU_LAYOUT:
				// From 1 the mode goes to 2, and from any other value to 1. Starting from the
				// default 0, the first press keeps the table and the second shows the chart.
				if (g_mode==1)
				{
					g_mode = 2;
				}
				else
				{
					g_mode = 1;
				}

				selectLayout();
				return true;

			case MENU_RICERCA:

				showDataDialog();

				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}


	GraphicalView graphView;

	/**
	 * Shows g_array as a chart when g_mode is 2, else as a table. It runs on the main thread,
	 * either through mHandler after a load or straight from a menu or configuration change.
	 */
	private void selectLayout()
	{
		try {

			LinearLayout l_graph_1 = (LinearLayout) findViewById(R.id.graph1);
			ListView lst_1 = (ListView) findViewById(R.id.listview);

			// With no readings it clears the chart and asks for a new search or for closing the
			// activity. It returns before touching the list, which keeps whatever adapter it had.
			if (g_array.size()<=0)
			{
				l_graph_1.removeAllViews();

				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle("Attenzione");
				alert.setIcon(android.R.drawable.ic_dialog_alert);

				alert.setMessage("Non sono presenti valore per i filtri selezionati");

				alert.setPositiveButton("Nuova ricerca",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int areaCode) {
								showDataDialog();
								dlg.dismiss();
							}
						});
				alert.setNegativeButton("Annulla",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int sumthin) {
								// Closing goes through mHandler, which calls finish on the main
								// thread.
								mHandler.obtainMessage(HANDLER_TERMINA_ACTIVITY, 0, 0).sendToTarget();
								dlg.dismiss();
							}
						});
				alert.create();
				alert.show();

				return;
			}

			if (g_mode==2) {
				lst_1.setVisibility(View.GONE);
				l_graph_1.setVisibility(View.VISIBLE);

				String l_title = "";

				// The custom probe description is used unless it is empty, in which case the
				// default description is used.
				if (g_sonda==1)
				{
					if (g_dispositivo.Descrizione_Sonda_1.equals("")) {
						l_title = g_dispositivo.Descrizione_Sonda_1_Def;
					}
					else
					{
						l_title = g_dispositivo.Descrizione_Sonda_1;
					}
				}
				else
				{
					if (g_dispositivo.Descrizione_Sonda_2.equals("")) {
						l_title = g_dispositivo.Descrizione_Sonda_2_Def;
					}
					else
					{
						l_title = g_dispositivo.Descrizione_Sonda_2;
					}
				}
				
				String l_title_ua = "";
				if (g_sonda==1)
				{
					l_title_ua = g_dispositivo.Simbolo_1;
				}
				else
				{
					l_title_ua = g_dispositivo.Simbolo_2;
				}
				
				String descri_sonda = l_title;
				String simbo_sonda = l_title_ua;


				// The title combines description and unit, for example "Temperatura (°C)" for
				// description "Temperatura" and unit "°C".
				l_title = l_title + " ("+l_title_ua+")";

				// set the various Datasets
				XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

				// create the dataset to plot
				TimeSeries series = null;

				// cycle through the elements involved
				series = new TimeSeries("Analogico");
				// Each DataOra must match "dd/MM/yyyy HH:mm:ss" as written by
				// DISPOSITIVI_GET_AD_LOG. A reading whose DataOra stayed empty makes parse throw,
				// and the catch at the end leaves the chart undrawn.
				for (int i = 0; i < g_array.size(); i++ ) {

					SimpleDateFormat date_format = new SimpleDateFormat(
							"dd/MM/yyyy HH:mm:ss");
					Date l_data = date_format.parse(g_array.get(i).DataOra);

					series.add(l_data, g_array.get(i).Valore);
					
				}
				dataset.addSeries(series);

				// create a new multiple series renderer
				XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();

				int color = getResources().getColor(R.color.verde_chiaro);
				XYSeriesRenderer r = new XYSeriesRenderer();

				r.setColor(color);
				r.setPointStrokeWidth(3);
				r.setFillPoints(true);
				r.setLineWidth(2);

				r.setDisplayChartValues(true);
				r.setChartValuesTextSize(14);
				r.setChartValuesSpacing(10);
				
				// Value labels show at most two decimals plus the unit: 3.14159 becomes "3.14 °C",
				// and 12.5 becomes "12.5 °C".
				DecimalFormat fmt = new DecimalFormat("#.##");
				fmt.setPositiveSuffix(" "+simbo_sonda);
				fmt.setNegativeSuffix(" "+simbo_sonda);
		        r.setChartValuesFormat(fmt);
		        
				r.setHighlighted(true);

				mRenderer.addSeriesRenderer(r);



				// The X bounds are the first and last reading times in milliseconds, and the Y
				// bounds are the lowest and highest readings.
				double l_min = series.getMinX();
				double l_max = series.getMaxX();

				double min_y = series.getMinY();
				double max_y = series.getMaxY();

				// The alarm line is a two-point series at the threshold, from the first to the
				// last reading time, so it spans the chart horizontally. Lowering min_y keeps the
				// line inside the visible range.
				if (Allarme_Abilita_Min )
				{
					TimeSeries series_alarm = null;

					series_alarm = new TimeSeries("Allarme Min");

					SimpleDateFormat date_format = new SimpleDateFormat(
							"dd/MM/yyyy HH:mm:ss");
					Date l_data = date_format.parse(g_array.get(0).DataOra);
					series_alarm.add(l_data, Allarme_Valore_Min);

					date_format = new SimpleDateFormat(
							"dd/MM/yyyy HH:mm:ss");
					l_data = date_format.parse(g_array.get(g_array.size()-1).DataOra);
					series_alarm.add(l_data, Allarme_Valore_Min);


					dataset.addSeries(series_alarm);

					XYSeriesRenderer r_alarm = new XYSeriesRenderer();
					r_alarm.setColor(Color.RED);
					r_alarm.setFillPoints(false);
					r_alarm.setLineWidth(2);
					r_alarm.setDisplayChartValues(false);

					mRenderer.addSeriesRenderer(r_alarm);

					if (min_y > Allarme_Valore_Min) {
						min_y = Allarme_Valore_Min;
					}
				}

				// Same as the minimum line. Raising max_y to the threshold keeps the line visible
				// when every reading is below it.
				if (Allarme_Abilita_Max )
				{
					TimeSeries series_alarm = null;

					series_alarm = new TimeSeries("Allarme Max");

					SimpleDateFormat date_format = new SimpleDateFormat(
							"dd/MM/yyyy HH:mm:ss");
					Date l_data = date_format.parse(g_array.get(0).DataOra);
					series_alarm.add(l_data, Allarme_Valore_Max);

					date_format = new SimpleDateFormat(
							"dd/MM/yyyy HH:mm:ss");
					l_data = date_format.parse(g_array.get(g_array.size()-1).DataOra);
					series_alarm.add(l_data, Allarme_Valore_Max);

					dataset.addSeries(series_alarm);

					XYSeriesRenderer r_alarm = new XYSeriesRenderer();
					r_alarm.setColor(Color.RED);
					r_alarm.setFillPoints(false);
					r_alarm.setLineWidth(2);
					r_alarm.setDisplayChartValues(false);

					mRenderer.addSeriesRenderer(r_alarm);

					if (max_y < Allarme_Valore_Max) {
						max_y = Allarme_Valore_Max;
					}
				}

				// The legend is hidden, so the series names never appear on screen.
				mRenderer.setChartTitle(l_title);

				mRenderer.setZoomButtonsVisible(false);
				mRenderer.setExternalZoomEnabled(true);	
				mRenderer.setShowLegend(false);
				mRenderer.setPointSize(3f);

				mRenderer.setBackgroundColor(Color.parseColor("#111111"));
				mRenderer.setApplyBackgroundColor(true);

				mRenderer.setClickEnabled(true);
				mRenderer.setSelectableBuffer(10);

				mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
				mRenderer.setYLabelsPadding(4f);

				mRenderer.setGridColor(Color.parseColor("#333333"));
				mRenderer.setShowGridX(true);
				mRenderer.setShowGridY(true);

				///CALCOLO Y MIN E MAX (margine del 10%)
				double y_ext = ((max_y - min_y) / 100) * 10;
				// This adds a 10% margin of the range on each side: readings from 10 to 30 give
				// y_ext 2 and an axis from 8 to 32. When all values equal 5, y_ext is 0, so the
				// check below widens the axis to 5..6.
				min_y = min_y - y_ext;
				max_y = max_y + y_ext;
				if (max_y <= min_y) max_y = min_y + 1d;

				// The same bounds serve as initial range, pan limits and zoom limits, so the user
				// cannot scroll or zoom out past the data.
				mRenderer.setXAxisMax(l_max);
				mRenderer.setXAxisMin(l_min);
				mRenderer.setYAxisMax(max_y);
				mRenderer.setYAxisMin(min_y);

				mRenderer.setInitialRange(new double[] { l_min, l_max, min_y, max_y });
				mRenderer.setPanLimits(new double[] { l_min, l_max, min_y, max_y });
				mRenderer.setZoomLimits(new double[] { l_min, l_max, min_y, max_y });	

				graphView = ChartFactory.getTimeChartView(context, dataset, mRenderer,
						"dd-MM-yy HH:mm");

				// A tap returns the point within the selectable buffer of 10, or null when no
				// point is near. A hit shows its time and value as a long toast, using the probe
				// description and unit.
				graphView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy HH:mm");
						SeriesSelection l_series_selection 	= graphView.getCurrentSeriesAndPoint();
						if (l_series_selection!=null) {
							int serie = l_series_selection.getSeriesIndex();
							long x_value = (long) l_series_selection.getXValue();
							Date date = new Date(x_value);
							String data = sdf.format(date);
							double y_value = l_series_selection.getValue();

							DecimalFormat twoDForm = new DecimalFormat("#.##");

							Toast.makeText(
									context,
									data + "\n"
											+ descri_sonda + ": "+ twoDForm.format(y_value)
											+ " "+simbo_sonda,
									Toast.LENGTH_LONG).show();
						}
					}
				});
				l_graph_1.removeAllViews();
				l_graph_1.addView(graphView);
			}
			else
			{
				lst_1.setVisibility(View.VISIBLE);
				l_graph_1.setVisibility(View.GONE);

				// The adapter clones g_array, so the rows stay as they are until the next call to
				// selectLayout.
				lst_1.setAdapter(new ADCustomAdapter(this,R.layout.dispositivi_adlog_item,g_array));
			}
		}
		catch (Exception ex)
		{
			// Any failure here, such as a bad timestamp, is swallowed, and the previous view stays
			// on screen.
			Log.d("","");
		}
	}



	@Override
	public void onBackPressed()
	{
		try
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle("Attenzione");
			alert.setIcon(android.R.drawable.ic_dialog_alert);
			alert.setMessage("Uscire?");

			alert.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int areaCode) {
							mHandler.obtainMessage(HANDLER_TERMINA_ACTIVITY, 0, 0).sendToTarget();
							dlg.dismiss();
						}
					});
			alert.setNegativeButton("Annulla",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int sumthin) {
							dlg.dismiss();
						}
					});
			alert.create();
			alert.show();	 
		}
		catch (Exception ex)
		{

		}
	}

	/**
	 * Created while the activity is built on the main thread, so messages posted from bindAD's
	 * worker thread are handled on the main thread.
	 */
	public Handler mHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			try
			{
				switch (msg.what)
				{
				// For codes 1 and 2, msg.obj holds the text to show.
				case 1:
					Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;

				case 2:
					Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
					break;

				case HANDLER_TERMINA_ACTIVITY:
					DispositiviAnalogici.this.finish();
					break;
				case HANDLER_AGGIORNA_LISTA:

					selectLayout();

					break;	
				}
			}
			catch (Exception ex)
			{
				Toast_Short(ex.toString());
			}
		}
	};

	/**
	 * Callable from any thread, because the toast itself is shown by mHandler.
	 */
	public void Toast_Short(String data)
	{
		mHandler.obtainMessage(1, 0, 0,data).sendToTarget();
	}

	public void Toast_Long(String data)
	{
		mHandler.obtainMessage(2, 0, 0,data).sendToTarget();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
		}
	};

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		// Sets a 32-bit RGBA window surface.
		window.setFormat(PixelFormat.RGBA_8888);
	}

	/**
	 * Builds the filter dialog prefilled with the last confirmed date and times. Ok reloads
	 * through bindAD, and any error while building the dialog is swallowed.
	 */
	protected void showDataDialog()
	{
		try {

			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle("Filtro");

			LayoutInflater mInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View layout = null;
			 
			layout = mInflater.inflate(
					R.layout.dispositivi_tracking_dialog,
					null);


			final DatePicker datePicker1 = (DatePicker) layout.findViewById(R.id.datePicker1);
			// Today is the latest date the picker accepts.
			datePicker1.setMaxDate(new Date().getTime());
			// Calendar.MONTH is zero-based, as DatePicker expects, so no offset is needed here.
			datePicker1.updateDate(last_filter_date.get(Calendar.YEAR),last_filter_date.get(Calendar.MONTH),last_filter_date.get(Calendar.DATE));

			datePicker1.setCalendarViewShown(false);
			
			final TimePicker timePicker1 = (TimePicker) layout.findViewById(R.id.timePicker1);
			timePicker1.setIs24HourView(true);
			timePicker1.setCurrentHour(inizio_last_hour);
			timePicker1.setCurrentMinute(inizio_last_minute);
			
			final TimePicker timePicker2 = (TimePicker) layout.findViewById(R.id.timePicker2);
			timePicker2.setIs24HourView(true);
			timePicker2.setCurrentHour(fine_last_hour);
			timePicker2.setCurrentMinute(fine_last_minute);

			alert.setView(layout);

			alert.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int areaCode) {
					// This runs before the load, so the same date appears again the next time the
					// dialog opens.
					last_filter_date.set(datePicker1.getYear(), datePicker1.getMonth(), datePicker1.getDayOfMonth());

					// getMonth is zero-based, hence +1. No zero padding is added, so day 5 of
					// month index 2 gives "5/3/" followed by the year.
					String date_selected = String.valueOf(datePicker1.getDayOfMonth())+"/"+
							String.valueOf(datePicker1.getMonth()+1)+"/"+
							String.valueOf(datePicker1.getYear());

					inizio_last_hour = timePicker1.getCurrentHour();
					inizio_last_minute = timePicker1.getCurrentMinute();
					fine_last_hour = timePicker2.getCurrentHour();
					fine_last_minute = timePicker2.getCurrentMinute();


					// Times are unpadded too, so 8:05 becomes "8:5:00". The end time ends in ":59"
					// so that readings within the last minute are included.
					String start_time = date_selected + " "+String.valueOf(inizio_last_hour)+":"+String.valueOf(inizio_last_minute)+":00";
					String end_time = date_selected + " "+String.valueOf(fine_last_hour)+":"+String.valueOf(fine_last_minute)+":59";

					bindAD(start_time,end_time);

					dlg.dismiss();
				}
			});


			alert.setNegativeButton("Annulla",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int sumthin) {
					dlg.dismiss();
				}
			});
			alert.create();
			alert.show();

		} catch (Exception ex) {
		}
	}

	/**
	 * Loads readings on a worker thread with a progress dialog. Both the show and cancel runnables
	 * go through runOnUiThread in that order, so the dialog exists before it is cancelled.
	 */
	private void bindAD(final String p_Dataora_Inizio, final String p_Dataora_Fine)
	{
		try {
			new Thread() {
				private ProgressDialog progress;

				public void run() {
					try {
						runOnUiThread(new Runnable() {
							public void run() {
								progress = ProgressDialog.show(context, "",
										"Caricamento in corso...");
							}
						});
						// g_array is replaced even by an empty list, and selectLayout then offers
						// a new search.
						g_array = DISPOSITIVI_GET_AD_LOG(g_dispositivo.ID,g_sonda,p_Dataora_Inizio, p_Dataora_Fine);

						// The redraw is posted only after a successful load. On an exception a
						// toast is shown instead and the view is left unchanged.
						mHandler.obtainMessage(HANDLER_AGGIORNA_LISTA, 0, 0)
						.sendToTarget();

					} catch (Exception ex) {
						Toast_Short(ex.toString());

					}
					finally
					{
						runOnUiThread(new Runnable() {
							public void run() {
								progress.cancel();
							}
						});
					}
				}
			}.start();
		} catch (Exception ex) {
			Toast_Short(ex.toString());
		}
	}

	/**
	 * Sends a GET request with client id, device, probe and time range, and turns each PARZIALI
	 * element into an ADLog. It also stores the GRAFICO scale bounds in fields. If building the
	 * link fails, it returns an empty list.
	 */
	protected ArrayList<ADLog> DISPOSITIVI_GET_AD_LOG(String p_id_dispositivo,int p_sonda,String p_Dataora_Inizio, String p_Dataora_Fine) 
	{
		ArrayList<ADLog> records = new ArrayList<ADLog>();

		String link = "";
		try {
			SharedPreferences preferenze = PreferenceManager.getDefaultSharedPreferences(context);

			link = Utils.getHttpMethod(context) + "://"+Utils.getServerWs(context)+ "/";

			link += "DISPOSITIVI_GET_AD_LOG?";
			link += "p_Cliente="+  preferenze.getString("id_cliente", "") +"&";
			link += "p_Username=&";
			link += "p_Password=&";
			link += "p_ID_Dispositivo="+p_id_dispositivo+"&";
			link += "p_Sonda="+ String.valueOf(p_sonda)+"&";
			link += "p_Dataora_Inizio="+p_Dataora_Inizio+"&";
			link += "p_Dataora_Fine="+p_Dataora_Fine;
		} catch (Exception ex) {
			records.clear();
			return records;
		}
		try {
			// Only spaces and newlines are encoded, so "dd/MM/yyyy 00:00:00" is sent as
			// "dd/MM/yyyy%2000:00:00", while slashes and colons are sent unchanged.
			link = link.replace(" ", "%20");
			link = link.replace(String.valueOf('\n'), "%0d");

			URL url = new URL(link);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			// One timeout value from Utils covers both connecting and reading.
			conn.setConnectTimeout( Utils.getTimeoutWs(context) );
			conn.setReadTimeout( Utils.getTimeoutWs(context) );

			conn.setRequestMethod("GET");
			conn.setDoOutput( false );
			conn.setDoInput(true);
			conn.connect();

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// Where the parser supports it, DOCTYPE declarations are refused; entity
				// references are also left unexpanded.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc;
			InputStream in = null;
			// The stream is closed and the connection released even when parsing fails.
			try {
				in = conn.getInputStream();
				doc = db.parse(in);
			} finally {
				if (in != null) {
					in.close();
				}
				conn.disconnect();
			}

			// Only the first NewDataSet is read. When none is present, the result is an empty
			// list.
			if (doc.getElementsByTagName("NewDataSet")
					.item(0) != null) {

				NodeList l_elements_root = doc
						.getElementsByTagName("NewDataSet").item(0)
						.getChildNodes();

				// Child nodes other than PARZIALI and GRAFICO, such as whitespace text, are
				// skipped.
				for (int i = 0; i < l_elements_root.getLength(); i++) {
					if (l_elements_root.item(i).getNodeName()
							.equals("PARZIALI")) {
						NodeList l_elements = l_elements_root.item(i)
								.getChildNodes();

						// Defaults for each reading: when an element is missing or empty, the
						// value stays 0.0, the motor stays off and DataOra stays empty.
						Double l_Valore = 0.0;
						Boolean l_Motore_Acceso = false;
						String l_DataOra = "";
						
						for (int k = 0; k < l_elements.getLength(); k++) {
							if (l_elements.item(k).getNodeName()
									.equals("Valore")) {
								if (l_elements.item(k).hasChildNodes()) {
									l_Valore = Double.parseDouble(l_elements.item(k)
											.getFirstChild().getNodeValue());
								}
							} else if (l_elements.item(k).getNodeName()
									.equals("Motore_Acceso")) {
								if (l_elements.item(k).hasChildNodes()) {
									String l_value = l_elements.item(k).getFirstChild().getNodeValue();

									l_Motore_Acceso = l_value.equals("true");
								}
							} else if (l_elements.item(k).getNodeName()
									.equals("DataOra")) {
								if (l_elements.item(k).hasChildNodes()) {
									String
									l_value = l_elements.item(k).getFirstChild()
											.getNodeValue();

									// A timestamp shaped like "yyyy-MM-ddTHH:mm:ss+hh:mm" is cut
									// before '+' and its T becomes a space. It is then reformatted
									// as "dd/MM/yyyy HH:mm:ss", keeping the clock time as sent.
									// Without a '+', indexOf returns -1, substring throws, and the
									// handler below applies.
									l_value = l_value.substring(0, l_value.indexOf("+"));

									l_value =  l_value.replace("T", " ");

									SimpleDateFormat format = new SimpleDateFormat(
											"yyyy-MM-dd HH:mm:ss");
									Date date = format.parse(l_value);

									format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

									l_DataOra = format.format(date);
								}
							}
						}

						// The reading is appended only after all its children have been read, in
						// document order.
						records.add(new ADLog(l_Valore, l_DataOra, l_Motore_Acceso));


					}
					else if (l_elements_root.item(i).getNodeName().equals("GRAFICO")) {
						NodeList l_elements2 = l_elements_root.item(i)
								.getChildNodes();

						for (int k = 0; k < l_elements2.getLength(); k++) {
							if (l_elements2.item(k).getNodeName()
									.equals("Min_Scala")) {
								if (l_elements2.item(k).hasChildNodes()) {
									String
									dato = l_elements2.item(k).getFirstChild().getNodeValue();
									// A non-integer value throws NumberFormatException, which the
									// handler below catches.
									Min_Scala=Integer.parseInt(dato);

								}
							}
							else if (l_elements2.item(k).getNodeName()
									.equals("Max_Scala")) {
								if (l_elements2.item(k).hasChildNodes()) {
									String
									dato = l_elements2.item(k).getFirstChild().getNodeValue();
									Max_Scala=Integer.parseInt(dato);
								}
							}
						}
					}
				}

			}

		} catch (Exception ex) {
			// Any connection or parse error ends the loop, is shown as a short toast, and the
			// records read up to that point, possibly none, are returned.
			Toast_Short(ex.toString());
		}

		return records;
	}

	/**
	 * Offers four device actions. Item 1 opens the last position on the map, item 3 starts
	 * navigation, and the other items only close the list.
	 */
	private void AzioneDispositivo(final DispositivoInstallato p_dispositivo)
	{
		try
		{
			String[] cs=new String[] {"Dettagli","Ultima posizione","Tracciati", "Naviga verso..."};

			AlertDialog.Builder b = new AlertDialog.Builder(context);
			b.setCancelable(true);
			b.setTitle("Azioni");
			b.setItems(cs, new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) 
				{ 
					dialog.dismiss(); 
					if (which==1)
					{
						ultimaPosizione(p_dispositivo);
					}
					else if (which==3)
					{
						trovaDispositivo(p_dispositivo);
					}
				}
			});

			b.setPositiveButton( "Annulla",  new DialogInterface.OnClickListener() {                
				@Override
				public void onClick(DialogInterface arg0, int arg1) {                    
					arg0.dismiss();
				}
			});

			AlertDialog alert = b.create();
			alert.show();
		}
		catch (Exception ex)
		{

		}

	}

	protected void ultimaPosizione(DispositivoInstallato p_dispositivo)
	{
		try
		{
			if (p_dispositivo != null)
			{
				// Lat and Lon are strings, and an empty one means the position is unknown.
				if (p_dispositivo.Lat.equals("") || p_dispositivo.Lon.equals(""))
				{
					Toast_Short("Ultima posizione sconosciuta");
				}
				else
				{
					Intent actTrVWSetIntent = new Intent(context, DispositiviMap.class);

					// Mode 1 and the device are what the map screen receives from this activity.
					actTrVWSetIntent.putExtra("mode", 1);
					actTrVWSetIntent.putExtra("dispositivo", p_dispositivo);

					this.startActivityForResult(actTrVWSetIntent,0);
				}
			}
		}
		catch (Exception ex)
		{

		}
	}

	protected void trovaDispositivo(DispositivoInstallato p_dispositivo)
	{
		try
		{
			if (p_dispositivo != null)
			{
				if (p_dispositivo.Lat.equals("") || p_dispositivo.Lon.equals(""))
				{
					Toast_Short("Ultima posizione sconosciuta");
				}
				else
				{
					// A google.navigation URI with "lat,lon" as destination. If no app handles it,
					// startActivity throws, and the empty catch hides that.
					Intent actTrVWSetIntent = new Intent(
							android.content.Intent.ACTION_VIEW, 
							Uri.parse("google.navigation:q=" + p_dispositivo.Lat + "," + p_dispositivo.Lon ));
					
                	startActivity(actTrVWSetIntent);
				}
			}
		}
		catch (Exception ex)
		{

		}
	}

	/**
	 * Table adapter that works on its own copy of the readings. getCount and getView both read the
	 * copy, so a later change to g_array does not reach rows already shown.
	 */
	public  class ADCustomAdapter extends ArrayAdapter<ADLog> {
		ArrayList<ADLog> l_array = new ArrayList<ADLog>();
		int textViewResourceId;

		public ADCustomAdapter(Context context, int textViewResourceId,ArrayList<ADLog> objects) 
		{
			super(context, textViewResourceId, objects);

			l_array = (ArrayList<ADLog>) objects.clone();

			this.textViewResourceId=textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;

			if (row == null) {
				// Recycled rows are reused, so every field below is set on each call to clear old
				// values.
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(textViewResourceId, parent, false);
			}

			ADLog item = l_array.get(position);

			TextView l_txt_1 = (TextView) row.findViewById(R.id.txt_1);
			try {
				SimpleDateFormat
				format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				// The list shows the shorter "dd/MM/yy HH:mm" form, and an unparsable timestamp
				// leaves the cell blank.
				Date date = format.parse(item.DataOra);

				format = new SimpleDateFormat("dd/MM/yy HH:mm");
				l_txt_1.setText(format.format(date));
			} catch (ParseException e) {
				l_txt_1.setText("");
			}

			TextView l_txt_2 = (TextView) row.findViewById(R.id.txt_2);
			
			String l_title_ua = "";
			if (g_sonda==1)
			{
				l_title_ua = g_dispositivo.Simbolo_1;
			}
			else
			{
				l_title_ua = g_dispositivo.Simbolo_2;
			}
			
			// "%.2f" follows the default locale, so a comma decimal separator is turned into a
			// dot: 3.5 shows "3,50" in an Italian locale, which becomes "3.50".
			l_txt_2.setText(String.format("%.2f", item.Valore).replace(",", ".") +" "+l_title_ua);
			
			boolean l_abilita_allarme = false;
			
			// Both bounds count as alarms: with a maximum of 30, a value of 30 is red. The minimum
			// is checked only if the maximum has not already matched.
			if (Allarme_Abilita_Max)
			{
				if (item.Valore>=Allarme_Valore_Max)
				{
					l_abilita_allarme=true;
				}
			}
			
			if (Allarme_Abilita_Min && !l_abilita_allarme)
			{
				if (item.Valore<=Allarme_Valore_Min)
				{
					l_abilita_allarme=true;
				}
			}

			if (l_abilita_allarme)
			{
				l_txt_2.setTextColor(Color.RED);
			}
			else
			{
				l_txt_2.setTextColor(Color.WHITE);
			}
			
			ImageView l_img = (ImageView) row.findViewById(R.id.img_acceso);
			
			// The icon shows the motor state read from Motore_Acceso, off by default.
			if (item.Motore_Acceso)
			{
				
				l_img.setImageResource(R.drawable.green_on);
			}
			else
			{
				l_img.setImageResource(R.drawable.green_off);
			}

			return row;
		}
		
		@Override
		public int getCount() {
			return l_array.size();
		}

	}

    /**
     * The result of the map screen started in ultimaPosizione is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
    }
}
