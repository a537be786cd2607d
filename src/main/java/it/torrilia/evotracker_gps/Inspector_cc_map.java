/*
 * Shows a list of non-conformity records as clustered markers on a Google map and fits the camera
 * around them. onCreate checks Google Play services, then posts a lookup of the map fragment. The
 * fragment's async callback stores the map and, if the launching intent carries an "array" extra,
 * hands that list to NonConformitaOnMap. That method builds a ClusterManager whose ClusterRenderer
 * picks an icon per record, wraps each record in a NonConformitaCluster, and collects the bounds
 * used by a delayed camera move. Tapping a single marker builds a text from its record and shows
 * it in an alert.
 */
package it.torrilia.evotracker_gps;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import it.torrilia.type.InspectorCC_Non_Conformita;

import java.util.ArrayList;

/**
 * Visualizzazione delle non conformità su mappa
 */
public class Inspector_cc_map extends FragmentActivity 
{
	/**
	 * Set to this activity in onCreate and later used by the cluster manager, the renderer and the
	 * alerts, so NonConformitaOnMap must run after onCreate.
	 */
	private Context context;
	/**
	 * Null until onMapReady assigns it; NonConformitaOnMap is only called from that callback, so
	 * it always sees a ready map.
	 */
	GoogleMap map;		
	/**
	 * Gathers every marker position in NonConformitaOnMap and is read by the delayed camera
	 * runnable, which is only scheduled when at least one point was added;
	 * LatLngBounds.Builder.build throws on a builder with no points.
	 */
	LatLngBounds.Builder builder;
	ClusterManager<NonConformitaCluster> mClusterManager;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        try 
        {
        	context = this;
            
            setTheme(Global.THEME);
            
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);            
            setContentView(R.layout.map);
        
