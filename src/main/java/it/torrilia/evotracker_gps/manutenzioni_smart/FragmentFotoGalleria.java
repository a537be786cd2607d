/*
 * A fragment page that shows one photo bitmap, passed in at construction, in its ImageView.
 */
package it.torrilia.evotracker_gps.manutenzioni_smart;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import it.torrilia.evotracker_gps.R;

public class FragmentFotoGalleria extends Fragment {
    private ActivityManutenzioniSmart activity;
    private final Bitmap foto;
    private ImageView iv_foto_gallery;
    private int position;

    /**
     * The no-argument constructor leaves foto null, so a fragment built this way, as the platform
     * does when it re-creates fragments, shows no image.
     */
    public FragmentFotoGalleria() {
        this.foto = null;
    }

    public FragmentFotoGalleria(ActivityManutenzioniSmart activity, Bitmap foto, int position) {
        this.activity = activity;
        this.foto = foto;
        this.position = position;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_foto_manutenzioni_gallery, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // The bitmap is set once, after the view exists; a null foto leaves the ImageView empty.
        iv_foto_gallery = view.findViewById(R.id.iv_foto_gallery);
        iv_foto_gallery.setImageBitmap(foto);
    }
}
