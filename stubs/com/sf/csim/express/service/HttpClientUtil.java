// Stand-in for the SF SDK's HTTP helper: posts the fields as a UTF-8 form to the URL and answers the reply text.
package com.sf.csim.express.service;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import cn.cerc.db.core.Curl;

public class HttpClientUtil {

    public static String post(String url, Map<String, String> form) {
        Curl curl = new Curl();
        form.forEach(curl::put);
        try {
            return curl.doPost(url);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
