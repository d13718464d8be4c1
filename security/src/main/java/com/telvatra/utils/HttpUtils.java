/*
 * Builds servlet URLs and runs simple HTTP GET and POST calls, returning the whole response body
 * as bytes. Both getDataFromServlet forms resolve a servlet name against a context URL, append
 * query text that is already encoded (such as the output of formUrlParams), and pass the URL to
 * readFromURL. readFromURL and postToURL share the private request method, which writes a body
 * only for POST and reads the answer through FileUtils.readFully. Malformed URLs and I/O failures
 * become CryptoException under the LDAP request key, with the URL as the parameter.
 */
package com.telvatra.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import com.telvatra.utils.exception.CryptoException;
import com.telvatra.utils.exception.CryptoExceptionKeyHolder;

/**
 * HTTP-запросы к URL и сервлетам.
 */
public final class HttpUtils {

    private HttpUtils() {
    }

    /** GET of url, or of the servlet under url, with the given form parameters. */
    public static byte[] getDataFromServlet(String url, String servletName, String params) throws CryptoException {
        try {
            return getDataFromServlet(new URL(url), servletName, params);
        } catch (MalformedURLException e) {
            // A string that does not parse as a URL is reported with the raw string as the message
            // parameter.
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_LDAP_REQUEST, e, url);
        }
    }

    /** GET of the servlet under the context URL with the given form parameters. */
    public static byte[] getDataFromServlet(URL contextURL, String servletName, String params) throws CryptoException {
        try {
            // The name is resolved relative to the context: a context path /app/ plus certs gives
            // /app/certs, while /app without the trailing slash gives /certs. A null servletName
            // uses the context as is.
            URL url = servletName == null ? contextURL : new URL(contextURL, servletName);
            if (params != null) {
                // params is appended verbatim, after ? when the URL has no query and after & when
                // it does: /app/certs?a=1 plus b=2 gives /app/certs?a=1&b=2.
                url = new URL(url.toString() + (url.getQuery() == null ? "?" : "&") + params);
            }
            return readFromURL(url.toString());
        } catch (MalformedURLException e) {
            // String.valueOf turns a null context into the text null instead of failing while the
            // message is built.
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_LDAP_REQUEST, e, String.valueOf(contextURL));
        }
    }

    public static String formUrlParams(String charset, String[][] params) throws CryptoException {
        StringBuilder result = new StringBuilder();
        try {
            for (String[] param : params) {
                if (result.length() > 0) {
                    result.append('&');
                }
                // Slot 0 of each pair is the name and slot 1 the value, both encoded with the
                // charset, so {{"a","x y"},{"b","1"}} gives a=x+y&b=1. An empty array gives an
                // empty string.
                result.append(URLEncoder.encode(param[0], charset)).append('=').append(URLEncoder.encode(param[1], charset));
            }
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name is reported under the general error key, with the charset as
            // the parameter.
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_GENERAL_ERROR, e, charset);
        }
        return result.toString();
    }

    /** Tells whether the name is an http or https URL. */
    public static boolean checkURL(String name) {
        try {
            String protocol = new URL(name).getProtocol();
            // Only the protocol is compared, so an ftp URL returns false. A bare word also returns
            // false, because URL parsing throws when there is no protocol.
            return "http".equals(protocol) || "https".equals(protocol);
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /** POSTs the body with the given content type and returns the answer. */
    public static byte[] postToURL(String url, String contentType, byte[] body) throws CryptoException {
        return request(url, contentType, body);
    }

    public static byte[] readFromURL(String url) throws CryptoException {
        return request(url, null, null);
    }

    /** A GET of the URL, or a POST of the body when there is one. */
    private static byte[] request(String url, String contentType, byte[] body) throws CryptoException {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            // The presence of a body alone switches the call to POST. setDoOutput must come before
            // getOutputStream, and the body stream is closed before the answer is read.
            if (body != null) {
                con.setDoOutput(true);
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = con.getOutputStream()) {
                    out.write(body);
                }
            }
            // getInputStream throws for HTTP status 400 and above, so an error answer ends as a
            // CryptoException rather than as returned bytes.
            try (InputStream in = con.getInputStream()) {
                return FileUtils.readFully(in);
            } finally {
                // disconnect runs whether or not the body was read successfully.
                con.disconnect();
            }
        } catch (IOException e) {
            // Every I/O failure, whether connecting, writing or reading, uses the LDAP request key
            // with the URL as the parameter.
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_LDAP_REQUEST, e, url);
        }
    }
}
