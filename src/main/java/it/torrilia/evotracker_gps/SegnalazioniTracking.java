/*
 * An activity where the user marks up to 25 numbered points on a Google map, either at the latest
 * GPS fix or by long-pressing the map, and returns them as a line ("Tratto") or an area ("Area").
 * onCreate wires the buttons, checks Google Play services and asks for the map asynchronously.
 * When the map is ready, it installs the marker listeners, registers the GPS receiver and opens
 * the type dialog, which leads to the mode dialog. g_marker_list is the working state: every
 * change calls updateMap, which rebuilds g_coordinate_tracking from the marker positions and
 * redraws the shape, and termina sends those coordinates back to the caller.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;

public class SegnalazioniTracking extends FragmentActivity {
    Context context;

    /**
     * Item id of the single options-menu entry, matched in onOptionsItemSelected.
     */
    final int MENU_MAP = 1;

    /**
     * Stays null until the first usable GPS broadcast arrives; the receiver uses that null to
     * detect its first fix.
     */
    private Location lastKnownLocationFix;

    GoogleMap map;

    LocationActionBar locationActionBar;

    Marker user_marker;

    LinearLayout ll_action;

    /**
     * Derived list, rebuilt in marker order by each updateMap run; the back and "termina" handlers
     * and termina read its size to decide whether there is a track.
     */
    private final ArrayList<LatLng> g_coordinate_tracking = new ArrayList<>();

    /**
     * The point markers in order; a marker's position in the list is the number shown on its icon
     * (index 0 shows "1").
     */
    private final ArrayList<Marker> g_marker_list = new ArrayList<>();

    /**
     * These stay null while there are no points; updateMap creates, updates or removes them.
     */
    Polygon g_polygon;
    Polyline g_polyline;

    /**
     * Set from the index picked in the type dialog: index 0 is TIPO_TRATTO and index 1 is
     * TIPO_AREA.
     */
    private int g_tipo_segnalazione = 0;
    private final int TIPO_TRATTO = 0;
    private final int TIPO_AREA   = 1;

    /**
     * Set from the index picked in the mode dialog: index 0 is MODO_GPS and index 1 is
     * MODO_MANUALE.
     */
    private int g_modo_segnalazione = 0;
    private final int MODO_GPS = 0;
    private final int MODO_MANUALE = 1;

    private Button btn_tracking;

    // true once the GPS receiver has been registered in onMapReady
    private boolean receiverRegistered = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try
        {
            setTheme(Global.THEME);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.segnalazioni_map);
            context = this;
            locationActionBar = new LocationActionBar(context, "Segnalazioni");
            ll_action = (LinearLayout) findViewById(R.id.ll_action);
            // Hidden until a mode is chosen in richiediModalita.
            ll_action.setVisibility(View.GONE);
            btn_tracking = (Button) findViewById(R.id.btn_tracking);
            btn_tracking.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // lastKnownLocationFix cannot be null here, because the button stays disabled
                    // until the receiver's first fix enables it.
                    addMarker(new LatLng(lastKnownLocationFix.getLatitude(), lastKnownLocationFix.getLongitude()));
                }
            });
            btn_tracking.setEnabled(false);

            Button btn_reset = (Button) findViewById(R.id.btn_reset);
            btn_reset.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The reset confirmation removes every point marker from the map and empties
                    // the list; updateMap then sees zero points and removes the line or polygon.
                    Utils.genericQuest(context, handler, "RESET", "Vuoi cancellare il tracciato attuale?", new Runnable() {
                        public void run() {
                            for (Marker m : g_marker_list)
                            {
                                m.remove();
                            }
                            g_marker_list.clear();
                            updateMap();
                        }
                    }, new Runnable() {
                        public void run() {

                        }
                    });
                }
            });

            Button btn_termina = (Button) findViewById(R.id.btn_termina);
            btn_termina.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The confirmation only appears when there are points to lose; with none,
                    // termina just closes the activity.
                    if (g_coordinate_tracking.size() > 0)
                    {
                        Utils.genericQuest(context, handler, "TERMINA", "Confermi il tracciato attuale?", new Runnable() {
                            public void run() {
                                termina();
                            }
                        }, new Runnable() {
                            public void run() {

                            }
                        });
                    }
                    else
                    {
                        termina();
                    }
                }
            });

            int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            if (status != ConnectionResult.SUCCESS) {
                // Request code 10 is passed with the error dialog; on this path the map is never
                // requested, so nothing else on the screen happens.
                Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(SegnalazioniTracking.this, status, 10);
                if (dialog != null) {
                    dialog.show();
                }
            } else {
                // Posting delays the fragment lookup until after onCreate returns, by which point
                // the layout's map fragment can be found.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
                        if (fragment == null) return;
                        fragment.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap p_map) {
                                map = p_map;
                                map.setMyLocationEnabled(false);
                                map.setMapType(Utils.getPreference(context).getInt("segnalazioni_map_mode", GoogleMap.MAP_TYPE_HYBRID));
                                // Every drag event redraws the shape, so the line or area follows
                                // the marker while it moves.
                                map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                                    @Override
                                    public void onMarkerDragStart(Marker marker)
                                    {
                                        updateMap();
                                    }

                                    @Override
                                    public void onMarkerDrag(Marker marker)
                                    {
                                        updateMap();
                                    }

                                    @Override
                                    public void onMarkerDragEnd(Marker marker)
                                    {
                                        updateMap();
                                    }
                                });
                                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                                    @Override
                                    public boolean onMarkerClick(final Marker marker)
                                    {
                                        // Markers without a tag and the user's own "U" marker keep
                                        // the map's default click behavior; only point markers
                                        // (tag "punto") offer deletion.
                                        if (marker.getTag() == null) return false;
                                        if (marker.getTag().equals("user")) return false;

                                        Utils.genericQuest(context, handler, "ELIMINAZIONE", "Vuoi eliminare il segnaposto?", new Runnable() {
                                            public void run() {
                                                // The loop stops right after the removal, because
                                                // going on iterating a list that was just modified
                                                // would throw ConcurrentModificationException.
                                                for (Marker m : g_marker_list)
                                                {
                                                    if (m.equals(marker))
                                                    {
                                                        m.remove();
                                                        g_marker_list.remove(m);
                                                        break;
                                                    }
                                                }
                                                // Renumbers the remaining points so the labels stay
                                                // consecutive. For example, deleting "2" from 1,2,3
                                                // relabels the old "3" as "2".
                                                for (int k =0;k<g_marker_list.size();k++)
                                                {
                                                    String num = String.valueOf(k+1);
                                                    IconGenerator generator = new IconGenerator(context);
                                                    generator.setStyle(IconGenerator.STYLE_RED);
                                                    Bitmap bm = generator.makeIcon(num);

                                                    g_marker_list.get(k).setIcon(BitmapDescriptorFactory.fromBitmap(bm));
                                                    g_marker_list.get(k).setSnippet(num);
                                                }
                                                updateMap();
                                            }
                                        }, new Runnable() {
                                            public void run() {

                                            }
                                        });
                                        // Returning false still lets the map run its default click
                                        // handling after the question is shown.
                                        return false;
                                    }
                                });
                                // The receiver is registered only once the map exists, because its
                                // handler draws on the map; RECEIVER_NOT_EXPORTED limits delivery
                                // to broadcasts from this app.
                                ContextCompat.registerReceiver(SegnalazioniTracking.this, receiver, new IntentFilter("it.torrilia.GPS"), ContextCompat.RECEIVER_NOT_EXPORTED);
                                // onDestroy checks this flag because unregistering a receiver that
                                // was never registered throws.
                                receiverRegistered = true;

                                // The flow continues with the type dialog, then the mode dialog.
                                richiediTipologia();
                            }
                        });

                    }
                });
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // If Play services were missing or the map never loaded, the receiver was never registered
        // and is skipped here.
        if (receiver != null && receiverRegistered)
        {
            unregisterReceiver(receiver);
            receiverRegistered = false;
        }
        locationActionBar.stop();
    }

    @Override
    public void onBackPressed()
    {
        try
        {
            // With no points there is nothing to lose, so the activity closes without asking. No
            // result is set on this path, so the caller gets RESULT_CANCELED.
            if (g_coordinate_tracking.size() == 0)
            {
                finish();
            }
            else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Attenzione");
                builder.setMessage("Se esci dal modulo perderai il tracciato. Vuoi davvero uscire?");
                builder.setCancelable(true);
                builder.setPositiveButton("Esci", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_MAP, 1, "Tipo mappa");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case MENU_MAP:
                changeMapMode();
                return true;

            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void changeMapMode()
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Tipo mappa").setItems(R.array.map_type_str, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // R.array.map_type is read as a list parallel to the labels in
                            // R.array.map_type_str: the tapped index picks the numeric map type at
                            // the same position.
                            String[] list = getResources().getStringArray(R.array.map_type);
                            int map_mode = Integer.parseInt(list[which]);
                            // The choice is saved under the key that onMapReady reads, so it is
                            // used on the next visit too.
                            Utils.getPreference(context).edit().putInt("segnalazioni_map_mode", map_mode).apply();
                            // The menu can be used before the map is ready; in that case only the
                            // preference is stored.
                            if (map != null)
                                map.setMapType(map_mode);
                        }
                    });
                    builder.create().show();
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
            }
        });
    }

    private void termina()
    {
        try
        {
            // With points, the type index and the coordinate list go back to the caller as "tipo"
            // and "coordinate". With none, the activity just finishes without setting a result.
            if (g_coordinate_tracking.size() > 0)
            {
                Intent intent = new Intent();
                intent.putExtra("tipo", g_tipo_segnalazione);
                intent.putExtra("coordinate", g_coordinate_tracking);
                setResult(Activity.RESULT_OK, intent);
            }
            finish();
        }
        catch (Exception e)
        {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void updateMap()
    {
        // Runs as a posted task, so it reads the marker list after the current listener or dialog
        // callback has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The coordinates are rebuilt from scratch, so drags, deletions and resets are all
                // picked up the same way.
                g_coordinate_tracking.clear();
                for (Marker m : g_marker_list)
                {
                    g_coordinate_tracking.add(m.getPosition());
                }
                // Only the shape for the chosen type is ever created. Each branch creates the
                // shape on the first point, replaces its points afterwards, and removes it and
                // sets it to null when the list becomes empty.
                switch (g_tipo_segnalazione)
                {
                    case TIPO_TRATTO:
                        if (g_polyline != null)
                        {
                            if (g_coordinate_tracking.size() == 0)
                            {
                                g_polyline.remove();
                                g_polyline = null;
                            }
                            else
                            {
                                g_polyline.setPoints(g_coordinate_tracking);
                            }
                        }
                        else
                        {
                            if (g_coordinate_tracking.size() > 0)
                            {
                                // map is not null here: markers, and so points, can only exist
                                // after onMapReady has set it.
                                g_polyline = map.addPolyline(new PolylineOptions()
                                        .color(Color.RED)
                                        .addAll(g_coordinate_tracking));
                            }
                        }
                        break;
                    case TIPO_AREA:
                        if (g_polygon != null)
                        {
                            if (g_coordinate_tracking.size() == 0)
                            {
                                g_polygon.remove();
                                g_polygon = null;
                            }
                            else
                            {
                                g_polygon.setPoints(g_coordinate_tracking);
                            }
                        }
                        else
                        {
                            if (g_coordinate_tracking.size() > 0)
                            {
                                g_polygon = map.addPolygon(new PolygonOptions()
                                        .strokeColor(Color.RED)
                                        .strokeWidth(3)
                                        .fillColor(Color.argb(75, 255, 0, 0))
                                        .addAll(g_coordinate_tracking));
                            }
                        }
                        break;
                }
            }
        });
    }

    private void richiediTipologia()
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String[] list = { "Tratto", "Area" };
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // This dialog can't be dismissed by tapping outside it: the user must pick a type
                // or press "Annulla", which ends the activity with RESULT_CANCELED.
                builder.setCancelable(false);
                builder.setTitle("Tipo segnalazione");
                builder.setItems(list, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.dismiss();
                        // The list index is stored directly, so the order of the labels must match
                        // TIPO_TRATTO (0) and TIPO_AREA (1).
                        g_tipo_segnalazione = item;
                        richiediModalita();
                    }
                });
                builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    private void richiediModalita()
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String[] list = { "Localizzazione GPS", "Manuale" };
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // Unlike the type dialog, this one can be dismissed without a choice; ll_action
                // then stays hidden.
                builder.setCancelable(true);
                builder.setTitle("Modalit\u00e0 segnalazione");
                builder.setItems(list, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.dismiss();
                        g_modo_segnalazione = item;

                        switch (g_modo_segnalazione)
                        {
                            case MODO_GPS:
                                // GPS mode adds points only through the button, which is enabled
                                // once a fix has arrived. No long-press listener is installed in
                                // this mode.
                                btn_tracking.setVisibility(View.VISIBLE);
                                break;
                            case MODO_MANUALE:
                                btn_tracking.setVisibility(View.GONE);
                                setManualModeHandler();
                                break;
                        }

                        // The action buttons appear only after a mode is chosen.
                        ll_action.setVisibility(View.VISIBLE);
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            try
            {
                final String action = intent.getAction();
                if(action == null) {
                    return;
                }
                if (action.equalsIgnoreCase("it.torrilia.GPS"))
                {
                    // This is computed before the field is overwritten. A broadcast without a
                    // "locationFix" extra returns early, so the next one still counts as the
                    // first.
                    boolean primaRicezione = lastKnownLocationFix == null;

                    Location fix = intent.getParcelableExtra("locationFix");
                    if (fix == null) return;
                    lastKnownLocationFix = fix;

                    final LatLng latLng = new LatLng(lastKnownLocationFix.getLatitude(), lastKnownLocationFix.getLongitude());
                    if (primaRicezione)
                    {
                        IconGenerator generator = new IconGenerator(context);
                        generator.setStyle(IconGenerator.STYLE_BLUE);
                        Bitmap bm = generator.makeIcon("U");

                        // On the first fix, a blue "U" marker is created and tagged "user" so the
                        // click listener ignores it. The camera zooms to two levels below the
                        // maximum over 200 ms, and the GPS button is enabled.
                        user_marker = map.addMarker(new MarkerOptions()
                                .position(latLng)
                                .draggable(false)
                                .icon(BitmapDescriptorFactory.fromBitmap(bm))
                        );
                        user_marker.setTag("user");
                        CameraPosition cx = new CameraPosition(latLng, map.getMaxZoomLevel() - 2f, 0f, 0f);
                        map.animateCamera(CameraUpdateFactory.newCameraPosition(cx), 200, null);
                        btn_tracking.setEnabled(true);
                    }
                    else
                    {
                        // Later fixes only move the existing user marker; the camera does not
                        // follow it.
                        user_marker.setPosition(latLng);
                    }
                }
            }
            catch (Exception e)
            {
                Utils.gestioneEccezioni(context, e);
            }
        }
    };

    private void setManualModeHandler()
    {
        try
        {
            // In manual mode each long press adds a numbered point at the pressed position,
            // subject to the same 25-point limit.
            map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                @Override
                public void onMapLongClick(final LatLng latLng) {
                    addMarker(latLng);
                }
            });
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void addMarker(LatLng latLng)
    {
        // The 25-point limit applies to both modes; at the limit, an alert is shown instead of
        // adding a point.
        if (g_marker_list.size() >= 25)
        {
            Utils.genericAlert(context, handler, "Attenzione", "Non \u00e8 possibile inserire pi\u00f9 di 25 coordinate");
            return;
        }
        // The label is the next position in the list. For example, with 3 points the new marker
        // shows "4", which matches the renumbering done after deletions.
        String num = String.valueOf(g_marker_list.size()+1);
        IconGenerator generator = new IconGenerator(context);
        generator.setStyle(IconGenerator.STYLE_RED);
        Bitmap bm = generator.makeIcon(num);

        Marker marker = map.addMarker(new MarkerOptions()
                .position(latLng)
                .snippet(num)
                .draggable(true)
                .icon(BitmapDescriptorFactory.fromBitmap(bm))
        );
        // The "punto" tag is what lets the click listener offer deletion for this marker.
        marker.setTag("punto");
        g_marker_list.add(marker);
        updateMap();
    }

    /**
     * Used only with post() to run UI work later on the thread that created the activity.
     */
    private final Handler handler = new OwnHandler();

    /**
     * Declared static so it keeps no implicit reference to the activity; messages are ignored
     * because only posted Runnables are used.
     */
    private static class OwnHandler extends Handler { public void handleMessage(Message msg) {} }

}
