/*
 * Fetches and posts JSON over HTTPS to a server that answers with an envelope holding "status",
 * "compressed" and "data" fields, and hands callers either that envelope or the JSON unpacked from
 * its compressed "data". Each request opens its connection through getHttpsUrlConnection, which
 * sets the timeouts, and then adds the instance's token as a "Token" header when the token is not
 * empty. load issues a GET, send posts a form-encoded JSON payload with up to three attempts, and
 * sendStream uploads one file as multipart form data. All three turn timeout, TLS and
 * refused-connection exceptions into a status envelope instead of throwing. readStream collects
 * response bodies and closeQuietly releases streams.
 */
package com.fenvelio.sintom.lib.utils;

import android.net.Uri;

import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.tools.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/* Load data from remote server with data compression */
public class DataLoader {

    private static final String TAG = "DataLoader";

    /**
     * Milliseconds, as setConnectTimeout and setReadTimeout expect, so the default allows 30
     * seconds for each of connecting and reading.
     */
    public static final int defaultTimeout = 30000;

    /**
     * Multipart delimiters: each part opens with "--" + boundary + CRLF, and the body closes with
     * "--" + boundary + "--" + CRLF.
     */
    private static final String twoHyphens = "--";
    private static final String crlf = "\r\n";
    /**
     * Compared with the empty string before each request; only a non-empty value is sent as the
     * "Token" header.
     */
    private String token;

    /**
     * An empty token makes every request go out without a "Token" header.
     */
    public DataLoader() {
        this.token = "";
    }

    public DataLoader(String token) {
        this.token = token;
    }

    public static HttpsURLConnection getHttpsUrlConnection(String sourceURL) throws IOException {
        return getHttpsUrlConnection(sourceURL, defaultTimeout);
    }

