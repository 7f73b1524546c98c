/*
 * Reads one AMF value from a stream: the first byte picks the value type, a matching empty
 * instance is made, and that instance then reads its own payload from the same stream.
 */
package com.dailymotion.sdk.broadcast.amf;

import com.dailymotion.sdk.util.DMLog;

import java.io.IOException;
import java.io.InputStream;

public class AmfReader
{
    public static AmfSerializable read(InputStream inputStream) throws IOException {
        AmfSerializable amf = null;
        int method = inputStream.read();
        // End of stream (-1) matches no case, so it falls to the default branch and throws.
        switch((byte)method) {
            case 0:
                amf = new AmfNumber();
                break;
            case 2:
                amf = new AmfString();
                break;
            case 3:
                amf = new AmfObject();
                break;
            case 5:
                amf = new AmfNull();
                break;
            default:
                DMLog.d("Stuff", "AmfObject " + method + " not handled");
                throw new IOException("AmfObject " + method + " not handled");
        }
        amf.read(inputStream);
        return amf;
    }
}
