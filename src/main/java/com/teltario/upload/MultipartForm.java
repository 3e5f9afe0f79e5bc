package com.teltario.upload;

import com.teltario.arserverapi.MultipartUploader;

import java.io.IOException;

/**
 * Multipart POST of the upload package: MultipartUploader with the Authorization header made from
 * the secret key.
 */
public class MultipartForm extends MultipartUploader {

    public MultipartForm(String requestURL, String charset, String secretKey) throws IOException {
        super(requestURL, charset);
        addHeaderField("Authorization", new PayloadEncoder().createAuthorization(secretKey));
    }
}
