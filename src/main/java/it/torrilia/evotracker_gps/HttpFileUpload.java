/*
 * Builds a multipart/form-data body by hand over an HttpURLConnection, writing every text field
 * before every file and closing with the final boundary, then reads the reply as text. Any thrown
 * exception is returned as its text, so Send_Now never throws and callers must inspect the
 * returned string to tell success from failure.
 */
package it.torrilia.evotracker_gps;

import it.torrilia.type.UploadFile;
import it.torrilia.type.UploadParameter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Sends parameters and files to the photo server as one multipart/form-data POST: each
 * UploadParameter is a form field, each UploadFile a file part named "file" with its Filename.
 * Send_Now returns the server's answer ("OK" on success) or the error text, which callers show to
 * the user.
 */
public class HttpFileUpload {

    private final String url;
    private final ArrayList<UploadParameter> parameters;
    private final ArrayList<UploadFile> files;
    private final int timeout;

    /**
     * timeout is in milliseconds and applies to both connecting and reading.
     */
    public HttpFileUpload(String url, ArrayList<UploadParameter> parameters, ArrayList<UploadFile> files, int timeout) {
        this.url = url;
        this.parameters = parameters;
        this.files = files;
        this.timeout = timeout;
    }

    public String Send_Now() {
        HttpURLConnection conn = null;
        try {
            // A random boundary without dashes, so it is very unlikely to occur inside a field
            // value or file content.
            String boundary = "----EvoTracker" + UUID.randomUUID().toString().replace("-", "");
            String lineEnd = "\r\n";

            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            if (parameters != null) {
                for (UploadParameter p : parameters) {
                    dos.writeBytes("--" + boundary + lineEnd);
                    // The name is written with writeBytes, which keeps only the low byte of each
                    // char, while the value below is UTF-8 encoded; a null value sends an empty
                    // field.
                    dos.writeBytes("Content-Disposition: form-data; name=\"" + p.Parametro + "\"" + lineEnd);
                    dos.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd + lineEnd);
                    dos.write((p.Valore != null ? p.Valore : "").getBytes(StandardCharsets.UTF_8));
                    dos.writeBytes(lineEnd);
                }
            }
            if (files != null) {
                for (UploadFile f : files) {
                    dos.writeBytes("--" + boundary + lineEnd);
                    // This header goes through UTF-8 so a file name with accented letters is kept;
                    // a null Bytes array sends an empty file part.
                    dos.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + f.Filename + "\"" + lineEnd).getBytes(StandardCharsets.UTF_8));
                    dos.writeBytes("Content-Type: application/octet-stream" + lineEnd + lineEnd);
                    if (f.Bytes != null)
                        dos.write(f.Bytes);
                    dos.writeBytes(lineEnd);
                }
            }
            // Closing boundary with the trailing "--" that ends the body.
            dos.writeBytes("--" + boundary + "--" + lineEnd);
            dos.flush();
            dos.close();

            int code = conn.getResponseCode();
            // Codes from 400 up carry their body in the error stream, which may be null, hence the
            // check below.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1)
                    bos.write(buffer, 0, n);
                in.close();
            }
            String response = bos.toString("UTF-8").trim();
            // Any status other than 200, even another 2xx, becomes an error text such as "Errore
            // HTTP 500: message".
            if (code != HttpURLConnection.HTTP_OK)
                return "Errore HTTP " + code + (response.equals("") ? "" : ": " + response);
            return response;
        } catch (Exception e) {
            return e.toString();
        } finally {
            // Disconnect runs on success, error and exception alike.
            if (conn != null)
                conn.disconnect();
        }
    }
}
