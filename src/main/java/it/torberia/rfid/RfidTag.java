package it.torberia.rfid;

import it.torberia.rfid.tag245.RfidTagMsg;

/**
 * Un tag visto dal lettore (evento EVT_TAG_ID). Il payload ha la stessa forma dell'id che
 * RfidReader.selectTag manda al lettore: un byte di lunghezza, poi l'id del tag (al massimo 12
 * byte); gli eventuali byte seguenti non fanno parte dell'id.
 */
public class RfidTag {
    private final String _rawData;
    private final String _key;

    private RfidTag(String rawData, String key) {
        _rawData = rawData;
        _key = key;
    }

    /**
     * Il payload dell'evento in esadecimale.
     */
    public String getRawData() {
        return _rawData;
    }

    /**
     * L'id del tag in esadecimale maiuscolo, come lo accetta RfidReader.workWithTag.
     */
    public String getKey() {
        return _key;
    }

    /**
     * Es. "0411223344C5" da' la chiave "11223344". Restituisce null se il payload non e'
     * esadecimale, se la lunghezza e' 0 o oltre 12, o se l'id e' piu' corto della lunghezza.
     */
    public static RfidTag parse(String line) {
        byte[] bytes = ByteUtils.hexStringToByteArray(line);
        if (bytes == null || bytes.length == 0)
            return null;

        int len = ByteUtils.unsignedByteToInt(bytes[0]);
        if (len == 0 || len > RfidTagMsg.MAX_TAG_ID_LEN || bytes.length < len + 1)
            return null;

        return new RfidTag(line, line.substring(2, 2 + 2 * len).toUpperCase());
    }
}
