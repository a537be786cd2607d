/*
 * Lists the rows from DatabaseHelper.getFoto by their DATO column and shows a row's image below
 * the list when it is tapped. id_foto keeps each row's id (column 0) at the same index as its
 * name, so a list position maps back to its row. Showing a photo runs the same query again and
 * scans for the matching id. Only that row's FOTO blob is decoded.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Service menu screen listing the photos still waiting to be sent (table "foto"): their names,
 * and a tap shows the photo.
 */
public class FotoCheck extends Activity {

    private Context context;
    /**
     * Parallel to the names list built in onCreate; both lists are filled in the same cursor
     * order.
     */
    private final ArrayList<Long> id_foto = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        try {
            setTheme(Global.THEME);
            setContentView(R.layout.fotocheck);
            setTitle("Controllo foto");

            ArrayList<String> nomi = new ArrayList<>();
            // try-with-resources closes the cursor even when reading a row fails.
            try (Cursor cursor = DatabaseHelper.getInstance(context).getFoto()) {
                while (cursor.moveToNext()) {
                    id_foto.add(cursor.getLong(0));
                    nomi.add(cursor.getString(cursor.getColumnIndex(DatabaseHelper.TableFoto.DATO)));
                }
            }
            ((TextView) findViewById(R.id.txt_fotocheck_numero)).setText("Foto da trasmettere: " + nomi.size());

            ListView lv_foto = findViewById(R.id.lv_fotocheck);
            lv_foto.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, nomi));
            // The position indexes id_foto directly, because the adapter shows the names in the
            // same order.
            lv_foto.setOnItemClickListener((parent, view, position, id) -> mostraFoto(id_foto.get(position)));
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void mostraFoto(long id) {
        // No blob is kept from onCreate; the query is read again and rows with other ids are
        // skipped.
        try (Cursor cursor = DatabaseHelper.getInstance(context).getFoto()) {
            while (cursor.moveToNext()) {
                if (cursor.getLong(0) != id)
                    continue;
                byte[] bytes = cursor.getBlob(cursor.getColumnIndex(DatabaseHelper.TableFoto.FOTO));
                // A null blob and bytes that do not decode both end as a null bitmap.
                Bitmap bitmap = bytes != null ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
                ImageView img_foto = findViewById(R.id.img_fotocheck);
                if (bitmap == null) {
                    Utils.toastShort(context, null, "Foto non leggibile");
                    // Hiding the view keeps a previously shown photo from staying on screen for
                    // the wrong row.
                    img_foto.setVisibility(View.GONE);
                } else {
                    img_foto.setImageBitmap(bitmap);
                    img_foto.setVisibility(View.VISIBLE);
                }
                // Stops at the first row with the id. If no row matches, the screen is left
                // unchanged.
                return;
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }
}
