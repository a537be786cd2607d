/*
 * Fills RecyclerView rows with RifiutiArticoliUbicati records: serial, machine description,
 * distance, client and maintenance state. A row whose item has a link but no cached thumbnail
 * calls fetchImage. fetchImage downloads the picture on a new thread, scales it to two sizes,
 * posts both drawables into the id-keyed maps through the handler and asks for that position to be
 * rebound. The rebind finds the thumbnail and makes it open a dialog with the larger picture.
 * Tapping a row reports its item to the listener, and because setData and the download results
 * both go through the same handler, the list and the maps change on one thread.
 */
package it.torrilia.evotracker_gps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.torrilia.type.RifiutiArticoliUbicati;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link RifiutiArticoliUbicati} and makes a call to the
 * specified {@link RifiutiArticoliFragment.OnListFragmentInteractionListener}.
 */
public class MyRifiutiArticoliRecyclerViewAdapter extends RecyclerView.Adapter<MyRifiutiArticoliRecyclerViewAdapter.ViewHolder> {

    private List<RifiutiArticoliUbicati> mValues;
    private final RifiutiArticoliFragment.OnListFragmentInteractionListener mListener;
    private Context context;
    /**
     * These maps are keyed by item id and filled on the handler's thread when downloads finish. The full image fits
     * 800×800 and is shown in the dialog; the thumbnail fits 96×96 and is shown in the row.
     */
    private HashMap<Integer, Drawable> fetched_images = new HashMap<>();
    private HashMap<Integer, Drawable> fetched_thumb = new HashMap<>();
    /**
     * Created with no Looper argument, so it posts to the thread that builds the adapter.
     * handleMessage ignores messages because only posted Runnables are used.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        }
    };


    /**
     * The list and listener are kept as given; context is used for colours, resources and the
     * image dialog.
     */
    public MyRifiutiArticoliRecyclerViewAdapter(List<RifiutiArticoliUbicati> items, RifiutiArticoliFragment.OnListFragmentInteractionListener listener, Context context) {
        mValues = items;
        mListener = listener;
        this.context = context;
    }

