/*
 * Holds a URL frame's transmit power and URL text, decoded through URLEncodeDecoder from an
 * advertisement or from connection data. updateValueWithData decodes every byte from index 4 on.
 * updateConnectionValue drops two leading bytes of info[3] and stops at the first 0xFF.
 * getUrlString and isaSameFrame work on the text with spaces removed, while getMap returns it as
 * stored.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.Utils.URLEncodeDecoder;
import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.util.Arrays;
import java.util.HashMap;

public class UrlFrame extends MinewFrame {
    private int txPower;
    /**
     * This is null until an update or setUrlString runs. While it is null, getUrlString and
     * isaSameFrame throw NullPointerException.
     */
    private String urlString;

    public int getTxPower() {
        return this.txPower;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    public String getUrlString() {
        return urlString.trim().replaceAll(" ", "");
    }

    public void setUrlString(String urlString) {
        this.urlString = urlString;
    }

    @Override
    public void updateConnectionValue(byte[][] info) {

        this.setFrameType(FrameType.FrameURL);
        byte[] frameNeed = info[0];
        byte[] frameNormal = info[1];
        byte[] intervalArray = info[2];
        byte[] frameType = info[3];
        this.radiotxPower = frameNeed[0];
        this.advtxPower = frameNormal[0];
        this.advInterval = Tools.toInt(intervalArray);
        byte[] urlarry = Arrays.copyOfRange(frameType,2, frameType.length);
        this.urlString =  URLEncodeDecoder.decodeUrlFromUrlBytes(Arrays.copyOfRange(urlarry,0, urlarry.length));
        // the URL ends at the first 0xFF byte, if any
        int  EndNumber = -1;
        for(int i=0;i<urlarry.length;i++)
        {
            if(urlarry[i]==(byte) 0xFF)
            {
                EndNumber=i;
                break;
            }
        }
        // With no 0xFF byte, the whole remainder is decoded. With 0xFF at index 3, only indices 0
        // to 2 are decoded.
        if(EndNumber==-1)
        {
            this.urlString =  URLEncodeDecoder.decodeUrlFromUrlBytes(Arrays.copyOfRange(urlarry,0, urlarry.length));

        }
        else {
            this.urlString =  URLEncodeDecoder.decodeUrlFromUrlBytes(Arrays.copyOfRange(urlarry,0, EndNumber));

        }
    }

    @Override
    public boolean checkWriteData() {
        boolean valid = false;
        if (this.urlString != null && !"".equals(this.urlString)) {
            // The URL counts as writable only when encodeUriScheme is non-null, encodeUri is
            // non-null, and the encoded length is 2 to 18 bytes inclusive. Null or empty text
            // fails at once.
            boolean scheme = URLEncodeDecoder.encodeUriScheme(urlString) != null;

            byte[] urlArr = null;
            urlArr = URLEncodeDecoder.encodeUri(urlString);
            if(urlArr == null)
                return false;

            if (scheme && urlArr.length < 19 && urlArr.length > 1) {
                valid = true;
            }

            return valid;
        } else {
            return false;
        }
    }

    @Override
    public HashMap<String, String> getMap() {
        HashMap<String, String> map = new HashMap<>();
        map.put("Url", this.urlString);
        return map;
    }

    @Override
    public boolean isaSameFrame(MinewFrame frame) {
        if (frame.getFrameType() == this.getFrameType()) {
            UrlFrame newFrame = (UrlFrame)frame;
            // Both sides are trimmed and stripped of every space before the comparison, so "a b"
            // matches "ab". Equal types are taken to mean the argument is a UrlFrame.
            String defURL = this.urlString.trim().replaceAll(" ", "");
            String frameURL = newFrame.getUrlString().trim().replace(" ", "");
            if (defURL.equals(frameURL)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void updateValueWithData(String rawData) {
        super.updateValueWithData(rawData);
        this.setFrameType(FrameType.FrameURL);
        byte[] arry = Tools.hexStringToByte(rawData);
        // No 0xFF cut is made here, so every byte from index 4 on goes to the decoder.
        this.txPower = arry[3];
        this.urlString = URLEncodeDecoder.decodeUrlFromUrlBytes(Arrays.copyOfRange(arry,4, arry.length));
    }
}
