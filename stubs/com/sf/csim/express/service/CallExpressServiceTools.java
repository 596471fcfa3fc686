// Stand-in for the SF SDK's signing tool: msgDigest = Base64(MD5(URL-encoded msgData + timestamp + checkWord)).
package com.sf.csim.express.service;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class CallExpressServiceTools {

    public static String getMsgDigest(String msgData, String timestamp, String checkWord) throws UnsupportedEncodingException {
        String text = URLEncoder.encode(msgData + timestamp + checkWord, "UTF-8");
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(md5);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
