/*
 * Gallery pager adapter with one page per bitmap, each built from the activity, its bitmap and its
 * position. The page count reads the list each time, so it follows additions once the adapter is
 * notified.
 */
package it.torrilia.evotracker_gps.manutenzioni_smart;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

public class ManutenzioniSmartGalleriaAdapter extends FragmentStateAdapter {

    private final ArrayList<Bitmap> listaFoto;
    private final ActivityManutenzioniSmart activity;

    public ManutenzioniSmartGalleriaAdapter(ActivityManutenzioniSmart activity, ArrayList<Bitmap> listaFoto) {
        super(activity);
        this.activity = activity;
        this.listaFoto = listaFoto;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return new FragmentFotoGalleria(activity, listaFoto.get(position), position);
    }

    @Override
    public int getItemCount() {
        return listaFoto.size();
    }
}
