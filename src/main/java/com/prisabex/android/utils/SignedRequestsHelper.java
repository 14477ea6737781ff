/*
 * Builds signed GET request URLs for the product advertising endpoint. sign copies the parameters
 * into key order, adds the access key id and a UTC timestamp, joins them into a percent-encoded
 * query, and signs the method, host, path and query, joined by newlines, with hmac. Every key,
 * value and the signature pass through encode, so the query placed in the URL is exactly the one
 * that was signed.
 */
package com.prisabex.android.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs product advertising requests. The access key id and the secret are the settings
 * aws.accessKeyId and aws.secretKey; the code holds no key.
 */
public class SignedRequestsHelper {

  private static final String ENDPOINT = "ecs.amazonaws.com";

  private static final String PATH = "/onca/xml";

  private final String awsAccessKeyId = System.getProperty("aws.accessKeyId");

  private final String awsSecretKey = System.getProperty("aws.secretKey");

  /**
   * Returns the full request URL for the given parameters, with the key id, a timestamp and
   * the signature added.
   */
  public String sign(Map<String, String> params) {

    // TreeMap orders keys by String.compareTo, so the query comes out sorted by name. The puts
    // after the copy overwrite any caller entries of the same names.
    TreeMap<String, String> sorted = new TreeMap<String, String>(params);

    sorted.put("AWSAccessKeyId", awsAccessKeyId);

    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    // Without UTC, the device's local time would be written under the literal Z.
    format.setTimeZone(TimeZone.getTimeZone("UTC"));

    sorted.put("Timestamp", format.format(new Date()));

    StringBuilder query = new StringBuilder();

    for (Map.Entry<String, String> param : sorted.entrySet()) {

      if (query.length() > 0) {

	query.append('&');
      }
      query.append(encode(param.getKey())).append('=').append(encode(param.getValue()));
    }

    String toSign = "GET\n" + ENDPOINT + "\n" + PATH + "\n" + query;

    return "http://" + ENDPOINT + PATH + "?" + query + "&Signature=" + encode(hmac(toSign));
  }

  private String hmac(String data) {

    try {

      Mac mac = Mac.getInstance("HmacSHA256");

      mac.init(new SecretKeySpec(awsSecretKey.getBytes("UTF-8"), "HmacSHA256"));

      // NO_WRAP keeps line breaks out of the signature.
      return Base64.encodeToString(mac.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);

    } catch (GeneralSecurityException e) {

      throw new IllegalStateException(e);

    } catch (UnsupportedEncodingException e) {

      throw new IllegalStateException(e);
    }
  }

  /**
   * Percent-encodes per RFC 3986: only letters, digits and "-_.~" stay as they are.
   */
  private static String encode(String s) {

    try {

      // Example: "Ocean & Sky" comes out of URLEncoder as "Ocean+%26+Sky" and leaves here as
      // "Ocean%20%26%20Sky". A literal plus was already "%2B", so the first replace only touches
      // spaces.
      return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");

    } catch (UnsupportedEncodingException e) {

      throw new IllegalStateException(e);
    }
  }
}
