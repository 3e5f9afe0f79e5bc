package com.teltario.upload;

import android.util.Base64;

/**
 * Encodes a file chunk for the JSON body (Base64, no line breaks) and builds the Authorization
 * header value that the cloud API reads ("Ticket=" followed by the user's ticket).
 */
public class PayloadEncoder {

    public String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public String createAuthorization(String secretKey) {
        return "Ticket=" + secretKey;
    }
}
