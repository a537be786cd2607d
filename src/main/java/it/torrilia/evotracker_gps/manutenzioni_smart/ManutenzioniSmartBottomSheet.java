package it.torrilia.evotracker_gps.manutenzioni_smart;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import it.torrilia.evotracker_gps.R;
import it.torrilia.evotracker_gps.Utils;

/**
 * Bottom sheet for choosing an image source, gallery or camera. The context must be an
 * ActivityManutenzioniSmart, because both actions cast it. A sheet that the system restores has
 * none, and takes its host activity.
 */
public class ManutenzioniSmartBottomSheet extends BottomSheetDialogFragment {

    private Context context;

    public ManutenzioniSmartBottomSheet() {
    }

    public ManutenzioniSmartBottomSheet(Context context) {
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (context == null) {
            context = requireActivity();
        }
        final View bottomSheet = inflater.inflate(R.layout.manutenzioni_bottom_sheet, container, false);

        LinearLayout ll_gallery_upload = bottomSheet.findViewById(R.id.ll_gallery_upload);
        ll_gallery_upload.setOnClickListener(view -> {
            try {
                // Lets the user pick one or more openable images. The sheet is hidden first, and
                // the result comes back to the activity under request code GALLERY_REQUEST.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                Intent chooseImageIntent = Intent.createChooser(intent, "Image Chooser");
                ((ActivityManutenzioniSmart) context).hideBottomSheet();
                ((ActivityManutenzioniSmart) context).startActivityForResult(chooseImageIntent, ActivityManutenzioniSmart.GALLERY_REQUEST);
            }
            catch(Exception err) {
                // Any failure while building or launching the chooser is reported here instead of
                // crashing.
                Utils.gestioneEccezioni(context, err);
            }
        });

        LinearLayout ll_camera_upload = bottomSheet.findViewById(R.id.ll_camera_upload);
        ll_camera_upload.setOnClickListener(view -> {
            // A MediaStore entry is inserted first so the camera writes the full picture to its
            // URI. The URI is stored on the activity, so it can be read back under request code
            // CAMERA_REQUEST.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "New Picture");
            values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
            ((ActivityManutenzioniSmart) context).imageUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            ((ActivityManutenzioniSmart) context).hideBottomSheet();
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, ((ActivityManutenzioniSmart) context).imageUri);
            ((ActivityManutenzioniSmart) context).startActivityForResult(cameraIntent, ActivityManutenzioniSmart.CAMERA_REQUEST);
        });

        return bottomSheet;
    }
}
