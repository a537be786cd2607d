/*
 * Lets the user draw a signature on a white FirmaView and returns it as JPEG bytes. Three buttons
 * are wired: clear resets the view, cancel and back both go through annullaFirma, and confirm
 * refuses an empty view before calling consegnaFirma. Both outcome methods are protected and
 * finish the activity. A subclass can therefore change how the result is delivered while keeping
 * the drawing and the buttons. FirmaView keeps every stroke in one Path, with a flag that only a
 * touch-down clears.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

/**
 * Signature capture. The title is "text_top_right", else "firmatario", else "FIRMA DIGITALE".
 * "Conferma" returns RESULT_OK with the signature as JPEG bytes in "byteArray", together with the
 * caller's extras (e.g. "id", "extras"); "Annulla" or back returns RESULT_CANCELED.
 */
public class FirmaDigitale extends Activity {

    protected Context context;
    protected FirmaView firmaView;
    protected final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        try {
            setTheme(Global.THEME);
            setContentView(R.layout.firmadigitale);

            TextView txt_titolo = findViewById(R.id.txt_firma_titolo);
            // "text_top_right" takes precedence over "firmatario". With neither extra, the
            // layout's own title text stays.
            if (getIntent().hasExtra("text_top_right"))
                txt_titolo.setText(getIntent().getStringExtra("text_top_right"));
            else if (getIntent().hasExtra("firmatario"))
                txt_titolo.setText(getIntent().getStringExtra("firmatario"));

            // The drawing view is built in code and fills the fl_firma container.
            firmaView = new FirmaView(context);
            ((FrameLayout) findViewById(R.id.fl_firma)).addView(firmaView,
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            findViewById(R.id.btn_firma_cancella).setOnClickListener(v -> firmaView.cancella());
            findViewById(R.id.btn_firma_annulla).setOnClickListener(v -> annullaFirma());
            findViewById(R.id.btn_firma_conferma).setOnClickListener(v -> {
                // Emptiness depends only on whether a touch-down happened since the last clear,
                // not on what is visible.
                if (firmaView.isVuota()) {
                    Utils.toastShort(context, handler, "Firma mancante");
                    return;
                }
                consegnaFirma(firmaView.getJpeg());
            });
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    @Override
    public void onBackPressed() {
        annullaFirma();
    }

    protected void consegnaFirma(byte[] jpeg) {
        Intent intent = new Intent();
        // The caller's extras are copied back, so the caller can match the result to its request.
        // "byteArray" is put afterwards and replaces any extra of that name.
        if (getIntent().getExtras() != null)
            intent.putExtras(getIntent().getExtras());
        intent.putExtra("byteArray", jpeg);
        setResult(RESULT_OK, intent);
        finish();
    }

    protected void annullaFirma() {
        // A cancelled result carries no intent, so the caller receives null data.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Drawing surface: black strokes on white, following the finger.
     */
    public static class FirmaView extends View {

        /**
         * Holds every stroke since the last cancella; each touch-down starts a new subpath in it.
         */
        private final Path path = new Path();
        private final Paint paint = new Paint();
        private boolean vuota = true;

        public FirmaView(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // Width in pixels; ROUND join and cap give the strokes rounded ends.
            paint.setStrokeWidth(5f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(event.getX(), event.getY());
                    // A single tap leaves a dot.
                    path.lineTo(event.getX() + 1, event.getY() + 1);
                    vuota = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Points batched since the previous move event are added first, so a fast
                    // stroke follows the finger rather than cutting straight across.
                    for (int i = 0; i < event.getHistorySize(); i++)
                        path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                    path.lineTo(event.getX(), event.getY());
                    break;
                // Up, cancel and other actions are consumed without redrawing, since they add no
                // points.
                default:
                    return true;
            }
            invalidate();
            // Returning true on ACTION_DOWN is what makes the view receive the rest of the
            // gesture.
            return true;
        }

        public boolean isVuota() {
            return vuota;
        }

        public void cancella() {
            path.reset();
            vuota = true;
            invalidate();
        }

        public byte[] getJpeg() {
            // Bitmap.createBitmap rejects a zero size, so a view not yet laid out still yields a
            // 1x1 image.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // JPEG has no transparency, so the white background is painted explicitly rather than
            // left transparent.
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(path, paint);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            // The bitmap is recycled only after compress, once the bytes are in the stream.
            bitmap.recycle();
            return stream.toByteArray();
        }
    }
}
