/*
 * Holds response fields preset by initializers: empty url and response, false flags, code 0 and a
 * null json until a caller fills them.
 */
package it.torrilia.type;

import java.io.Serializable;

import org.json.JSONObject;

public class WebServiceResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    public String url = "";
    public String response = "";
    public boolean error = false;
    public boolean offline = false;
    public JSONObject json = null;
    public boolean fileNotFound = false;
    public int code = 0;

}