    /**
     * The URL must use the https scheme, because openConnection on a plain http URL returns a
     * connection that fails this cast with ClassCastException.
     */
    public static HttpsURLConnection getHttpsUrlConnection(String sourceURL, int timeout) throws IOException {
        HttpsURLConnection urlConnection = (HttpsURLConnection)new URL(sourceURL).openConnection();
        urlConnection.setConnectTimeout(timeout);
        // The same limit applies to the read, so a server that accepts the connection but answers
        // slowly still raises SocketTimeoutException.
        urlConnection.setReadTimeout(timeout);
        // Relaxed TLS checks are only used for the local host type
        if (Objects.equals("staging", "local")) {
            try {
                urlConnection.setSSLSocketFactory(RelaxedSSLContext.getInstance().getSocketFactory());
            }
            catch (KeyManagementException | NoSuchAlgorithmException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            urlConnection.setHostnameVerifier(RelaxedSSLContext.allHostsValid);
        }
        return urlConnection;
    }

    /** Load data from a URL address */
    public JSONObject load(String url) {
        return load(url, defaultTimeout);
    }

    /**
     * Returns null when the code is not 200, on unexpected exceptions, on unparseable JSON, or
     * when decompression fails or yields nothing. Otherwise it returns a status envelope, an
     * uncompressed server envelope, or the decompressed payload.
     */
    public JSONObject load(String url, int timeout) {
        // Left empty for non-200 responses and for unexpected exceptions, which makes the parse
        // step below skip and the method return null.
        String jsonStr = "";

        try {
            HttpsURLConnection urlConnection = getHttpsUrlConnection(url, timeout);
            if (!Objects.equals(this.token, "")) {
                urlConnection.setRequestProperty("Token", this.token);
            }
            urlConnection.setRequestMethod("GET");

            // getResponseCode sends the request and waits for the status line, so connect and read
            // timeouts surface here.
            int responseCode = urlConnection.getResponseCode();
            Log.d(TAG, "HTTP Request returns: " + responseCode + " / " + urlConnection.getResponseMessage());

            // Only 200 is read; any other code, including other 2xx codes, ends in a null result.
            if(responseCode == HttpsURLConnection.HTTP_OK){
                InputStream inputStream = urlConnection.getInputStream();
                jsonStr = readStream(inputStream);
            } else {
                Log.w(TAG, "Unable to get data from " + url);
                jsonStr = "";
            }
            urlConnection.disconnect();
        } catch (ConnectTimeoutException | SocketTimeoutException e) {
            Log.d(TAG, e.getMessage(), e);
            try {
                JSONObject errJSON = new JSONObject();
                errJSON.put("status", Repository.STATUS_CONNECTION_TIMED_OUT);
                errJSON.put("compressed", "false");
                errJSON.put("data", "");
                jsonStr = errJSON.toString();
            } catch (JSONException je) {
                Log.e(TAG, je.getMessage(), je);
            }
        } catch (SSLException se){
            Log.e(TAG, se.getMessage(), se);
            try {
                JSONObject errJSON = new JSONObject();
                errJSON.put("status", Repository.STATUS_NO_SECURE_CONNECTION);
                errJSON.put("compressed", "false");
                errJSON.put("data", "");
                jsonStr = errJSON.toString();
            } catch (JSONException je) {
                Log.e(TAG, je.getMessage(), je);
            }
        } catch(ConnectException ce) {
            Log.e(TAG, ce.getMessage(), ce);
            try {
                JSONObject errJSON = new JSONObject();
                errJSON.put("status", Repository.STATUS_CONNECTION_EXCEPTION);
                errJSON.put("compressed", "false");
                errJSON.put("data", "");
                jsonStr = errJSON.toString();
            } catch (JSONException je) {
                Log.e(TAG, je.getMessage(), je);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        JSONObject apiResponse = null;

        if (!jsonStr.isEmpty()) {
            try {
                apiResponse = new JSONObject(jsonStr);
                // A missing "status" throws JSONException here, so a body without one also yields
                // null.
                Log.i(TAG, "Data response status:" + apiResponse.getString("status"));

                // Decompresses only real server envelopes flagged compressed. For example,
                // {"status":<code>,"compressed":true,"data":"<packed>"} is replaced by the JSON
                // inside "data", while an envelope with "compressed":false is returned unchanged.
                if (apiResponse.getInt("status") != Repository.STATUS_CONNECTION_TIMED_OUT && apiResponse.getInt("status") != Repository.STATUS_NO_SECURE_CONNECTION && apiResponse.getBoolean("compressed")) {
                    try {
                        String decompressed = Compressor.decompress(apiResponse.getString("data"));
                        if (!decompressed.isEmpty()) {
                            apiResponse = new JSONObject(decompressed);
                        } else {
                            apiResponse = null;
                        }
                    } catch (IOException e) {
                        apiResponse = null;
                        Log.e(TAG, "Unable to decompress data, message:" + e.getMessage(), e);
                    }
                }
            } catch (JSONException e) {
                apiResponse = null;
                Log.e(TAG, e.getMessage(), e);
                Log.e(TAG, jsonStr, e);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                apiResponse = null;
            }
        }

        return apiResponse;
    }

    public JSONObject sendStream(String url, String filePath, String dataKey) {
        return sendStream(url, filePath, dataKey, defaultTimeout);
    }

    /** Send file at filePath with filename & data stream POST fields */
    public JSONObject sendStream(String url, String filePath, String dataKey, int timeout) {
        // The file's name is used for both the multipart field name and the filename.
        File imageFile = new File(filePath);
        // Default result: it stays an empty object when the reply is not 200 or an unhandled
        // IOException occurs. In those cases this method returns an empty object rather than null.
        JSONObject apiResponse = new JSONObject();

        // A missing file is reported with status 24 without opening any connection.
        if (!imageFile.exists()) {
            try {
                apiResponse = new JSONObject();
                apiResponse.put("status", 24);
                apiResponse.put("compressed", "false");
                apiResponse.put("data", "");
                apiResponse.toString();
            } catch (JSONException je) {
                Log.e(TAG, je.getMessage(), je);
            }
            return apiResponse;
        }

        HttpsURLConnection urlConnection = null;
        DataOutputStream dataOutputStream = null;
        FileInputStream fileInputStream = null;
        try {
            urlConnection = getHttpsUrlConnection(url, timeout);
            if(!Objects.equals(this.token, "")) {
                urlConnection.setRequestProperty("Token", this.token);
            }

            // A random UUID as boundary keeps the delimiter from occurring by chance inside the
            // file bytes.
            String boundary = UUID.randomUUID().toString();

            String POST = "POST";
            urlConnection.setRequestMethod(POST);
            urlConnection.setDoInput(true);
            // Enabling output is required before getOutputStream, and it makes the request carry a
            // body.
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            // The boundary announced here must match the delimiters written into the body, or the
            // server cannot split the parts.
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            // getOutputStream opens the connection, so connection errors can be thrown from this
            // line.
            dataOutputStream = new DataOutputStream(urlConnection.getOutputStream());

            // Write file
            dataOutputStream.writeBytes(twoHyphens + boundary + crlf);
            dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + imageFile.getName() + "\";filename=\"" + imageFile.getName() + "\"" + crlf);
            // The part is labelled image/jpeg whatever the file's actual content is.
            dataOutputStream.writeBytes("Content-Type: image/jpeg" + crlf);
            dataOutputStream.writeBytes("Content-Transfer-Encoding: binary" + crlf );
            // The blank line ends the part headers; file bytes follow directly.
            dataOutputStream.writeBytes(crlf);

            // create a buffer of maximum size
            fileInputStream = new FileInputStream(imageFile);
            // Caps each chunk at 1 MiB so large files are not read into memory at once.
            int maxBufferSize = 1024 * 1024;
            // For a FileInputStream, available() is the number of bytes left to read. A 2.5 MiB
            // file gives chunks of 1 MiB, 1 MiB and 0.5 MiB; then available() is 0, read with
            // length 0 returns 0, and the loop stops.
            int bytesAvailable = fileInputStream.available();
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            byte[] buffer = new byte[bufferSize];

            // read file into buffer and write it to form
            int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            while (bytesRead > 0) {
                dataOutputStream.write(buffer, 0, bufferSize);
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }

            // DataKey & Multiple Data parameters are not sent yet
            dataOutputStream.writeBytes(crlf);

            // The trailing "--" on the delimiter marks the end of the multipart body.
            dataOutputStream.writeBytes(twoHyphens + boundary + twoHyphens + crlf);

            // Reading the input stream sends the request and waits for the reply. For HTTP error
            // codes HttpURLConnection throws here, which lands in the IOException handler.
            InputStream inputStream = urlConnection.getInputStream();

            int responseCode = urlConnection.getResponseCode();
            urlConnection.getResponseMessage();

            if (responseCode == HttpsURLConnection.HTTP_OK) {
                String jsonStr = readStream(inputStream);

                inputStream.close();
                urlConnection.disconnect();
                fileInputStream.close();
                dataOutputStream.flush();
                dataOutputStream.close();

                try {
                    apiResponse = new JSONObject(jsonStr);
                    Log.i(TAG, "Image response status:" + apiResponse.getString("status"));
                    // Unlike load, there is no status check first, because this envelope can only
                    // come from the server. If the decompressed text is empty, the envelope itself
                    // is kept.
                    if (apiResponse.getBoolean("compressed")) {
                        try {
                            jsonStr = Compressor.decompress(apiResponse.getString("data"));
                            if (!jsonStr.isEmpty()) {
                                apiResponse = new JSONObject(jsonStr);
                            }
                        } catch (IOException e) {
                            // A decompression failure returns an empty object, not the envelope.
                            apiResponse = new JSONObject();
                            Log.e(TAG, "Unable to decompress data, message:" + e.getMessage(), e);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }

        } catch (ConnectTimeoutException e) {
            try {
                apiResponse = new JSONObject();
                apiResponse.put("status", 13);
                apiResponse.put("compressed", "false");
                apiResponse.put("data", "");
                apiResponse.toString();
            } catch (JSONException je) {
                Log.e(TAG, je.getMessage(), je);
            }
        } catch (SocketTimeoutException e) {
            Log.d(TAG, e.getMessage(), e);
            try {
                apiResponse = new JSONObject();
                apiResponse.put("status", 13);
                apiResponse.put("compressed", "false");
                apiResponse.put("data", "");
                apiResponse.toString();
            } catch (JSONException je) {
                Log.e(TAG, je.getMessage(), je);
            }
        } catch (SSLException se) {
            Log.e(TAG, se.getMessage(), se);
            try {
                apiResponse = new JSONObject();
                apiResponse.put("status", 21);
                apiResponse.put("compressed", "false");
                apiResponse.put("data", "");
                apiResponse.toString();
            } catch (JSONException je) {
                Log.e(TAG, je.getMessage(), je);
            }
        } catch (ConnectException ce) {
            Log.e(TAG, ce.getMessage(), ce);
            try {
                apiResponse = new JSONObject();
                apiResponse.put("status", 27);
                apiResponse.put("compressed", "false");
                apiResponse.put("data", "");
                apiResponse.toString();
            } catch (JSONException je) {
                Log.e(TAG, je.getMessage(), je);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            closeQuietly(fileInputStream);
            closeQuietly(dataOutputStream);
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return apiResponse;
    }

    /** Send JSON data to the server */
    public JSONObject send(String url, JSONObject data) {
        return send(url, data, defaultTimeout);
    }


    /** Send JSON data to the server, retrying when the response can't be used */
    public JSONObject send(String url, JSONObject data, int timeout) {
        String jsonStr = "";
        JSONObject apiResponse = null;

        int trialCount = 3;
        while (trialCount > 0) {
            try {
                HttpsURLConnection urlConnection = getHttpsUrlConnection(url, timeout);

                // Rebuilt on every attempt from the same input data object.
                JSONObject post_data = new JSONObject();

                try {
                    String compressedData = Compressor.compress(data.toString());
                    post_data.put("compressed", false);
                    post_data.put("data", compressedData);
                } catch (JSONException je) {
                    Log.e(TAG, je.getMessage(), je);
                }

                if(!Objects.equals(this.token, "")) {
                    urlConnection.setRequestProperty("Token", this.token);
                }
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);

                // Uri.Builder percent-encodes the JSON so braces, quotes and ampersands survive as
                // a single form field; getEncodedQuery returns just "data=<encoded>" without a
                // leading "?".
                Uri.Builder builder = new Uri.Builder().appendQueryParameter("data", post_data.toString());
                String query = builder.build().getEncodedQuery();
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                writer.write(query);
                writer.flush();
                // Closing the writer finishes the request body before the response is requested.
                writer.close();
                os.close();
                // The connection was already opened by getOutputStream, so this call has no
                // further effect there.
                urlConnection.connect();
                int responseCode = urlConnection.getResponseCode();

                Log.d(TAG, "HTTP Post returns: " + responseCode + " / " + urlConnection.getResponseMessage());

                // Only for 200 OK
                if (responseCode != HttpsURLConnection.HTTP_OK) {
                    // jsonStr stays empty, so this counts as a failed attempt below.
                    urlConnection.disconnect();
                    Log.w(TAG, "Unable to post data to " + url);
                } else {
                    InputStream inputStream = urlConnection.getInputStream();
                    jsonStr = readStream(inputStream);
                    urlConnection.disconnect();
                }
            } catch (ConnectTimeoutException e) {
                try {
                    JSONObject errJSON = new JSONObject();
                    errJSON.put("status", Repository.STATUS_CONNECTION_TIMED_OUT);
                    errJSON.put("compressed", "false");
                    errJSON.put("data", "");
                    jsonStr = errJSON.toString();
                } catch (JSONException je) {
                    Log.e(TAG, je.getMessage(), je);
                }
                trialCount = 0;
            } catch (SocketTimeoutException e) {
                Log.d(TAG, e.getMessage(), e);
                try {
                    JSONObject errJSON = new JSONObject();
                    errJSON.put("status", Repository.STATUS_CONNECTION_TIMED_OUT);
                    errJSON.put("compressed", "false");
                    errJSON.put("data", "");
                    jsonStr = errJSON.toString();
                } catch (JSONException je) {
                    Log.e(TAG, je.getMessage(), je);
                }
            } catch (SSLException se) {
                Log.e(TAG, se.getMessage(), se);
                try {
                    JSONObject errJSON = new JSONObject();
                    errJSON.put("status", Repository.STATUS_NO_SECURE_CONNECTION);
                    errJSON.put("compressed", "false");
                    errJSON.put("data", "");
                    jsonStr = errJSON.toString();
                } catch (JSONException je) {
                    Log.e(TAG, je.getMessage(), je);
                }
            } catch (ConnectException ce) {
                Log.e(TAG, ce.getMessage(), ce);
                try {
                    JSONObject errJSON = new JSONObject();
                    errJSON.put("status", Repository.STATUS_CONNECTION_EXCEPTION);
                    errJSON.put("compressed", "false");
                    errJSON.put("data", "");
                    jsonStr = errJSON.toString();
                } catch (JSONException je) {
                    Log.e(TAG, je.getMessage(), je);
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }

            if (!jsonStr.isEmpty()) {
                try {
                    apiResponse = new JSONObject(jsonStr);
                    Log.i(TAG, "Data response status:" + apiResponse.getString("status"));
                    // Status envelopes built above hold the string "false", which getBoolean reads
                    // as false, so they are returned as they are.
                    if (apiResponse.getBoolean("compressed")) {
                        try {
                            String decompressed = Compressor.decompress(apiResponse.getString("data"));
                            if (!decompressed.isEmpty()) {
                                apiResponse = new JSONObject(decompressed);
                            }
                        } catch (IOException e) {
                            // A decompression failure returns null at once; it is not retried.
                            apiResponse = null;
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                    return apiResponse;

                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                    Log.e(TAG, jsonStr, e);
                    // Malformed JSON counts against the three attempts.
                    trialCount--;
                }
            } else {
                // No response to use, this attempt still counts
                trialCount--;
            }
            // Reset so that a later attempt which reads nothing is not mistaken for this attempt's
            // body.
            jsonStr = "";
        }

        return null;
    }

    /** Read data from input stream */
    private String readStream(InputStream stream) {
        // readLine drops line breaks, so a multi-line body is joined into one line; JSON still
        // parses because raw newlines may only appear as whitespace between tokens.
        StringBuilder jsonContent = new StringBuilder();
        BufferedReader reader = null;

        try {
            // No charset is given, so the platform default is used, which is UTF-8 on Android.
            reader = new BufferedReader(new InputStreamReader(stream));
            String line;

            while ((line = reader.readLine()) != null) {
                jsonContent.append(line);
            }

        } catch (IOException e) {
            // A read error returns whatever was read so far, and the caller's parse step then
            // decides whether that text is usable.
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    // Closing the reader also closes the wrapped response stream.
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return jsonContent.toString();
    }

    /**
     * Accepts null and logs close errors instead of throwing, so a finally block can release
     * several resources in turn.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

}
