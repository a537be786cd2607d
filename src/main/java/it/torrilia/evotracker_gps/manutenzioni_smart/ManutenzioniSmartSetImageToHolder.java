/*
 * Loads an attachment image into an ImageView with Glide and makes a tap open the same file. The
 * URL depends on link_tipo. A value of 2 builds it from the HTTP method, the server_doc and
 * id_cliente preferences and the link, and 1 uses the link as given. Any other value leaves it
 * empty, including a missing field, which optInt reads as 0.
 */
package it.torrilia.evotracker_gps.manutenzioni_smart;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import it.torrilia.evotracker_gps.R;
import it.torrilia.evotracker_gps.Utils;

import org.json.JSONObject;

public class ManutenzioniSmartSetImageToHolder {

    public static void setImageToHolder(Context context, Handler handler, JSONObject obj, ImageView image) {
        String link = obj.optString("link");
        String url = "";
        int tipo_link = obj.optInt("link_tipo");
        switch (tipo_link) {
            case 2:
                url = Utils.getHttpMethod(context) + "://" + Utils.getStringPreference(context, "server_doc") + "/" + Utils.getStringPreference(context, "id_cliente") + "/" + link;
                break;
            case 1:
                url = link;
                break;
            default:
                break;
        }

        final String URL = url;
        // A blue spinning circle is shown while the image loads.
        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
        circularProgressDrawable.setStrokeWidth(5f);
        circularProgressDrawable.setCenterRadius(30f);
        circularProgressDrawable.setColorFilter(ContextCompat.getColor(context, R.color.blu_1), PorterDuff.Mode.SRC_IN);
        circularProgressDrawable.start();

        image.setOnClickListener(v -> {
            Utils.downloadViewFile(context, handler, URL);
        });

        // A failed load shows the 404 image instead.
        RequestBuilder<Drawable> error = Glide.with(context)
                .load(R.drawable.img_404_error);

        // DiskCacheStrategy.ALL keeps both the downloaded and the transformed image on disk, so
        // showing it again avoids a new download.
        RequestBuilder<Drawable> requestBuilder = Glide.with(context)
                .load(URL)
                .placeholder(circularProgressDrawable)
                .error(error)
                .diskCacheStrategy(DiskCacheStrategy.ALL);

        requestBuilder.into(image);
    }
}
