/*
 * Shows only the image entries (.jpg, .png, .gif) of a document list, as square thumbnails in a
 * RecyclerView. The constructor filters once with getOnlyImages, and arrayList and
 * arrayListFiltered start as that result. Rows bind from arrayListFiltered, which setItems
 * replaces, while the lazily built filter receives arrayList. Each thumbnail is loaded through
 * ManutenzioniSmartSetImageToHolder using the adapter's context and handler.
 */
package it.torrilia.evotracker_gps.manutenzioni_smart;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.torrilia.evotracker_gps.R;
import it.torrilia.evotracker_gps.Utils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class CustomDocumentiImmaginiAdapter extends RecyclerView.Adapter<CustomDocumentiImmaginiAdapter.ViewHolder> implements Filterable {

    ArrayList<JSONObject> arrayList;
    ArrayList<JSONObject> arrayListFiltered;

    ManutenzioniSmartDocCustomFilter filter;
    Context context;
    Handler handler;

    // Provide a suitable constructor (depends on the kind of dataset)
    public CustomDocumentiImmaginiAdapter(Context context, Handler handler, ArrayList<JSONObject> arrayList) {
        this.context=context;
        this.handler=handler;
        // Entries without an image extension never reach this adapter, so the filter and every
        // bound row work only on images.
        this.arrayListFiltered=this.arrayList=getOnlyImages(arrayList);
    }

    // Create new views (invoked by the layout manager)
    @NonNull
    @Override
    public CustomDocumentiImmaginiAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(context).inflate(R.layout.gallery_thumb,parent,false);
        return new ViewHolder(view);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(@NonNull CustomDocumentiImmaginiAdapter.ViewHolder holder, int position) {
        holder.setImage(arrayListFiltered.get(position));
    }


    @Override
    public int getItemCount() {
        return arrayListFiltered.size();
    }

    private ArrayList<JSONObject> getOnlyImages(ArrayList<JSONObject> arrayListOrg){
        ArrayList<JSONObject> arrayListForFilter=new ArrayList<>();
        for (JSONObject obj: arrayListOrg) {
            String link=obj.optString("link");
            String ext="";
            if(link.lastIndexOf(".")>-1) {
                // Lowercasing with Locale.ROOT makes "A.JPG" match ".jpg" whatever the device
                // language, since lowercasing under some locales can change letters.
                ext = link.substring(link.lastIndexOf(".")).toLowerCase(Locale.ROOT);
            }

            //Mantengo le immagini
            if(ext.equals(".jpg") || ext.equals(".png") || ext.equals(".gif")){
                arrayListForFilter.add(obj);
            }
        }

        return arrayListForFilter;
    }

    // Provide a reference to the views for each data item
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        RelativeLayout rl_container;

        public ViewHolder(@NonNull View item) {
            super(item);
            image=(ImageView) item.findViewById(R.id.iv_thumb);
            rl_container=(RelativeLayout) item.findViewById(R.id.rl_container);

            float dpWidth  = Utils.getWidthDp(context);
            // The thumbnail side is a third of the screen width in dp, converted to pixels, minus
            // 6 dp in pixels. For example, a 360 dp wide screen gives dpToPx(120) minus dpToPx(6).
            // The size is computed once per holder, not on each bind.
            int lato = Utils.dpToPx(context, Math.round(dpWidth/3))-Utils.dpToPx(context, 6);

            // Both the image and its container are set to the same side, so each cell is square.
            image.getLayoutParams().height=lato;
            image.getLayoutParams().width=lato;
            rl_container.getLayoutParams().height=lato;
            rl_container.getLayoutParams().width=lato;
        }

        public void setImage(JSONObject doc) {
            ManutenzioniSmartSetImageToHolder.setImageToHolder(context, handler, doc, image);
        }

    }

    @Override
    public Filter getFilter() {
        if(filter==null){
            // Unlike the document adapter, no document type is passed to this filter.
            filter=new ManutenzioniSmartDocCustomFilter(arrayList, this);
        }

        return filter;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setItems(ArrayList<JSONObject> arrayList){
        // Replaces only the displayed list and redraws every row. arrayList, the list the filter
        // was built with, is left unchanged.
        this.arrayListFiltered = arrayList;
        notifyDataSetChanged();
    }
}
