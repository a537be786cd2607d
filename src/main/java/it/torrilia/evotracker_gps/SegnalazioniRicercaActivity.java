/*
 * Runs a screen that searches reports within a radius of the device's last location fix and
 * between two dates, showing the results as a list page and a map page linked to action-bar tabs.
 * On startup, and from the menu, a filter dialog collects the radius and dates, and on confirm
 * ricercaSegnalazioni calls the web service on a background thread. It hands the returned array to
 * both fragments. The fragments call back into gestioneAzioni to open a detail dialog for one
 * report. A broadcast receiver keeps the location fix current, and every dialog and UI step is
 * posted through the shared handler.
 */
package it.torrilia.evotracker_gps;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import it.torrilia.type.WebServiceResponse;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class SegnalazioniRicercaActivity extends FragmentActivity implements SegnalazioniRicercaFragment1.OnFragmentInteractionListener, SegnalazioniRicercaFragment2.OnFragmentInteractionListener {


	/**
	 * Used both as the item id and as the order value of the single menu entry.
	 */
	private final int MENU_FILTER = 1;
	Context context;
	
	/**
	 * These two fields are the instances that receive search results and map-centering calls, so
	 * they must be the ones the pager actually shows.
	 */
	SegnalazioniRicercaFragment1 fragment_1;
	SegnalazioniRicercaFragment2 fragment_2;
	
	/**
	 * Position 0 is the list and position 1 is the map, matching the tab order and the hard-coded
	 * index used by the "Mappa" button.
	 */
	List<Fragment> fragments = new Vector<Fragment>();
	PagerAdapter pagerAdapter;
    ViewPager myPager;

    /**
     * Created during construction on the main thread, so each Runnable posted here from worker
     * threads or listeners runs on the UI thread. Messages are ignored; only post is used.
     */
    private Handler handler = new Handler()
    {
		@Override      			
		public void handleMessage(Message msg) 
		{
  		}
	};

    /**
     * Starts from the globally cached fix and is replaced by each "it.torrilia.GPS" broadcast;
     * while it is null, searches are refused.
     */
    Location lastKnownLocationFix = Global.last_location;
    /**
     * Stays 0 until the filter dialog is first confirmed; the dialog itself starts from the stored
     * preference.
     */
    int raggio =0;
    /**
     * Guards unregisterReceiver in onDestroy, because onCreate can return before registering when
     * there is no action bar.
     */
    boolean receiverRegistered = false;
    
	LocationActionBar locationActionBar;
	
	/**
	 * Passed by the fragments as the source argument of gestioneAzioni; only SOURCE_MAPPA changes
	 * behaviour there.
	 */
	public static final int SOURCE_LISTA = 1;
	public static final int SOURCE_MAPPA = 2;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setTheme( Global.THEME );  
        context = this;
        
        setContentView(R.layout.activity_segnalazione_ricerca);
 
        fragment_1 = new SegnalazioniRicercaFragment1();
		fragment_2 = new SegnalazioniRicercaFragment2();
		// After a recreation the pager reuses the fragments restored by the fragment manager,
		// so those instances are the ones that must receive the results.
		for( Fragment f : getSupportFragmentManager().getFragments() )
		{
			if( f instanceof SegnalazioniRicercaFragment1 )
				fragment_1 = (SegnalazioniRicercaFragment1)f;
			else if( f instanceof SegnalazioniRicercaFragment2 )
				fragment_2 = (SegnalazioniRicercaFragment2)f;
		}
		fragments.add( fragment_1 );
		fragments.add( fragment_2 );

	    pagerAdapter = new PagerAdapter( getSupportFragmentManager(), fragments );
	    myPager = (ViewPager)findViewById(R.id.viewPager);
	    myPager.setAdapter( pagerAdapter );
	    myPager.setOnPageChangeListener( new ViewPager.SimpleOnPageChangeListener() {
			@Override public void onPageSelected(int position) 
			{
                // When swiping between pages, select the corresponding tab.
                ActionBar actionBar = getActionBar();
                if( actionBar==null )
                	return;
                
                actionBar.setSelectedNavigationItem(position);
            }
        });
	    
		locationActionBar = new LocationActionBar(context, "Ricerca segnalazioni");
		
	    ActionBar actionBar = getActionBar();
	    
	    // An early return here also skips receiver registration and the initial filter dialog.
	    if( actionBar==null )
	    	return;
	    
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        
      	ActionBar.TabListener tabListener = new ActionBar.TabListener() {
      		@Override public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}
      		@Override public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}
      		@Override public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) 
      		{
      			myPager.setCurrentItem( tab.getPosition() );
      		}
      	};
      	
      	// Adding the tabs using the tabListener as the callback.
      	actionBar.addTab( actionBar.newTab().setText("Lista").setTabListener(tabListener) );
      	actionBar.addTab( actionBar.newTab().setText("Mappa").setTabListener(tabListener) );
      	
      	IntentFilter filter = new IntentFilter();
  		filter.addAction("it.torrilia.GPS");	
  		// Not exported, so only broadcasts sent from within the app reach the receiver that
  		// updates the fix.
  		ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
  		receiverRegistered = true;
  		
  		// Opens the filter as soon as the screen is created, so the first search starts from the
  		// dialog.
  		apriFiltro();
    }
    
    @Override
    public void onDestroy() 
    {
    	super.onDestroy();
    	
    	// Paired with its construction in onCreate.
    	locationActionBar.stop();
    	
		if( receiverRegistered )
    		unregisterReceiver(receiver);
    }
 
    @Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		menu.add(Menu.NONE, MENU_FILTER, 1, "Nuova ricerca");
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch( item.getItemId() )
		{
			case MENU_FILTER:
				apriFiltro();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
    
    private void apriFiltro()
    {
		// Posted rather than run directly, so the dialog is built after onCreate has finished. The
		// anonymous class's fields are initialised at post time and act as mutable state shared by
		// its listeners, which cannot assign captured locals.
		handler.post( new Runnable() 
        {  
			// Values edited in the dialog, applied only on confirm
			int l_raggio = Utils.getIntPreference(context, "ricerca_segnalazioni_raggio");
			Date l_data_inizio = data_inizio;
			Date l_data_fine = data_fine;
			TextView txt_data_fine;
			TextView txt_data_inizio;

        	@Override
			public void run() 
        	{
        		AlertDialog.Builder builder = new AlertDialog.Builder( context );
            	builder.setTitle( "Filtro" );
            	
            	LayoutInflater li = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            	if( li==null )
            		return;
            	
            	View view = li.inflate( R.layout.ricerca_segnalazioni_filtro, null );
            	
            	// The radius runs from 100 m to 5000 m in 100 m steps, so the seek bar has 49
            	// positions.
            	final int MIN = 100;
            	final int MAX = 5000;
            	final int STEP = 100;
        
            	//Set selected date into Textview
            	final SimpleDateFormat sdf = new SimpleDateFormat( "dd/MM/yyyy", Locale.getDefault());
            	
            	Calendar c = Calendar.getInstance();
            	// With no previous end date, the end defaults to now.
            	if( l_data_fine==null ) l_data_fine = new Date();
            	
    			c.setTime(l_data_fine);  
    			data_fine = c.getTime();
            	
    			final DatePickerDialog datePickerDialog_fine = new DatePickerDialog( context, new DatePickerDialog.OnDateSetListener()
    	       {
                  	@Override
    				public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) 
    				{	
                  		l_data_fine = getDate( year, monthOfYear, dayOfMonth );
                  		txt_data_fine.setText( sdf.format(l_data_fine) );
    				}
                  }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH ));
    			
    			txt_data_fine = (TextView) view.findViewById( R.id.txt_data_fine );
    			txt_data_fine.setText( sdf.format(l_data_fine) );
    			txt_data_fine.setOnClickListener( new View.OnClickListener() 
    										{            
    												public void onClick(View v) 
    												{        	
    													datePickerDialog_fine.show();			
    												}
    										});
    			
    			// With no previous start date, c still holds the end date, so the default start is
    			// exactly one year before the end.
    			if( l_data_inizio==null )
    			{
    				c.add(Calendar.YEAR, -1 );
    				l_data_inizio = c.getTime();
    			}
    			
    			// Reset so the start picker opens on the start date, whether it was defaulted or
    			// kept.
    			c.setTime(l_data_inizio);  
    			
    			final DatePickerDialog datePickerDialog_inizio = new DatePickerDialog( context, new DatePickerDialog.OnDateSetListener()
    	       {
                  	@Override
    				public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) 
    				{	
                  		l_data_inizio = getDate( year, monthOfYear, dayOfMonth );
                  		txt_data_inizio.setText( sdf.format(l_data_inizio) );
    				}
                  }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH ));
    			
    			txt_data_inizio = (TextView) view.findViewById( R.id.txt_data_inizio );
    			txt_data_inizio.setText( sdf.format(l_data_inizio) );
    			txt_data_inizio.setOnClickListener( new View.OnClickListener() 
    										{            
    												public void onClick(View v) 
    												{        	
    													datePickerDialog_inizio.show();			
    												}
    										});
         
            	// A stored value of 0 (nothing saved yet) falls back to 500 m.
            	if( l_raggio==0 ) l_raggio = 500;
            	
           
            	final TextView txt_raggio = (TextView)view.findViewById( R.id.txt_raggio );
            	// Set by hand because the change listener is attached only after the initial
            	// progress is set.
            	txt_raggio.setText( String.format( Locale.getDefault(), "%dm", l_raggio) );
            	
            	final SeekBar seek_raggio = (SeekBar)view.findViewById( R.id.seek_raggio );
            	// Maps metres to steps, e.g. 500 m gives (500-100)/100 = 4. This runs before
            	// setMax, so it relies on the default maximum of 100 being large enough.
            	seek_raggio.setProgress( (l_raggio-MIN) / STEP );
            	seek_raggio.setMax( (MAX-MIN) / STEP );
            	seek_raggio.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() 
            	{
            		@Override public void onStopTrackingTouch(SeekBar seekBar) {}
            	
            		@Override public void onStartTrackingTouch(SeekBar seekBar) {}
            	
            		@Override
            		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
            		{
                        // Inverse of the mapping above: step 4 gives 100 + 4*100 = 500 m, and step
                        // 49 gives 5000 m.
                        l_raggio = Math.round( MIN + (progress * STEP) );
                        txt_raggio.setText( String.format( Locale.getDefault(), "%dm", l_raggio) );
                    }
                });
            	
                builder.setView( view );
                
                builder.setPositiveButton( "Ricerca", new DialogInterface.OnClickListener()
                {
    					public void onClick(DialogInterface dialog, int whichButton) 
    					{	
          					// The radius becomes the activity field used by the request and is
          					// persisted, so the next dialog reopens with it.
          					SegnalazioniRicercaActivity.this.raggio = l_raggio;
          					Utils.putIntPreference(context, "ricerca_segnalazioni_raggio", raggio );
          					
          					data_inizio = l_data_inizio;
          					data_fine = l_data_fine;
          					ricercaSegnalazioni();
          					dialog.dismiss(); 
    					}
                });						
            	
                builder.setNegativeButton( "Annulla", new DialogInterface.OnClickListener()
                {
    					public void onClick(DialogInterface dialog, int whichButton) 
    					{	
          					dialog.dismiss(); 
    					}
                });						

                Dialog dialog = builder.create();
                dialog.show();
        	}
		});		
    }
    
    Date data_inizio;
    Date data_fine;
    /**
     * Builds local midnight of the given day; month is zero-based as DatePicker supplies it, and
     * year, month and day are passed straight to Calendar.
     */
    public static Date getDate( int year, int month, int dayOfMonth )
    {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        
        return c.getTime();
    }
    
    private void ricercaSegnalazioni()
    {
    	// Without a fix nothing is sent. The fix comes from Global.last_location at creation and
    	// from later "it.torrilia.GPS" broadcasts.
    	if( lastKnownLocationFix==null )
    	{
    		Utils.toastLong(context, handler, "Attendere una coordinata valida");
    		return;
    	}
    		    
    	// The network call runs off the UI thread; everything that touches views goes through
    	// handler.
    	Thread t = new Thread( "" )
    	{
    	   ProgressDialog progress;

  		   public void run() 
  		   {
  		      	// Posted before the request starts, so in the handler queue the dialog is shown
  		      	// before the later cancel runs and progress is set when cancel uses it.
  		      	handler.post( new Runnable() 
  	        	{  
  	        		@Override
  				  	public void run() 
  	        		{
 				  		progress = ProgressDialog.show( context, "", "Caricamento...");
  	        		}
  	        	});
  	      	
	    		try
		  		{
  	    			final double p_lat = lastKnownLocationFix.getLatitude();
  	    			final double p_lon = lastKnownLocationFix.getLongitude(); 
  	    			
   	    			HashMap<String, String> map = new HashMap<String, String>();
  	    			map.put( "p_lat", String.valueOf( p_lat ) ); 
  	    			map.put( "p_lon", String.valueOf( p_lon ) ); 
  	    			map.put( "p_raggio", String.valueOf( raggio ) ); 
  	    			// The fixed times in the patterns widen the range to the whole of both days:
  	    			// from the start of the first day to the last second of the last day.
  	    			map.put( "p_data_inizio", new SimpleDateFormat( "dd/MM/yyyy 00:00:00", Locale.getDefault() ).format( data_inizio ));
  	    			map.put( "p_data_fine", new SimpleDateFormat( "dd/MM/yyyy 23:59:59", Locale.getDefault() ).format( data_fine ));
  	    			
  	    	  		WebServiceResponse resp = new EvoWebService(context).CALL_WS_JSON("SEGNALAZIONI_GET_ZONA", map );
		  				
    				// A transport failure shows resp.response; a server-side error comes back as
    				// an "error" key in the JSON. If neither "error" nor "segnalazioni" is
    				// present, nothing is shown.
    				if( resp.error )
	    			{
    					Utils.genericAlert(context, handler, "Errore", resp.response);
	    			}
    	  			else if( resp.json.has("error") )
	    			{
    	  				Utils.genericAlert(context, handler, "Errore", resp.json.getString( "error" ));
	    			}
    	  			else if( resp.json.has("segnalazioni") )
    				{
    	  				JSONArray segnalazioni = resp.json.getJSONArray( "segnalazioni" );
    			   	  	// Both pages receive the same array, and the map also receives the search
    			   	  	// centre and radius so it can draw the searched area.
    			   	  	fragment_1.updateLista( segnalazioni );
    	  				fragment_2.updateMappa( segnalazioni, raggio, p_lat, p_lon);
    				}
	    			
		  		}
		    	catch( Exception e )
		    	{
					// JSON and other exceptions land here, and the progress dialog is still
					// cancelled below because the cancel post comes after the try.
					Utils.gestioneEccezioni(context, e);
		    	}
	    
    	  		handler.post( new Runnable() 
				{  
					@Override
	      			public void run() {progress.cancel();}
				});
    	  	}				
  		};			
  		t.start();
    }
    
    @Override
    public void gestioneAzioni( final JSONObject item, final int source )
    {
    	handler.post( new Runnable()
    	{
    		@Override
    		public void run() 
    		{
    			try
    			{
    				AlertDialog.Builder builder = new AlertDialog.Builder( context );
    		    	
    				LayoutInflater li = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    				if( li==null )
    					return;
    				
    				View view = li.inflate( R.layout.segnalazioni_detail_item, null );
    				
    				TextView txt_dataora = (TextView)view.findViewById( R.id.txt_dataora );
    				txt_dataora.setText( item.getString("dataora") );

    				SimpleDateFormat format = new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss", Locale.getDefault() );
    				// The timestamp is parsed in the default locale and timezone. A missing key or
    				// a different format throws, and the catch then reports it with no dialog
    				// shown.
    				long dataora_ms = format.parse( item.getString("dataora") ).getTime();
    				// Elapsed time in whole days, rounded to nearest: a report 36 hours old gives
    				// 1.5, which rounds to 2.
    				float l_diff = Math.round((System.currentTimeMillis() - dataora_ms) / 1000f / 60 / 60 / 24);
    				
    				TextView txt_dataora2 = (TextView)view.findViewById( R.id.txt_dataora2 );
    				txt_dataora2.setText( String.format( Locale.getDefault(), "%d giorni", (long)l_diff) );
    				
    				TextView txt_evento = (TextView)view.findViewById( R.id.txt_evento );
    				txt_evento.setText( item.getString("evento") );
    				
    				TextView txt_indirizzo = (TextView)view.findViewById( R.id.txt_indirizzo );
    				txt_indirizzo.setText( item.getString("indirizzo") ); 	
    				
    				TextView txt_note = (TextView)view.findViewById( R.id.txt_note );
    				// Unlike optString, getString throws when "note" is absent, so the note key is
    				// required.
    				if( item.getString("note").equals("") )
    					txt_note.setVisibility( View.GONE);
    				else
    				{
    					txt_note.setText( item.getString("note") ); 	
    					txt_note.setVisibility( View.VISIBLE);
    				}
    				
    				ImageView img_segnalazione = (ImageView)view.findViewById( R.id.img_segnalazione );
    				
    				String dato = item.getString("dato");
    				// Only values containing ".jpg" are treated as images, loaded from a
    				// per-client remote path and cached on disk; anything else hides the image
    				// view.
    				if( dato.contains( ".jpg" ) )
    				{
    					Glide.with( context)
    					.load( "https://media.gps-vendor.example/" + Utils.getIdCliente(context) + "/" + dato )
    					.diskCacheStrategy( DiskCacheStrategy.ALL )
    					.into( img_segnalazione );

    					img_segnalazione.setVisibility( View.VISIBLE );
    				}
    				else
    					img_segnalazione.setVisibility( View.GONE );
    				
    				LinearLayout ll_colore = (LinearLayout)view.findViewById( R.id.ll_colore );
    				// optString returns "" when the key is missing, and parseColor then fails on
    				// "#", which the catch below handles.
    				ll_colore.setBackgroundColor( Color.parseColor( "#" + item.optString("colore_shape") ) );
    				
    				TextView txt_stato_chiamata = (TextView)view.findViewById( R.id.txt_stato_chiamata );
    				int id_chiamata = item.optInt( "id_chiamata" );
    				// optInt defaults to 0, so a report without a call id shows "IN ATTESA". A
    				// status outside 0 to 6 leaves the label as the layout defines it.
    				if( id_chiamata>0 )
    				{
    					int stato_chiamata = item.optInt( "stato_chiamata" );
        				switch( stato_chiamata )
        				{
        					case 0: txt_stato_chiamata.setText( "DA INOLTRARE" ); txt_stato_chiamata.setTextColor( getResources().getColor( R.color.rosso_chiaro ) ); break;
        					case 1: txt_stato_chiamata.setText( "INOLTRATA" ); txt_stato_chiamata.setTextColor( getResources().getColor( R.color.blu_chiaro ) ); break;
        					case 2: txt_stato_chiamata.setText( "IN ESECUZIONE" ); txt_stato_chiamata.setTextColor( getResources().getColor( R.color.giallo ) ); break;
        					case 3: txt_stato_chiamata.setText( "TERMINATA" ); txt_stato_chiamata.setTextColor( getResources().getColor( R.color.verde_chiaro ) ); break;
        					case 4: txt_stato_chiamata.setText( "ANNULLATA" ); txt_stato_chiamata.setTextColor( getResources().getColor( R.color.grigio_scuro ) ); break;
        					case 5: txt_stato_chiamata.setText( "DA VERIFICARE" ); txt_stato_chiamata.setTextColor( getResources().getColor( R.color.arancione ) ); break;
        					case 6: txt_stato_chiamata.setText( "PRESA IN CARICO" ); txt_stato_chiamata.setTextColor( getResources().getColor( R.color.viola_chiaro ) ); break;
        				}
    				}
    				else
    				{
    					txt_stato_chiamata.setText( "IN ATTESA" );
    					txt_stato_chiamata.setTextColor( getResources().getColor( R.color.blu_1 ) );
    				}
    				
                    builder.setView( view );
                    
                    builder.setNegativeButton( "Annulla", new DialogInterface.OnClickListener()
                    {
        					public void onClick(DialogInterface dialog, int whichButton) 
        					{	
        						dialog.dismiss(); 
        					}
                    });
                    		
                    // From the map page the button would be redundant, so it is added only for
                    // other sources.
                    if( source!=SOURCE_MAPPA )
                    {
	                    builder.setNeutralButton( "Mappa", new DialogInterface.OnClickListener() 
	                    {
	    					public void onClick(DialogInterface dialog, int whichButton) 
	    					{	
	    						// Index 1 is the map page; switching first makes the map visible
	    						// before it centres on the report.
	    						myPager.setCurrentItem(1);			
	    						fragment_2.centraSegnalazione( item );
	    						dialog.dismiss(); 
	    					}
	                    });		
                    }
                    
                    builder.create().show();
    			}
    			catch( Exception e )
    			{ 
    				Utils.gestioneEccezioni(context, e);
    			}
    		}
    	});
    }
    
	/**
	 * Replaces the fix with the "locationFix" extra of each matching broadcast; the action is
	 * compared ignoring case.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if (action==null)
				return;
			
			if( action.equalsIgnoreCase("it.torrilia.GPS") )
			{
    			lastKnownLocationFix = intent.getParcelableExtra("locationFix");
   			}
		}
	};
    
	/**
	 * Serves the given fragments by position. FragmentPagerAdapter calls getItem only when the
	 * manager holds no fragment for that position, and getCount follows the list's current size.
	 */
	private static class PagerAdapter extends FragmentPagerAdapter
	{
		  private final List<Fragment> fragments;
		 
		  public PagerAdapter( FragmentManager fm, List<Fragment> fragments )
		  {
		    super(fm);
		    // Keeps the caller's list itself, so fragments added to it later are seen by getItem
		    // and getCount.
		    this.fragments = fragments;
		  }

		  @Override
		  public Fragment getItem(int position)
		  {
		    return this.fragments.get(position);
		  }

		  @Override
		  public int getCount() 
		  {
		    return this.fragments.size();
		  }
	}
}
