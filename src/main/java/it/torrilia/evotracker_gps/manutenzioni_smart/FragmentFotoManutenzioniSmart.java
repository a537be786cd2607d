/*
 * A fragment that shows one maintenance photo and opens the photo gallery when the picture is
 * tapped. The bitmap and host activity come from the three-argument constructor. When the activity
 * is missing, as after the no-argument constructor, onViewCreated takes the attached activity
 * instead if it is an ActivityManutenzioniSmart.
 */
package it.torrilia.evotracker_gps.manutenzioni_smart;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import it.torrilia.evotracker_gps.R;

public class FragmentFotoManutenzioniSmart extends Fragment {
    private ActivityManutenzioniSmart activity;
    private final Bitmap foto;
    private ImageView iv_foto;
    private int position;

    /**
     * Delegates with a null bitmap, a null activity and position 0, so a fragment made this way
     * shows no photo.
     */
    public FragmentFotoManutenzioniSmart() {
        this(null, null, 0);
    }

    public FragmentFotoManutenzioniSmart(ActivityManutenzioniSmart activity, Bitmap foto, int position) {
        this.activity = activity;
        this.foto = foto;
        this.position = position;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_foto_manutenzioni, container, false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // Falls back to the attached activity so the tap still has one to pass to the gallery; if
        // the host is of another type, activity stays null.
        if (activity == null && getActivity() instanceof ActivityManutenzioniSmart) {
            activity = (ActivityManutenzioniSmart) getActivity();
        }
        iv_foto = view.findViewById(R.id.iv_foto);
        iv_foto.setImageBitmap(foto);
        // Returning true consumes every touch event, so the gallery opens only on the release, and
        // performClick is called by hand because the listener takes the events.
        iv_foto.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {

                    event.getX();
                    event.getY();
                    ManutenzioniSmartGalleriaFoto.ShowGallery(activity);
                    view.performClick();
                }
                return true;
            }
        });
    }
}
