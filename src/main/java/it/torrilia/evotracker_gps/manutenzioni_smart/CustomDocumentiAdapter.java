/*
 * Shows a document list in a RecyclerView, one row per JSON entry, each with an icon or a short
 * extension label and a tap action. The constructor runs getOnlyFiles once, and both arrayList and
 * arrayListFiltered start as that same result. onBindViewHolder and getItemCount read only
 * arrayListFiltered, which setItems replaces. getFilter lazily builds a
 * ManutenzioniSmartDocCustomFilter over arrayList with the adapter's type. On each bind,
 * ViewHolder.setDoc picks the icon from the extension of the entry's link. It then wires the row
 * either to open a URL or to download the file from the configured document server.
 */
package it.torrilia.evotracker_gps.manutenzioni_smart;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;

import it.torrilia.evotracker_gps.R;
import it.torrilia.evotracker_gps.Utils;

import java.util.ArrayList;

import org.json.JSONObject;

public class CustomDocumentiAdapter extends RecyclerView.Adapter<CustomDocumentiAdapter.ViewHolder> implements Filterable {

    ArrayList<JSONObject> arrayList;
    ArrayList<JSONObject> arrayListFiltered;

    ManutenzioniSmartDocCustomFilter filter;
    Context context;
    Handler handler;
    /**
     * Defaults to TUTTI and is changed only by the four-argument constructor. It is read just
     * once, when the filter is first created.
     */
    ManutenzioniSmartListaDocumenti.TIPO_DOCUMENTI type=ManutenzioniSmartListaDocumenti.TIPO_DOCUMENTI.TUTTI;

    // Provide a suitable constructor (depends on the kind of dataset)
    public CustomDocumentiAdapter(Context context, Handler handler, ArrayList<JSONObject> arrayList) {
        this.context=context;
        this.handler=handler;
        // With a null extension, getOnlyFiles keeps every entry, images included, because each of
        // its skip rules requires a non-null extension.
        this.arrayListFiltered=this.arrayList=getOnlyFiles(arrayList,null);
    }

    public CustomDocumentiAdapter(Context context, Handler handler, ArrayList<JSONObject> arrayList, String extension) {
        this.context=context;
        this.handler=handler;
        this.arrayListFiltered=this.arrayList=getOnlyFiles(arrayList,extension);

        // Any extension other than ".pdf" or ".other" leaves type at TUTTI, although the list has
        // already been narrowed to that extension.
        if(".pdf".equalsIgnoreCase(extension)){
            type=ManutenzioniSmartListaDocumenti.TIPO_DOCUMENTI.PDF;
        }
        else if(".other".equalsIgnoreCase(extension)){
            type=ManutenzioniSmartListaDocumenti.TIPO_DOCUMENTI.ALTRO;
        }

    }

    // Create new views (invoked by the layout manager)
    @NonNull
    @Override
    public CustomDocumentiAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(context).inflate(R.layout.custom_documento_adapter,parent,false);
        return new ViewHolder(view);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(@NonNull CustomDocumentiAdapter.ViewHolder holder, int position) {
        holder.setDoc(arrayListFiltered.get(position));
    }

    @Override
    public int getItemCount() {
        return arrayListFiltered.size();
    }

    /**
     * Each entry's extension is the text from the last dot of its link onward, dot included. For
     * example, "doc/a.PDF" gives ".PDF", and a link without a dot gives "". All comparisons ignore
     * case.
     */
    private ArrayList<JSONObject> getOnlyFiles(ArrayList<JSONObject> arrayListOrg, String extension){
        ArrayList<JSONObject> arrayListForFilter=new ArrayList<>();
        for (JSONObject obj: arrayListOrg) {
            String link=obj.optString("link");
            String ext="";
            if(link.lastIndexOf(".")>-1) {
                ext = link.substring(link.lastIndexOf("."));
            }

            //Escludo le immagini
            if((ext.equalsIgnoreCase(".jpg") || ext.equalsIgnoreCase(".png") || ext.equalsIgnoreCase(".gif")) && extension!=null){
                continue;
            }
            //Escludo i pdf se cerco solo 'altro'
            else if(extension!=null && extension.equalsIgnoreCase(".other") && ext.equalsIgnoreCase(".pdf")){
                continue;
            }
            //Tengo quello per cui ho fatto il filtro
            else if(extension!=null && !extension.equalsIgnoreCase(".other") && !extension.equalsIgnoreCase(ext)){
                continue;
            }

            arrayListForFilter.add(obj);
        }

        return arrayListForFilter;
    }

    /**
     * Returns null for any extension without a dedicated icon. setDoc takes null as the cue to
     * show the link icon or the text placeholder instead.
     */
    private Drawable getIconByType(String ext){
        Drawable drawable = null;

        if(".pdf".equalsIgnoreCase(ext)){
            drawable = ContextCompat.getDrawable(context, R.drawable.ext_pdf);
        }
        else if(".doc".equalsIgnoreCase(ext) || ".docx".equalsIgnoreCase(ext)){
            drawable = ContextCompat.getDrawable(context, R.drawable.ext_doc);
        }
        else if(".xls".equalsIgnoreCase(ext) || ".xlsx".equalsIgnoreCase(ext)){
            drawable = ContextCompat.getDrawable(context, R.drawable.ext_xls);
        }

        return drawable;
    }