            // When the services are missing or outdated, the library's error dialog is shown and
            // the map is never set up; otherwise setup continues in the else branch.
            int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
    		if (status != ConnectionResult.SUCCESS) // Google Play Services are not available
    		{ 
    		    int requestCode = 10;
    		    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);
    		    dialog.show();
    		}
    		else // Google Play Services are available
    		{ 
    			// handler belongs to the main thread, so the fragment lookup and getMapAsync run
    			// there once onCreate has returned.
    			handler.post(new Runnable() 
    			{	// Ricerca il frammento e dichiara un callback per quando il frammento	è pronto
    				@Override
    			    public void run() 
    			    {
			            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() 
			            {
			              @Override
			              public void onMapReady(GoogleMap googleMap) 
			              {
			            	// la mappa a questo punto è pronta per l'utilizzo
			            	map = googleMap;
			            	
			                Bundle extras = getIntent().getExtras();
			        		// Without an "array" extra the map stays empty and the camera is not
			        		// moved.
			        		if (extras.containsKey("array"))
			        		{
			        			ArrayList<InspectorCC_Non_Conformita> array_nc = (ArrayList<InspectorCC_Non_Conformita>) extras.get("array");
			        			NonConformitaOnMap(array_nc);
                            }
			              }
			            });
    			    }
    			});            
    		}		
        } 
        catch (Exception ex) {}
   	}
	
	/**
	 * A no-argument Handler binds to the thread that builds the activity, the main thread; here it
	 * only posts runnables and is passed to Utils.genericAlert, so handleMessage does nothing.
	 */
	private Handler handler = new Handler() 
    {
        @Override
        public void handleMessage(Message msg) {}
    };

    public Handler mHandler = new Handler() 
    {
        @Override
        public void handleMessage(Message msg) 
        {
            int what = msg.what;
        }
    };

    @Override
	public void onPause()
	{
		super.onPause();
	}
    
    /**
     * Marker renderer for single non-conformities: it renders two 32×32 icons once and picks one
     * per item from its Chiusa flag.
     */
    private class ClusterRenderer extends DefaultClusterRenderer<NonConformitaCluster> 
    {
    	BitmapDescriptor icon_nc_chiusa;
    	BitmapDescriptor icon_nc_non_chiusa;
    	
    	public ClusterRenderer(Context context, GoogleMap map, ClusterManager clusterManager) 
    	{
    		super(context, map, clusterManager);
    		
    		// Icona marker non_conformita
    		Bitmap bmp = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
    		// The drawable is stretched to fill the bitmap and drawn into it, then wrapped as a
    		// BitmapDescriptor; the second icon repeats these steps on a new bitmap.
    		Drawable d = getResources().getDrawable(R.drawable.non_conformita_map_chiusa);
    		d.setBounds (0, 0, bmp.getWidth(), bmp.getHeight());
    		Canvas canvas = new Canvas(bmp);
    		d.draw(canvas);
    		icon_nc_chiusa = BitmapDescriptorFactory.fromBitmap(bmp);
    		
    		bmp = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
    		Drawable d2 = getResources().getDrawable(R.drawable.non_conformita_map_non_chiusa);
    		d2.setBounds (0, 0, bmp.getWidth(), bmp.getHeight());
    		Canvas canvas2 = new Canvas(bmp);
    		d2.draw(canvas2);    		
    		icon_nc_non_chiusa = BitmapDescriptorFactory.fromBitmap(bmp);
        }
    	@Override
    	protected void onBeforeClusterItemRendered(NonConformitaCluster non_conformita, MarkerOptions markerOptions) 
    	{
    		// Called for each item before its marker is added; records with Chiusa true get the
    		// closed icon, every other record the open one.
    		if (non_conformita.getItem().Chiusa)
    			markerOptions.icon(icon_nc_chiusa);
    		else
    			markerOptions.icon(icon_nc_non_chiusa);
        }
    }
    
	/**
	 * Disegna array di non conformità sulla mappa
	 * @param array_nc
	 */
    private void NonConformitaOnMap(ArrayList<InspectorCC_Non_Conformita> array_nc) 
	{
		try 
		{
			// A new builder and cluster manager are made on each call, so bounds and items from an
			// earlier call are not carried over.
			builder = new LatLngBounds.Builder();
			
			// Initialize the manager with the context and the map.
            mClusterManager = new ClusterManager<NonConformitaCluster>(context, map);
            // Point the map's listeners at the listeners implemented by the cluster manager.
            mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<NonConformitaCluster>() 
            {
                // Returning false leaves the tap unconsumed, so the map's default marker-click
                // handling still runs after this listener.
                public boolean onClusterClick(Cluster<NonConformitaCluster> cluster) 
                {
                    clusterInfobox(cluster);
        	            
        	            return false;
                }	
			});
            // Same as for clusters: returning false lets the default marker-click handling
            // continue after the alert is requested.
            mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<NonConformitaCluster>() 
            {
                @Override
                public boolean onClusterItemClick(NonConformitaCluster cluster) 
                {
                	clusterItemInfobox(cluster);
                	return false;
                }
            });
            mClusterManager.setRenderer(new ClusterRenderer(context, map, mClusterManager));
        	
            // The cluster manager re-clusters when the camera stops and receives marker taps,
            // which is what makes the two click listeners above fire.
            map.setOnCameraIdleListener(mClusterManager);
			map.setOnMarkerClickListener(mClusterManager);
        
			for (int i = 0; i < array_nc.size(); i++)
			{
				InspectorCC_Non_Conformita item = array_nc.get(i);

				// Coordinate is "lat,lng" text split on the comma, so "45.1,7.6" gives lat 45.1
				// and lng 7.6. A value without a comma or with non-numeric parts throws, the catch
				// ends the loop, earlier items stay on the map and the zoom is not scheduled.
				double lat = Double.valueOf(item.Coordinate.split(",")[0]);
				double lng = Double.valueOf(item.Coordinate.split(",")[1]);

				// dati
				NonConformitaCluster offsetItem = new NonConformitaCluster(lat, lng, item);
				mClusterManager.addItem(offsetItem);
  
				// Every added marker widens the bounds, so the final box holds all of them.
				builder.include(offsetItem.getPosition());
			}
			
			// Zoom to markers
			if (array_nc.size() > 0)
            handler.postDelayed(new Runnable() 
	        {
	            @Override
	            public void run() 
	            {
	            	// Runs 500 ms after scheduling and animates to the smallest box holding all
	            	// markers, with 100 pixels of padding on each side.
	            	CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 100);
	            	map.animateCamera(cameraUpdate);
	            }
	        }, 500);
		}
		catch (Exception ex) {}
	}
    
    /**
     * Singolo cluster di non conformità
     */
	public class NonConformitaCluster implements ClusterItem
	{
		/**
		 * Fixed at construction; the clustering library reads it through getPosition to place and
		 * group the marker.
		 */
		private LatLng mPosition;
		private InspectorCC_Non_Conformita item;
		
		public NonConformitaCluster(double lat, double lng, InspectorCC_Non_Conformita item)
		{
			mPosition = new LatLng(lat, lng);
			this.item = item;
		}
		
		@Override
		public LatLng getPosition() 
		{
			return mPosition;
		}
		
		public InspectorCC_Non_Conformita getItem()
		{
			return this.item;
		}
		
		/**
		 * Null title and snippet give the marker no default info-window text; the details appear
		 * through clusterItemInfobox instead.
		 */
		@Override
		public String getTitle() 
		{
			return null;
		}
		
		@Override
		public String getSnippet() 
		{
			return null;
		}
	}
	
    /**
     * Click su singolo non_conformità
     * @param cluster
     */
	protected void clusterItemInfobox(NonConformitaCluster cluster)
	{
	    try 
	    {       	
	        // Builds the alert body: DataOra "d", Indirizzo "v", Descrizione "x" and Motivazione
	        // "y" give "d\nv\n\nx\n\ny\n", while an empty Motivazione drops the last block. A null
	        // Motivazione throws, and the catch only logs it, so no alert appears.
	        InspectorCC_Non_Conformita item = cluster.getItem();
	        
	        // Creazione stringa di note
	        StringBuilder sb = new StringBuilder();        
	        sb.append(item.DataOra + "\n");
	        sb.append(item.Indirizzo + "\n\n");
	        sb.append(item.Descrizione + "\n");
	        if (!item.Motivazione.equalsIgnoreCase(""))
		        sb.append("\n" + item.Motivazione + "\n");
	
	        // VIsualizza dialogo 
	        Utils.genericAlert(context, handler, "Non Conformità", sb.toString());
	            
		} catch (Exception ex) {Log.d("", "");}
	}

    /**
     * Click su cluster di non conformità
     * @param cluster
     */
	protected void clusterInfobox(Cluster<NonConformitaCluster> cluster)
	{
	}

}
