/*
 * An Android screen that shows the stored readings (values in mm) of the device passed in the
 * launching intent, either as a list or as a bar chart. onCreate reads the intent extras and calls
 * bindPluv for the current day. bindPluv runs PLUVIOMETRO_GET_STORICO on a worker thread, which
 * sends an HTTP GET to the web service and parses the XML reply into ADLog records. The result
 * replaces g_array, and a message to mHandler makes selectLayout redraw it on the UI thread. The
 * options menu switches between list and chart, or opens showDataDialog, which saves the chosen
 * range and calls bindPluv again.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import it.torrilia.type.ADLog;
import it.torrilia.type.DispositivoInstallato;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DispositiviPluviometri extends Activity {
	/**
	 * Item ids given to the options menu; onOptionsItemSelected switches on the same values.
	 */
	private static final int MENU_LAYOUT = 0;
	private static final int MENU_RICERCA = 1;

	public Context context;
	DispositivoInstallato g_dispositivo;
	private EvoWebService ws;
	DatabaseHelper databaseHelper;
	private EvoUtils evo = new EvoUtils();
	/**
	 * Message codes for mHandler. They must differ from 1 and 2, which handleMessage uses for
	 * short and long toasts.
	 */
	final int HANDLER_TERMINA_ACTIVITY=99;
	final int HANDLER_AGGIORNA_LISTA=98;
	int type=0;
	/**
	 * 2 selects the chart in selectLayout and any other value the list; it starts from the "mode"
	 * extra, default 0.
	 */
	int g_mode=0;
	int g_evento=0;
	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	SimpleDateFormat sdfDataOra = new SimpleDateFormat("dd/MM/yy HH:mm");
	/**
	 * Replaced as a whole by the worker thread in bindPluv and read on the UI thread by
	 * selectLayout.
	 */
	ArrayList<ADLog> g_array = new ArrayList<ADLog>();
	/**
	 * Range of the last request as "day/month/year hour:minute:second" text; it is passed to the
	 * web service and parsed again by selectLayout.
	 */
	String dataora_inizio,dataora_fine;
	/**
	 * Last values chosen in the filter dialog, used to prefill it; until the user picks a range
	 * they cover today from 00:00 to 23:59.
	 */
	Calendar inizio_last_date=Calendar.getInstance();
	int inizio_last_hour=00;
	int inizio_last_minute=00;
	Calendar fine_last_date=Calendar.getInstance();
	int fine_last_hour=23;
	int fine_last_minute=59;
	GraphicalView graphView;

	/**
	 * Created during field initialisation on the main thread, so handleMessage runs on the UI
	 * thread; worker threads post here to show toasts, close the screen or redraw. Any exception
	 * while handling a message is reported as a toast.
	 */
	public Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			try {
				switch(msg.what) {
				case 1:
					// For codes 1 and 2, msg.obj holds the text and must not be null.
					Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				case 2:
					Toast.makeText(getApplicationContext(), msg.obj.toString(),Toast.LENGTH_LONG).show();
					break;
				case HANDLER_TERMINA_ACTIVITY:
					DispositiviPluviometri.this.finish();
					break;
				case HANDLER_AGGIORNA_LISTA:
					selectLayout();
					break;
				}
			} catch (Exception e) {
				Toast_Short(e.toString());
			}
		}
	};
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {  
			String action = intent.getAction(); 


		}  
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			this.context = this;
			ws = new EvoWebService(this);
			databaseHelper = DatabaseHelper.getInstance(context);
			setContentView(R.layout.dispositivi_analogici);

			// Display mode, event id and device come from the launching intent; g_dispositivo.ID
			// and g_evento are sent with every request.
			g_mode = getIntent().getIntExtra("mode",0);
			g_evento = getIntent().getIntExtra("evento",0);
			g_dispositivo = (DispositivoInstallato) getIntent().getSerializableExtra("dispositivo");

			//inizializziamo le date
			inizio_last_date.setTimeInMillis(System.currentTimeMillis());
			fine_last_date.setTimeInMillis(System.currentTimeMillis());
			
			//recuperiamo lo storico del pluviometro
			dataora_inizio = sdf.format(inizio_last_date.getTime())+ " 00:00:00";
			dataora_fine = sdf.format(fine_last_date.getTime())+" 23:59:59";
			// Returns at once; the screen is filled later, when the worker thread posts
			// HANDLER_AGGIORNA_LISTA.
			bindPluv(dataora_inizio, dataora_fine,0);

		} catch (Exception e) {
			Toast_Short(e.toString());
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds the view from the data already in g_array, without a new request.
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
	/*
	 * MENU
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuItem menuItem;
		menuItem = menu.add(Menu.NONE, MENU_LAYOUT, 0, "Cambia visualizzazione");
		menuItem.setIcon(android.R.drawable.ic_menu_view);

		menuItem = menu.add(Menu.NONE, MENU_RICERCA, 1, "Ricerca");
		menuItem.setIcon(android.R.drawable.ic_menu_search);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case MENU_LAYOUT:
			// Mode 1 becomes 2 and any other value becomes 1, so the first tap from the default 0
			// picks the list.
			g_mode=(g_mode==1)?2:1;
			selectLayout();
			return true;
		case MENU_RICERCA:
			showDataDialog();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/*
	 * METODI
	 */
	private void selectLayout(){
			try {
				LinearLayout graph1 = (LinearLayout)findViewById(R.id.graph1);
				ListView list1	= (ListView)findViewById(R.id.listview);
				// With no readings, the else branch below clears the chart and asks for a new
				// search.
				if(g_array.size()>0){
					if(g_mode==2) {
						list1.setVisibility(View.GONE);
						graph1.setVisibility(View.VISIBLE);
						//GRAFICO
						XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
						TimeSeries dataSeries= new TimeSeries("Pluviometro");
						Double max_y=0.0,min_y=0.0,max_x=0.0,min_x=0.0;
						// A ParseException from any of these parses is caught at the end of the
						// method, so nothing is drawn.
						long start = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(dataora_inizio).getTime();
						long end = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(dataora_fine).getTime();
						start =  new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(g_array.get(0).DataOra).getTime();
						end =  new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(g_array.get(g_array.size()-1).DataOra).getTime();
						
						// Each reading becomes one bar: X is its time in epoch milliseconds and Y
						// its value. The annotation text uses "#.##  mm", so 1.5 gives "1.5  mm".
						for(int i = 0; i < g_array.size(); i++){
							long date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(g_array.get(i).DataOra).getTime();
							dataSeries.add(date, g_array.get(i).Valore);
							dataSeries.addAnnotation(new DecimalFormat("#.##  mm").format(g_array.get(i).Valore), 
									date, g_array.get(i).Valore);
						}
						dataset.addSeries(dataSeries);
						//build a renderer for this series, from the color resource
						XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
						seriesRenderer.setColor(getResources().getColor(R.color.verde_chiaro));
						seriesRenderer.setPointStyle(PointStyle.POINT);
						seriesRenderer.setPointStrokeWidth(3f);
						seriesRenderer.setFillPoints(true);
						seriesRenderer.setLineWidth(1);
						seriesRenderer.setDisplayChartValues(false);
						seriesRenderer.setChartValuesFormat(new DecimalFormat("#.##  mm"));

						//RENDERER
						XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
						renderer.setChartTitle("");
						renderer.setZoomButtonsVisible(false);
						renderer.setExternalZoomEnabled(true);
						renderer.setShowLegend(false);
						// Zoom and pan act only along the X axis; the Y range stays fixed.
						renderer.setZoomEnabled(true, false);
						renderer.setPanEnabled(true, false);
						renderer.setPointSize(3);
						renderer.setBackgroundColor(Color.parseColor("#111111"));
						renderer.setApplyBackgroundColor(true);

						renderer.addSeriesRenderer(seriesRenderer);
						//XLABELS
						for(int i=0;i<dataSeries.getItemCount();i++){
							renderer.addXTextLabel(dataSeries.getX(i), new SimpleDateFormat("dd/MM/yy HH:mm").format(dataSeries.getX(i)));
						}
						// With a 10 pixel selectable buffer, a tap close to a bar can still select
						// it for the click listener.
						renderer.setClickEnabled(true);
		                renderer.setSelectableBuffer(10);
                        renderer.setYLabelsAlign(Paint.Align.RIGHT);
                        renderer.setYLabelsPadding(4f);
                        renderer.setXLabels(0);
                        renderer.setXLabelsPadding(10);

                        renderer.setBarSpacing(1);
                        renderer.setBarWidth(4);
                        renderer.setGridColor(Color.parseColor("#333333"));
                        renderer.setShowGridY(true);
                        
						// The X range runs from the first to the last reading; the Y axis always
						// starts at 0.
						max_x = dataSeries.getMaxX();
						min_x = dataSeries.getMinX();
						max_y = dataSeries.getMaxY();
						min_y = 0d;
						// Headroom of 10% of the range above the maximum. For example, max_y 20
						// gives 20 + 20/100*10 = 22. When all values are 0, the axis keeps a height
						// of 1 so the chart can still scale.
						double scalaY = 10d;
						// massimo Y aumentato del 10% dell'intervallo
						double y_scale = max_y + (((max_y-min_y) / (double)100) * scalaY);
						if (y_scale <= min_y) y_scale = min_y + 1d;
						//zoom default
						renderer.setXAxisMax(max_x);
						renderer.setXAxisMin(min_x);
						renderer.setYAxisMax(y_scale);
						renderer.setYAxisMin(min_y);
						//limiti iniziali
						renderer.setInitialRange(new double[]{ min_x, max_x, min_y, y_scale});
						//limiti pan
						renderer.setPanLimits(new double[]{ min_x, max_x, min_y, y_scale });
						//limiti zoom
						renderer.setZoomLimits(new double[]{ min_x, max_x, min_y, y_scale });
						// create a new graphical view
						graphView = ChartFactory.getBarChartView(context, dataset, renderer, BarChart.Type.DEFAULT);
						graphView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Format formatter = new SimpleDateFormat("dd-MM-yy HH:mm");
		        				// Null when the tap is not near any point; otherwise a toast shows
		        				// the time and value of the selected bar.
		        				SeriesSelection seriesSelection = graphView.getCurrentSeriesAndPoint();
		        				if (seriesSelection != null)
		        				{
		        					int seriesIndex = seriesSelection.getSeriesIndex();
		        					long selectedX = (long) seriesSelection.getXValue();
		        					String values = formatter.format(new Date(selectedX));
		        					double selectedY = seriesSelection.getValue();
		        					Toast.makeText(context, values+"\nPluviometro: "+new DecimalFormat("#.##").format(selectedY)+" mm", Toast.LENGTH_LONG).show();
		        				}
							}
						});
						// add it to the layout
						graph1.removeAllViews();
						graph1.addView(graphView);
					}else {
						list1.setVisibility(View.VISIBLE);
						graph1.setVisibility(View.GONE);

						// The adapter takes its own copy of g_array when it is built.
						ADCustomAdapter adapter = new ADCustomAdapter(context,R.layout.dispositivi_adlog_item,g_array);
						list1.setAdapter(adapter);
					}
				}else{
					// Clears any chart from an earlier search, then offers a new search or closing
					// the screen.
					graph1.removeAllViews();
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("Attenzione");
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setMessage("Non sono presenti valore per i filtri selezionati");
					builder.setPositiveButton("Nuova ricerca", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface popup, int id) {
							showDataDialog();
							popup.dismiss();
						}
					});
					builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface popup, int id) {
							// Closes the screen through the handler with HANDLER_TERMINA_ACTIVITY.
							mHandler.obtainMessage(HANDLER_TERMINA_ACTIVITY, 0, 0).sendToTarget();
							popup.dismiss();
						}
					});
					builder.create().show();
				}
			} catch (Exception e) {
				
			}
	}

	/**
	 * List adapter for ADLog rows: a formatted time, the value in mm and a hidden icon.
	 */
	public class ADCustomAdapter extends ArrayAdapter<ADLog> {
		ArrayList<ADLog> l_array = new ArrayList<ADLog>();
		int textViewResourceId;

		public ADCustomAdapter(Context context, int textViewResourceId,ArrayList<ADLog> objects) {
			super(context, textViewResourceId, objects);
			// ArrayList.clone makes a shallow copy, and getCount and getView read only this copy.
			// Replacing g_array later does not change the list until a new adapter is set.
			l_array = (ArrayList<ADLog>) objects.clone();
			this.textViewResourceId = textViewResourceId;
		}

		@Override
		public int getCount() {
			return l_array.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View row = convertView;
			// A recycled row is reused; a new one is inflated only when none is given.
			if (row == null){
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(textViewResourceId, parent, false);
			}
			
			ADLog item = l_array.get(position);
			
			TextView tv = (TextView)row.findViewById(R.id.txt_1);
			try {
				// DataOra is stored as "dd/MM/yyyy HH:mm:ss" and shown shortened; on a
				// ParseException the text is not set and the view keeps what it held.
				Date data = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(item.DataOra);
				tv.setText(new SimpleDateFormat("dd/MM/yy HH:mm").format(data));
			} catch (ParseException e) {}
			
			TextView tv2 = (TextView)row.findViewById(R.id.txt_2);
			// "#.##" keeps at most two decimals, so 1.5 becomes "1.5 mm".
			tv2.setText(new DecimalFormat("#.##").format(item.Valore)+" mm");
			
			ImageView img = (ImageView)row.findViewById(R.id.img_acceso); 
			// The icon in the row layout is always hidden on this screen.
			img.setVisibility(View.GONE);
			
			
			return row;
		}
	}


	@Override
	public void onBackPressed(){
		// Back asks for confirmation; "Ok" closes the screen through the handler and "Annulla"
		// only dismisses the dialog.
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Attenzione");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage("Uscire?");
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface popup, int id) {
					mHandler.obtainMessage(HANDLER_TERMINA_ACTIVITY, 0, 0).sendToTarget();
					popup.dismiss();
				}
			});
			builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface popup, int id) {

					popup.dismiss();
				}
			});
			builder.create().show();
		} catch (Exception e) {
			
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		// Sets a 32-bit RGBA pixel format for the window once it is attached.
		window.setFormat(PixelFormat.RGBA_8888);
	}

	/**
	 * The spinner position becomes the request type: 0 hourly, 1 daily, 2 weekly, 3 monthly, as in
	 * the javadoc of PLUVIOMETRO_GET_STORICO.
	 */
	protected void showDataDialog() {
		try {
			AlertDialog.Builder b = new AlertDialog.Builder(context);
			b.setTitle("Filtro");

			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View inputLayout = inflater.inflate(R.layout.dispositivi_pluv_dialog, null);

			//SPINNER
			Spinner	spinner1 = (Spinner) inputLayout.findViewById(R.id.spinner1);

			// Spinner Drop down elements
			List<String> list_tipo = new ArrayList<String>();
			list_tipo.add("Oraria");
			list_tipo.add("Giornaliera");
			list_tipo.add("Settimanale");
			list_tipo.add("Mensile");
			// Creating adapter for spinner
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list_tipo);
			// Drop down layout style - list view with radio button
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// attaching data adapter to spinner
			spinner1.setAdapter(dataAdapter);

			//DATE PICKER
			final DatePicker datePicker1 =  (DatePicker)inputLayout.findViewById(R.id.datePicker1);
			// Both pickers stop at the current moment and are prefilled with the last chosen date,
			// hour and minute.
			datePicker1.setMaxDate(new Date().getTime());
			datePicker1.updateDate(inizio_last_date.get(Calendar.YEAR), 
					inizio_last_date.get(Calendar.MONTH), 
					inizio_last_date.get(Calendar.DAY_OF_MONTH));
			datePicker1.setCalendarViewShown(false);
			TimePicker timePicker1 =  (TimePicker)inputLayout.findViewById(R.id.timePicker1); 
			timePicker1.setIs24HourView(true);
			timePicker1.setCurrentHour(inizio_last_hour);
			timePicker1.setCurrentMinute(inizio_last_minute);

			final DatePicker datePicker2 =  (DatePicker)inputLayout.findViewById(R.id.datePicker2);
			datePicker2.setMaxDate(new Date().getTime());
			datePicker2.updateDate(fine_last_date.get(Calendar.YEAR), 
					fine_last_date.get(Calendar.MONTH), 
					fine_last_date.get(Calendar.DAY_OF_MONTH));
			datePicker2.setCalendarViewShown(false);
			TimePicker timePicker2 =  (TimePicker)inputLayout.findViewById(R.id.timePicker2); 
			timePicker2.setIs24HourView(true);
			timePicker2.setCurrentHour(fine_last_hour);
			timePicker2.setCurrentMinute(fine_last_minute);


			b.setView(inputLayout);
			b.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface popup, int which) {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

					// The stored Calendars keep only the chosen days; hours and minutes are saved
					// in the separate int fields.
					inizio_last_date.set(datePicker1.getYear(), datePicker1.getMonth(),datePicker1.getDayOfMonth());
					fine_last_date.set(datePicker2.getYear(), datePicker2.getMonth(),datePicker2.getDayOfMonth());
					// DatePicker months start at 0, so 1 is added. Numbers are not zero-padded:
					// day 5 and hour 9 minute 5 give "5" and "9:5".
					String data_inizio = String.valueOf(datePicker1.getDayOfMonth())+"/" +String.valueOf(datePicker1.getMonth()+1)+"/" + String.valueOf(datePicker1.getYear());
					String data_fine = String.valueOf(datePicker2.getDayOfMonth())+"/" +String.valueOf(datePicker2.getMonth()+1)+"/" + String.valueOf(datePicker2.getYear());
					inizio_last_hour = timePicker1.getCurrentHour();
					inizio_last_minute = timePicker1.getCurrentMinute();
					fine_last_hour = timePicker2.getCurrentHour();
					fine_last_minute = timePicker2.getCurrentMinute();
					// The start uses second 00 and the end second 59, so the whole end minute is
					// included.
					dataora_inizio = data_inizio+" "+String.valueOf(inizio_last_hour)+":"+String.valueOf(inizio_last_minute)+":00";
					dataora_fine = data_fine+" "+String.valueOf(fine_last_hour)+":"+String.valueOf(fine_last_minute)+":59";
					type = spinner1.getSelectedItemPosition();
					// The new range replaces the current data once the worker thread finishes.
					bindPluv(dataora_inizio,dataora_fine,type);

					popup.dismiss();
				}
			});
			b.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface popup, int which) {
					popup.dismiss();
				}
			});

			b.create().show();
		} catch (Exception e) {
			
		}
	}

	/**
	 * Worker thread for a request. It shows a progress dialog, fetches the readings, stores them
	 * in g_array, posts a redraw to mHandler and always closes the dialog.
	 */
	private void bindPluv(final String p_Dataora_Inizio, final String p_Dataora_Fine, final int p_Tipo) {
		try {
			new Thread() {
				private ProgressDialog progress;

				@Override
				public void run() {
					try {
						// Both runOnUiThread calls come from this thread and run in the order they
						// were posted, so progress is set before the finally block cancels it.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progress = ProgressDialog.show(context, "", "Caricamento in corso...");
							}
						});
						// Network work stays off the UI thread; the view is refreshed only through
						// the handler message below.
						g_array = PLUVIOMETRO_GET_STORICO(g_dispositivo.ID, g_evento, p_Dataora_Inizio, p_Dataora_Fine, p_Tipo);
						mHandler.obtainMessage(HANDLER_AGGIORNA_LISTA, 0, 0).sendToTarget();
					} catch (Exception e) {
						// Toast_Short goes through mHandler, so it may be called from this worker
						// thread.
						Toast_Short(e.toString());
					} finally {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progress.cancel();
							}
						});
					}
				}
			}.start();
		} catch (Exception e) {
			Toast_Short(e.toString());
		}
	}

	/**
	 * Action picker for a device. Item 1 opens its last position on the map and item 3 starts
	 * navigation; the other items only close the dialog.
	 */
	private void AzioneDispositivo(final DispositivoInstallato item) {

		try {
			String[] azioni = {"Dettagli","Ultima posizione","Tracciati","Naviga verso..."};
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setCancelable(true);
			builder.setTitle("Azioni");

			builder.setItems(azioni, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface popup, int which) {
					popup.dismiss();
					switch (which) {
					case 1:
						ultimaPosizione(item);
						break;
					case 3:
						trovaDispositivo(item);
						break;
					}
				}});
			builder.setPositiveButton("Annulla", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface popup, int id) {
					popup.dismiss();
				}
			});
			builder.create().show();
		} catch (Exception e) {
			
		}
	}
	/**
	 * Needs non-empty Lat and Lon strings; it opens DispositiviMap in mode 1 with the device as an
	 * extra, otherwise it shows a toast.
	 */
	protected void ultimaPosizione(DispositivoInstallato item) {
		try {
			if(!item.Lat.equals("") && !item.Lon.equals("")){
				Intent i = new Intent(context, DispositiviMap.class);
				i.putExtra("mode", 1);
				i.putExtra("dispositivo", item);
				startActivityForResult(i, 0);
			}else{
				Toast_Short("Ultima posizione sconosciuta");		
			}
		} catch (Exception e) {
			
		}
	}

	/**
	 * Starts an ACTION_VIEW intent with a google.navigation: URI made from the stored latitude and
	 * longitude.
	 */
	protected void trovaDispositivo(DispositivoInstallato item) {
		try {
			if(!item.Lat.equals("") && !item.Lon.equals("")){
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
		                   Uri.parse("google.navigation:q="+item.Lat+","+item.Lon));
				startActivity(intent);
			}else{
				Toast_Short("Ultima posizione sconosciuta");		
			}
		} catch (Exception e) {
			
		}
	}
	/**
	 * 
	 * @param type 0->oraria,1->giornaliera,2->settimanale,3->mensile
	 * @return
	 */
	protected ArrayList<ADLog> PLUVIOMETRO_GET_STORICO(String dispositivo,int accensione,String data_inizio,String data_fine,int type) {

		// Returns an empty list if building the URL fails. After a network or parse error it shows
		// a toast and returns the records parsed before the failure.
		ArrayList<ADLog> retVal = new ArrayList<ADLog>();
		StringBuilder url=new StringBuilder();
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String cliente = prefs.getString("id_cliente", "");

			// Parameters are appended without URL encoding; only spaces and newlines are replaced
			// when the URL is built below. A username and password are sent empty.
			url.append(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/");
			url.append("PLUVIOMETRO_GET_STORICO?");
			url.append("p_Cliente="+cliente+"&");
			url.append("p_Username=&p_Password=&");
			url.append("p_ID_Dispositivo="+dispositivo+"&");
			url.append("p_ID_Evento="+String.valueOf(accensione)+"&");
			url.append("p_Data_Inizio="+data_inizio+"&");
			url.append("p_Data_Fine="+data_fine+"&");
			url.append("p_Tipo="+String.valueOf(type));
		} catch (Exception e) {
			retVal.clear();
			return retVal;
		}

		HttpURLConnection urlConnection = null;
		try {
			// A space in the dates becomes %20 and a newline becomes %0d before the URL object is
			// built.
			URL u = new URL(url.toString().replace(" ", "%20").replace("\n", "%0d"));
			
			urlConnection = (HttpURLConnection) u.openConnection();
			// The same timeout value from Utils applies to connecting and to reading.
			urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
			urlConnection.setReadTimeout(Utils.getTimeoutWs(context));

			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);
			urlConnection.setDoInput(true);
			urlConnection.connect();

			//parsiamo xml
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Entity references are not expanded while parsing the reply.
			factory.setExpandEntityReferences(false);
			Document dc = factory.newDocumentBuilder().parse(urlConnection.getInputStream());
			//definiamo il nodo iniziale
			if(dc.getElementsByTagName("NewDataSet").item(0) != null){
				Node rootNode = dc.getElementsByTagName("NewDataSet").item(0);
				NodeList list = rootNode.getChildNodes();
				for (int i = 0; i < list.getLength(); i++) {
					Node nodeXml = (Node) list.item(i);
					if(nodeXml.getNodeName().equals("PLUVIOMETRO")) {

						//definiamo i nodi per "PLUVIOMETRO"
						NodeList entrateList = nodeXml.getChildNodes();
						// Defaults for missing fields: value 0, empty time and engine off.
						// Motore_Acceso counts as on only for the exact text "true".
						double valore=0;
						String data_ora = "";
						boolean acceso = false;

						for (int k = 0; k < entrateList.getLength(); k++) {
							Node nodeAD = (Node) entrateList.item(k);
							if (nodeAD.getNodeName().equals("valore")) {
								if(nodeAD.hasChildNodes())
									valore = Double.parseDouble(nodeAD.getFirstChild().getNodeValue());
							}else if (nodeAD.getNodeName().equals("Motore_Acceso")) {
								if(nodeAD.hasChildNodes())
									acceso = ((nodeAD.getFirstChild().getNodeValue().equals("true"))?true:false);
							}else if (nodeAD.getNodeName().equals("DataOra")) {
								// Takes the text before the first "+", replaces "T" with a space,
								// and re-emits it as "dd/MM/yyyy HH:mm:ss". A timestamp without
								// "+" is parsed whole.
								if(nodeAD.hasChildNodes()) {
									String testoDataOra = nodeAD.getFirstChild().getNodeValue();
									int piu = testoDataOra.indexOf("+");
									data_ora =new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").
											parse((piu >= 0 ? testoDataOra.substring(0,piu) : testoDataOra).replace("T", " ")));
								}
							}
						}//FOR
						// A record is added even without a DataOra element, with an empty time
						// string.
						retVal.add(new ADLog(valore,data_ora,acceso));

					}//if main
				}//FOR MAIN
			}//IF
		}catch (Exception e) {
			Toast_Short(e.toString());
		} finally {
			// The connection is released on success and on failure.
			if (urlConnection != null) urlConnection.disconnect();
		}
		return retVal;
	}

	/**
	 * Both helpers post the text to mHandler with code 1 (short) or 2 (long), so any thread may
	 * call them.
	 */
	public void Toast_Short(String msg){mHandler.obtainMessage(1,0,0,msg).sendToTarget();}
	public void Toast_Long(String msg){mHandler.obtainMessage(2,0,0,msg).sendToTarget();}


	/**
	 * Empty, so any result from the map screen opened by ultimaPosizione is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

}