    /**
     * Rows are inflated without attaching to the parent, because RecyclerView adds them itself.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_rifiutiarticoli, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        try {
            // mItem is kept on the holder so the row click listener reports the item last bound to
            // that holder.
            holder.mItem = mValues.get(position);

            holder.matricola.setText(holder.mItem.matricola);
            // An empty address hides the view instead of leaving a blank line. A null address
            // throws, which leaves the rest of this row unbound.
            if (!holder.mItem.indirizzo.equalsIgnoreCase("")) {
                holder.indirizzo.setVisibility(View.VISIBLE);
                holder.indirizzo.setText(holder.mItem.indirizzo);
            } else {
                holder.indirizzo.setVisibility(View.GONE);
            }
            holder.desc_macchina.setText(holder.mItem.desc_macchina);
            // Distance is rounded to whole metres, so 12.6 is shown as "13m".
            holder.distanza.setText(String.valueOf(Math.round(holder.mItem.distanza)) + "m");

            // Items whose client id is not above 0 are labelled RITIRATO in dark red instead of
            // showing a client name.
            if (holder.mItem.id_cliente > 0) {
                holder.desc_cliente.setText(holder.mItem.desc_cliente);
                holder.desc_cliente.setTextColor(context.getResources().getColor(R.color.grigio_scuro));
            } else {
                holder.desc_cliente.setText("RITIRATO");
                holder.desc_cliente.setTextColor(context.getResources().getColor(R.color.rosso_scuro));
            }

            if (holder.mItem.id_manutenzione > 0) {
                holder.ll_stato.setVisibility(View.VISIBLE);
                holder.stato_manutenzione.setVisibility(View.VISIBLE);
                holder.note_manutenzione.setVisibility(View.VISIBLE);
                // A non-negative quantita is a fill percentage, shown with the state colour. A
                // negative one means the emptying was missed, and the item's descrizione is shown
                // instead. A stato_manutenzione outside 1 to 3 leaves the text and colour that the
                // recycled view already had.
                if (holder.mItem.quantita >= 0) {
                    switch (holder.mItem.stato_manutenzione) {
                        case 1:
                            holder.stato_manutenzione.setText("PROGRAMMATO");
                            holder.ll_stato.setBackgroundColor(context.getResources().getColor(R.color.blu_scuro));
                            break;
                        case 2:
                            holder.stato_manutenzione.setText("IN ESECUZIONE");
                            holder.ll_stato.setBackgroundColor(context.getResources().getColor(R.color.arancione));
                            break;
                        case 3:
                            holder.stato_manutenzione.setText("COMPLETATO");
                            holder.ll_stato.setBackgroundColor(context.getResources().getColor(R.color.verde_scuro));
                            break;

                    }
                    holder.note_manutenzione.setText("Riempimento: " + String.valueOf(holder.mItem.quantita) + "%");
                } else {
                    holder.stato_manutenzione.setText("MANCATO SVUOTAMENTO");
                    holder.ll_stato.setBackgroundColor(context.getResources().getColor(R.color.rosso_scuro));
                    holder.note_manutenzione.setText(holder.mItem.descrizione);
                }
            } else {
                holder.ll_stato.setVisibility(View.GONE);
                holder.stato_manutenzione.setVisibility(View.GONE);
                holder.note_manutenzione.setVisibility(View.GONE);
            }

            // The id is stored as the view's tag so the click handler can look up the full-size
            // drawable without relying on the holder's later binding.
            if (fetched_thumb.containsKey(holder.mItem.id)) {
                holder.image.setImageDrawable(fetched_thumb.get(holder.mItem.id));
                holder.image.setTag(holder.mItem.id);
                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // The dialog is built in a Runnable posted to the handler's thread. If the
                        // full image is missing from the map, the dialog shows an empty ImageView.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                                    builder.setTitle("Foto");

                                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT
                                    );
                                    layoutParams.setMargins(16, 16, 16, 16);

                                    // The tag is set on the same bind that attaches this listener,
                                    // so it always holds an Integer here.
                                    int id_point = (int) ((ImageView) view).getTag();
                                    ImageView image = new ImageView(context);
                                    image.setImageDrawable(fetched_images.get(id_point));
                                    image.setLayoutParams(layoutParams);

                                    builder.setView(image);

                                    builder.setPositiveButton("Chiudi", new
                                            DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int id) {
                                                    dialog.dismiss();
                                                }
                                            });

                                    builder.create().show();
                                } catch (Exception e) {
                                    Utils.gestioneEccezioni(context, e);
                                }
                            }
                        });
                    }
                });
            } else if (!holder.mItem.link.equalsIgnoreCase("")) {
                // The placeholder is shown and clicks are removed until the download finishes.
                // Each bind of a row whose thumbnail is not yet cached starts another fetch.
                fetchImage(holder.mItem.id, holder.mItem.link, position);
                holder.image.setOnClickListener(null);
                holder.image.setImageResource(R.drawable.recyclingbin);
            } else {
                holder.image.setOnClickListener(null);
                holder.image.setImageResource(R.drawable.recyclingbin);
            }

            // The listener is replaced on every bind; with no listener supplied, taps do nothing.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        // Notify the active callbacks interface (the activity, if the
                        // fragment is attached to one) that an item has been selected.
                        mListener.onArticleSelected(holder.mItem);
                    }
                }
            });

        } catch (Exception e) {
        }
    }

    /**
     * Runs the download on a new thread and changes nothing visible if it fails or returns no
     * bitmap. The position passed in is the one the row had when it was bound, and that is the
     * index refreshed afterwards.
     */
    private void fetchImage(final int id, final String link, final int position) {

        Thread thr = new Thread("") {

            @Override
            public void run() {
                try {

                    // The address is built from the protocol, document server and client id held
                    // by Utils, plus the item's relative link. Only spaces are escaped before the
                    // request.
                    URL url = new URL(Utils.getHttpMethod(context) + "://" + Utils.getServerDoc(context) + "/" + Utils.getIdCliente(context) + "/" + link);

                    Bitmap b = getBitmapFromURL(url.toString().replace(" ", "%20"));
                    if (b != null) {
                        final BitmapDrawable bd_image = new BitmapDrawable(context.getResources(), getResizedBitmap(b, 800, 800));

                        final BitmapDrawable bd = new BitmapDrawable(context.getResources(), getResizedBitmap(b, 96, 96));

                        // The map writes and notifyItemChanged are posted to the handler so they
                        // do not run on this download thread.
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        fetched_images.put(id, bd_image);
                                        fetched_thumb.put(id, bd);
                                        notifyItemChanged(position);
                                    }
                                });

                    }

                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
            }

        };
        thr.start();

    }

    /**
     * Returns null on any IOException or when BitmapFactory cannot decode the stream. The finally
     * block closes the stream and disconnects whether or not decoding succeeded.
     */
    public Bitmap getBitmapFromURL(String src) {
        HttpURLConnection connection = null;
        InputStream input = null;
        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            return bitmap;
        } catch (IOException e) {
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Scales an image down to fit inside the box, keeping the aspect ratio, and never enlarges it.
     * For 1600×1200 into 800×800, wscale is 0.5 and hscale about 0.667, so both become 0.5 and the
     * result is 800×600. A 50×50 image gets both scales forced to 1 and stays 50×50. Errors, such
     * as a null bitmap, return null.
     */
    public Bitmap getResizedBitmap(Bitmap bitmap, int imageWidth, int imageHeight) {
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            float wscale = (float) imageWidth / (float) width;
            float hscale = (float) imageHeight / (float) height;
            if (wscale < 1 && wscale <= hscale) {
                hscale = wscale;
            } else if (hscale < 1 && hscale <= wscale) {
                wscale = hscale;
            } else {
                hscale = wscale = 1;
            }
            return Bitmap.createScaledBitmap(bitmap, Math.round(width * wscale), Math.round(height * hscale), true);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            return null;
        }
    }


    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * mValues is replaced, not copied, so later changes to the caller's list show up at the next
     * bind.
     */
    public void setData(final List<RifiutiArticoliUbicati> values) {
        // The list swap and the change notification are both posted to the handler's
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                mValues = values;
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Looks up the row's views once, when the holder is created, so binding only has to set their
     * contents.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView matricola;
        public final TextView desc_macchina;
        public final TextView distanza;
        public final ImageView image;
        public final TextView stato_manutenzione;
        public final TextView note_manutenzione;
        public final TextView desc_cliente;
        public final TextView indirizzo;
        public final LinearLayout ll_stato;
        public RifiutiArticoliUbicati mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            matricola = (TextView) view.findViewById(R.id.matricola);
            desc_macchina = (TextView) view.findViewById(R.id.desc_macchina);
            distanza = (TextView) view.findViewById(R.id.distanza);
            image = (ImageView) view.findViewById(R.id.image);
            stato_manutenzione = (TextView) view.findViewById(R.id.txt_stato_manutenzione);
            note_manutenzione = (TextView) view.findViewById(R.id.note_manutenzione);
            desc_cliente = (TextView) view.findViewById(R.id.desc_cliente);
            indirizzo = (TextView) view.findViewById(R.id.indirizzo);
            ll_stato = (LinearLayout) view.findViewById(R.id.ll_stato);

        }

        @Override
        public String toString() {
            return super.toString();
        }
    }


}
