/*
 * Helpers shared across the app. They report exceptions as an app-specific broadcast, format
 * coordinates and numbers, decode digit-pair strings, compute an XOR checksum, and read whatever a
 * stream has ready. A custom logo is downloaded to logo.png in the app's private "log" directory
 * and read back from the same path. Uploads go through HttpFileUpload, with the server and timeout
 * taken from preferences. Two methods refresh local tables on a new thread from EvoWebService and
 * replace the stored rows only when the fetch returned something.
 */
package it.torrilia.evotracker_gps;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Log;

import it.torrilia.type.Eventi;
import it.torrilia.type.Lavorazione;
import it.torrilia.type.UploadFile;
import it.torrilia.type.UploadParameter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

public class EvoUtils {


    /**
     * Broadcasts the routine name and the exception itself, which travels as a serializable extra;
     * if building or sending that broadcast fails, the new error goes to Utils.gestioneEccezioni
     * instead.
     */
    public void gestioneEccezioni(Context context, String routine, Exception exception){
        try{
            Intent intentBroadcast = new Intent();
            intentBroadcast.setAction("it.torrilia.evotracker_gps.GESTIONE_ECCEZIONI");
            intentBroadcast.putExtra("Routine", routine);
            intentBroadcast.putExtra("Exception", exception);
            context.sendBroadcast(intentBroadcast);
        }catch (Exception excp){
            Utils.gestioneEccezioni(context,excp);
        }
    }

    public boolean checkNetwork(Context context) {
        return new UT_Networking().CheckInternet(context);
    }

    public double round5Decimals(double d) {
        // 10e4 is 100000, so five decimals are kept: 12.3456789 becomes 1234567.89, rounds to
        // 1234568, and divides back to 12.34568.
        return Math.round(d * 10e4) / 10e4;
    }

    /**
     * True only for text that parses as a signed 64-bit whole number; "3.5", empty text, null and
     * out-of-range values all give false.
     */
    public boolean isNumeric(String s) {
        try {
            long d = Long.parseLong(s);
        } catch (Exception nfe) {
            return false;
        }
        return true;
    }

    /**
     * Builds sign, three-digit whole degrees, a comma and the first five digits of the decimal
     * fraction. For 45.123 the zero-filled text is "45.1230000", giving "+045,12300"; -7.5 gives
     * "-007,50000".
     */
    public String ConvertiCoordinata(double Coordinata)
    {

        String stringCoordinata="";

        try
        {
            String strcoord,sesso;
            int Gradi;
            sesso="";

            if (Coordinata>=0)
            {
                sesso="+"; }
            else {

                sesso="-"; }

            // on failure only the sign is returned
            stringCoordinata = sesso;

            Coordinata=Math.abs(Coordinata);

            Gradi = (int)Coordinata;

            strcoord= String.format("%1$-" + 10+ "s", Double.toString(Coordinata)).replace(' ', '0');
            strcoord=strcoord.replace(",",".");

            stringCoordinata = sesso + String.format("%03d", Gradi) + ","
                    + strcoord.substring(strcoord.indexOf(".") + 1, strcoord.indexOf(".") + 6);
        }
        catch (Throwable t)
        {

            return stringCoordinata;
        }
        return stringCoordinata;
    }

    /**
     * Reads the input as consecutive two-digit decimal character codes: "4849" becomes "01".
     * Decoding stops at a pair that does not parse or at an odd trailing digit, returning what was
     * decoded so far; null or empty input gives "".
     */
    public String ConvertiDataOraASCII(String DataOra)
    {
        String DataASCII="";
        try
        {
            int i=0;
            while (i<DataOra.length()) {
                DataASCII=DataASCII + (char)Integer.parseInt(DataOra.substring(i,i+2));
                i=i+2;
            }
        }
        catch (Throwable t)
        {

            return DataASCII;
        }
        return DataASCII;
    }

    /**
     * XORs every character together, starting from the first: "AB" gives 0x41 ^ 0x42 = 0x03. Empty
     * or null input makes charAt throw, so the initial space is returned.
     */
    public char checksum(String stringata){

        char cs=' ';
        try
        {
            cs=stringata.charAt(0);
            for (int i=1;i<=stringata.length()-1;i++)
            {
                cs = (char)(cs ^ stringata.charAt(i));
            }
        }
        catch (Throwable t)
        {

            return cs;
        }
        return cs;
    }

    /**
     * Blocks for the first character, then appends only what the reader reports as ready, so a
     * message still in transit may be cut short. End of stream before any character gives "". The
     * array grows one slot per character.
     */
    public String readBuffer(DataInputStream buffer) {

        String stringa;
        stringa = "";
        try {

            BufferedReader in = new BufferedReader(new InputStreamReader(buffer));
            char[] a = new char[1];
            int first = in.read();
            if (first == -1) return stringa;
            a[0] = (char) first;
            int i = 1;

            while (in.ready()) {
                i += 1;
                a = resizeArray(a, i);
                a[(i - 1)] = (char) in.read();
            }

            stringa = String.valueOf(a);


            return stringa;
        } catch (Exception localException2) {
            Log.e("EvoUtils", "readBuffer", localException2);
        }
        return stringa;
    }