    // Provide a reference to the views for each data item
    public class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout ll_item;
        ShapeableImageView iv_icon;
        LinearLayout ll_placeholder;
        TextView txt_ext;
        TextView txt_descrizione;
        TextView txt_dataora;
        TextView txt_note;

        public ViewHolder(@NonNull View item) {
            super(item);

            ll_item=(LinearLayout) item.findViewById(R.id.ll_item);
            iv_icon=(ShapeableImageView) item.findViewById(R.id.iv_icon);
            ll_placeholder=(LinearLayout) item.findViewById(R.id.ll_placeholder);
            txt_descrizione=(TextView) item.findViewById(R.id.txt_descrizione);
            txt_dataora=(TextView) item.findViewById(R.id.txt_dataora);
            txt_note=(TextView) item.findViewById(R.id.txt_note);
            txt_ext=(TextView) item.findViewById(R.id.txt_ext);
        }

        public void setDoc(JSONObject doc) {
            String link=doc.optString("link");
            String ext="";
            if(link.lastIndexOf(".")>-1) {
                ext = link.substring(link.lastIndexOf("."));
            }

            boolean isImage=false;
            // Every branch below sets the visibility of both ll_placeholder and iv_icon. A
            // recycled holder therefore never keeps the icon or placeholder state of the row it
            // showed before.
            if(".jpg".equalsIgnoreCase(ext) || ".png".equalsIgnoreCase(ext) || ".gif".equalsIgnoreCase(ext)){
                isImage=true;
                ll_placeholder.setVisibility(View.GONE);
                iv_icon.setVisibility(View.VISIBLE);
                ManutenzioniSmartSetImageToHolder.setImageToHolder(context, handler, doc, iv_icon);
            }

            if(!isImage) {
                Drawable drawable = getIconByType(ext);
                if(drawable!=null){
                    ll_placeholder.setVisibility(View.GONE);
                    iv_icon.setVisibility(View.VISIBLE);
                    iv_icon.setImageDrawable(drawable);
                }
                else {
                    // Entries with link_tipo 1 and a non-empty link get the generic link icon
                    // instead of a text placeholder.
                    if (doc.optInt("link_tipo") == 1 && !link.equals("")) {
                        ll_placeholder.setVisibility(View.GONE);
                        iv_icon.setVisibility(View.VISIBLE);
                        iv_icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_link_blu_1));
                    } else {
                        ll_placeholder.setVisibility(View.VISIBLE);
                        iv_icon.setVisibility(View.GONE);
                        if(ext.length()>0) {
                            // The label is the extension without its dot, cut to at most three
                            // characters. For example, ".txt" gives "txt", ".json" gives "jso" and
                            // ".7z" gives "7z".
                            txt_ext.setText(ext.substring(1,Math.min(4, ext.length())));
                        }
                        else{
                            txt_ext.setText("FILE");
                        }
                    }
                }
            }

            // A new click listener is set on every bind, replacing the one left by the holder's
            // previous row.
            if(doc.optInt("link_tipo")==1){
                ll_item.setOnClickListener(view -> {
                    //Link custom, controllo che sia un url valido se no apro il link di default
                    String customLink= doc.optString("descrizione");
                    // Because the custom URL is read from descrizione, the same text is also what
                    // the row shows as its title.
                    if(Utils.isValidUrl(customLink)){
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(customLink));
                        context.startActivity(intent);
                    }
                    else if(Utils.isValidUrl(link)){
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        context.startActivity(intent);
                    }
                    else{
                        Utils.toastShort(context, handler, "Link non valido");
                    }

                });
            }
            else {
                String url_img=Utils.getHttpMethod(context)+"://"+ Utils.getStringPreference(context, "server_doc")+"/"+
                        Utils.getStringPreference(context, "id_cliente")+"/"+link;
                ll_item.setOnClickListener(view -> Utils.downloadViewFile(context, handler, url_img));
            }

            txt_descrizione.setText(doc.optString("descrizione"));

            String data_ora=doc.optString("upload_dataora");
            // Drops the last three characters, so a value ending in ":ss" loses its seconds, e.g.
            // "... 10:15:30" becomes "... 10:15". A value of three characters or fewer hides the
            // field.
            if(data_ora.length()>3){
                data_ora=data_ora.substring(0,data_ora.length()-3);
                txt_dataora.setText(data_ora);
                txt_dataora.setVisibility(View.VISIBLE);
            }
            else{
                txt_dataora.setVisibility(View.GONE);
            }

            // The note line is always shown. When utente is missing, it reads "Caricato da "
            // followed by nothing.
            txt_note.setText(String.format("Caricato da %s",doc.optString("utente")));
        }

    }

    @Override
    public Filter getFilter() {
        // Created once and cached, so the filter keeps the arrayList and type that were set at the
        // first call.
        if(filter==null){
            filter=new ManutenzioniSmartDocCustomFilter(arrayList, this, type);
        }

        return filter;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setItems(ArrayList<JSONObject> arrayList){
        // Only the displayed list changes. arrayList stays the base list that was given to the
        // filter.
        this.arrayListFiltered = arrayList;
        notifyDataSetChanged();
    }

}
