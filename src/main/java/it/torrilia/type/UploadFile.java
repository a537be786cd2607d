/*
 * Pairs a Filename with a byte array. The constructor keeps the caller's array itself, so later
 * writes to it show here.
 */
package it.torrilia.type;

import java.io.Serializable;

public class UploadFile implements Serializable {

    private static final long serialVersionUID = 1L;

    public String Filename;
    public byte[] Bytes;

    public UploadFile(String Filename, byte[] Bytes) {
        this.Filename = Filename;
        this.Bytes = Bytes;
    }


}