    /**
     * Copies newSize - 1 characters, so the old array must be exactly one shorter, as readBuffer
     * ensures; for newSize 3 both old characters are kept and the last slot is left free.
     */
    public char[] resizeArray(char[] oldArray, int newSize) {
        char[] newArray = new char[newSize];
        int minLength = newSize - 1;
        if (minLength >= 0) {
            System.arraycopy(oldArray, 0, newArray, 0, minLength);
        }
        return (char[]) newArray;
    }

    /**
     * Streams the URL content in 1 KB chunks to logo.png, replacing any earlier file. A failure is
     * reported and may leave a partial file.
     */
    public void saveCustomLogo(Context c, String url) {
        InputStream inputStream = null;
        BufferedInputStream bufferedInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            URL u = new URL(url);
            inputStream = (InputStream) u.getContent();
            bufferedInputStream = new BufferedInputStream(inputStream);
            fileOutputStream = new FileOutputStream(c.getDir("log", Context.MODE_PRIVATE).getAbsolutePath() + "/logo.png");
            byte[] buffer = new byte[1024];
            int bufferLength = 0;
            while ((bufferLength = bufferedInputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, bufferLength);
            }
            inputStream.close();
            bufferedInputStream.close();
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Exception e) {
            Utils.gestioneEccezioni(c, e);
        } finally {
            // These run again on every path so the streams are released even when the copy throws.
            closeQuietly(bufferedInputStream);
            closeQuietly(inputStream);
            closeQuietly(fileOutputStream);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Null when nothing was saved, the file cannot be decoded, or an error occurs.
     */
    public Bitmap getCustomLogo(Context context) {
        Bitmap logo = null;
        try {
            File logFile = new File(context.getDir("log", Context.MODE_PRIVATE).getAbsolutePath() + "/logo.png");
            if (logFile.exists())
                logo = BitmapFactory.decodeFile(logFile.getAbsolutePath());
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return logo;
    }

    /**
     * Appends Tipo_Upload and Id_Cliente to the caller's own list, so reusing that list adds them
     * again. The timeout preference is read in seconds (30 becomes 30000 ms). On failure the
     * exception text is returned in place of the server reply.
     */
    public String uploadFiles(Context context, String _strAction, ArrayList<UploadParameter> _array_ulparameters, ArrayList<UploadFile> _array_ulfiles) {
        String return_result = "";
        try {

            _array_ulparameters.add(new UploadParameter("Tipo_Upload", _strAction));
            _array_ulparameters.add(new UploadParameter("Id_Cliente", PreferenceManager.getDefaultSharedPreferences(context).getString("id_cliente", "")));
            HttpFileUpload hfu = new HttpFileUpload(Utils.getHttpMethod(context)  + "://" + Utils.getServerFoto(context), _array_ulparameters, _array_ulfiles, Utils.getIntPreference(context,"timeout_upload_files") * 1000);
            return_result = hfu.Send_Now();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            return_result = e.toString();
        }
        return return_result;
    }

    /**
     * Works on a new thread. Rows are deleted and rewritten only when the fetched list is
     * non-empty, so an empty reply keeps the old data; inserts run only if the delete did not
     * return -1.
     */
    public void aggiornaDbLavorazioni(final Context context) {
        new Thread() {
            DatabaseHelper databaseHelper;
            Hashtable hash_lavorazioni;
            ArrayList<Lavorazione> array_lavorazioni;

            public void run() {
                try {
                    databaseHelper = DatabaseHelper.getInstance(context);
                    hash_lavorazioni = new EvoWebService(context).LAVORAZIONI_GET();
                    if (hash_lavorazioni.containsKey("Lavorazioni")) array_lavorazioni = (ArrayList<Lavorazione>) hash_lavorazioni.get("Lavorazioni");
                    if (array_lavorazioni.size() > 0) {
                        if (databaseHelper.deleteAllLavorazioni() > -1) {
                            for (int i = 0; i < array_lavorazioni.size(); i++) {
                                Lavorazione lav = array_lavorazioni.get(i);
                                databaseHelper.inserisciLavorazione(lav.ID, lav.Descrizione, lav.Check_Default, lav.Tipo);
                            }
                        }
                    }
                } catch (Exception ex) { Utils.gestioneEccezioni(context, ex); }
            }
        }
                .start();
    }

    /**
     * The callback runs on the worker thread after the refresh, whether it succeeded or failed, so
     * it must post to the main thread before touching views.
     */
    public void aggiornaDbEventiTouch(final Context context, final Runnable callback_finish) {
        new Thread() {
            ArrayList<Eventi> l_array = new ArrayList<>();
            DatabaseHelper databaseHelper;

            public void run() {
                try {
                    databaseHelper = DatabaseHelper.getInstance(context);
                    l_array = new EvoWebService(context).EVENTI_GET(0);

                    if (l_array.size() > 0) {
                        if (databaseHelper.deleteAllEventiTouch() > -1) {
                            for (int i = 0; i < l_array.size(); i++) {
                                Eventi eventi = l_array.get(i);
                                databaseHelper.inserisciEventiTouch(eventi.ID, eventi.Descrizione, eventi.Colore_shape, eventi.ID_evento_associato, eventi.Operazione, eventi.ID_Rapportino, eventi.Tipo);
                            }

                        }
                    }
                } catch (Exception ex) { Utils.gestioneEccezioni(context, ex); }
                if (callback_finish != null) callback_finish.run();

            }
        }
                .start();
    }

    /**
     * apply writes the preference asynchronously.
     */
    public static void saveHttpMethod(Context context, String method) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("server_web_http_method", method).apply();
    }

}
