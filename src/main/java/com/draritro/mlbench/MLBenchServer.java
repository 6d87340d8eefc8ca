/*
 * Posts benchmark results as JSON to the MLBench server and returns the id the server assigns.
 * Each of the two methods fills one JSONObject with device and build fields from android.os.Build
 * plus the app name and version. It then adds either an overall score and summary or one model's
 * latency and accuracy figures, and POSTs the object to an endpoint fixed when the class loads.
 * Only a 201 Created reply is read, and its "id" field becomes the return value; every other
 * outcome, including JSON, network and timeout failures, yields -1. Both calls do blocking network
 * I/O, so they cannot run on Android's main thread, where network access throws.
 */
package com.draritro.mlbench;

import android.os.Build;
import android.util.Log;

import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

// Class to connect to MLBench server
public class MLBenchServer {
    private static final String TAG = "MLBenchServer";
    /**
     * Computed once at class load from Config.getServerURL(), so these final constants keep
     * whatever that returned then.
     */
    private static final String URL_RESULT = Config.getServerURL() + "/rank/REST/bench_score";
    /**
     * Endpoint for sendModelResult, while URL_RESULT serves sendResult.
     */
    private static final String URL_MODEL_RESULT = Config.getServerURL() + "/rank/REST/model_result";


    // Send benchmark score to the MLBench server
    public static int sendResult(int score, String summary) {
        // Stays -1 unless a 201 reply carries a readable id.
        int page_id = -1;

        URL server;
        try {
            // A malformed configured server URL returns -1 before any JSON is built.
            server = new URL(URL_RESULT);
        } catch (MalformedURLException e) {
            Log.e(TAG, "Malformed URL!");
            return -1;
        }

        HttpURLConnection connection = null;
        try  {
            JSONObject postDataParams = new JSONObject();
            try {
                // A JSONException from building the body ends the call with -1 before any
                // connection is opened.
                postDataParams.put("product_brand", Build.BRAND);
                postDataParams.put("product_manufacturer", Build.MANUFACTURER);
                postDataParams.put("product_model", Build.MODEL);
                postDataParams.put("product_name", Build.PRODUCT);
                postDataParams.put("product_board", Build.BOARD);
                postDataParams.put("product_hardware", Build.HARDWARE);

                postDataParams.put("build_id", Build.ID);
                postDataParams.put("build_version_release", Build.VERSION.RELEASE);
                postDataParams.put("build_version_incremental", Build.VERSION.INCREMENTAL);
                postDataParams.put("build_type", Build.TYPE);
                postDataParams.put("build_tags", Build.TAGS);
                // Build.TIME is a long of milliseconds since the epoch and goes out as a JSON
                // number.
                postDataParams.put("build_time", Build.TIME);

                postDataParams.put("app_name", "com.draritro.mlbench");
                postDataParams.put("app_version", "1.4.0.14");

                postDataParams.put( "score", score);
                postDataParams.put( "summary", summary);
            } catch(JSONException e){
                Log.e(TAG, e.toString());
                return -1;
            }

            // openConnection does not contact the server; the first network traffic comes with
            // getOutputStream below.
            connection = (HttpURLConnection) server.openConnection();
            // Connecting and each read of the response are bounded at 8000 ms.
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("User-Agent", "MLBench");
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // Allows a request body, which together with POST makes getOutputStream valid.
            connection.setDoOutput(true);

            OutputStream out = connection.getOutputStream();
            // getBytes uses the platform default charset, which is UTF-8 on Android, matching the
            // JSON body.
            out.write(postDataParams.toString().getBytes());

            // getResponseCode completes the request and waits for the status line, so refused
            // connections and read timeouts surface here as exceptions.
            int respCode = connection.getResponseCode();
            Log.d(TAG,"HTTP RESPONSE : " + respCode);

            // Any other status, 200 OK included, is logged and gives -1.
            if (respCode == HttpURLConnection.HTTP_CREATED) { // New resource is added to the database
                try {
                    InputStream inputStream = connection.getInputStream();
                    // The whole reply body is read as UTF-8 before it is parsed.
                    String body = CharStreams.toString(new InputStreamReader(inputStream, "UTF-8"));
                    Log.d(TAG, body);
                    // Response contains the ID of the page
                    try {
                        JSONObject resp = new JSONObject(body);
                        // E.g. a body {"id": 42} returns 42, while a missing id throws
                        // JSONException and leaves -1.
                        page_id = resp.getInt("id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (IOException ioe) {
                    Log.e(TAG, "Failed to read input stream!");
                }
            } else {
                Log.e(TAG, "Connection Error");
            }

        } catch (SocketTimeoutException se) {
            // SocketTimeoutException is a subclass of IOException, so it has to be caught first;
            // it covers both the connect and the read timeout.
            Log.e(TAG, "Time out while trying to connect to the server!");
        } catch (IOException ioe) {
            // Any other I/O failure, from opening, writing or reading the status, also ends with
            // -1.
            Log.e(TAG, "Failed to open http connection!");
        } finally {
            // Also after a failed write or read, so the socket is released.
            if (connection != null) connection.disconnect();
        }

        return page_id;
    }

    // Send model benchmark result to the MLBench server
    public static int sendModelResult(NeuralNet nn,
                                      float infAvg,
                                      float infMin,
                                      float infMax,
                                      float loadTime,
                                      float acc1,
                                      float acc5,
                                      boolean useANNAPI,
                                      int total_run) {
        // Follows the same flow as sendResult, with -1 on every failure.
        int page_id = -1;

        new RSAUtil();

        URL server;
        try {
            server = new URL(URL_MODEL_RESULT);
        } catch (MalformedURLException e) {
            Log.e(TAG, "Malformed URL!");
            return -1;
        }

        HttpURLConnection connection = null;
        try  {
            JSONObject postDataParams = new JSONObject();
            try {
                postDataParams.put("product_brand", Build.BRAND);
                postDataParams.put("product_manufacturer", Build.MANUFACTURER);
                postDataParams.put("product_model", Build.MODEL);
                postDataParams.put("product_name", Build.PRODUCT);
                postDataParams.put("product_board", Build.BOARD);
                postDataParams.put("product_hardware", Build.HARDWARE);

                postDataParams.put("build_id", Build.ID);
                postDataParams.put("build_version_release", Build.VERSION.RELEASE);
                postDataParams.put("build_version_incremental", Build.VERSION.INCREMENTAL);
                postDataParams.put("build_type", Build.TYPE);
                postDataParams.put("build_tags", Build.TAGS);
                postDataParams.put("build_time", Build.TIME);

                // The user field always goes out as the fixed string Unknown.
                postDataParams.put("user", "Unknown");

                postDataParams.put("app_name", "com.draritro.mlbench");
                postDataParams.put("app_version", "1.4.0.14");

                postDataParams.put("neural_model", nn.getName());
                postDataParams.put("input_xres", nn.getXres());
                postDataParams.put("input_yres", nn.getYres());
                postDataParams.put("input_channels", nn.getDepth());
                postDataParams.put("precision", nn.getInfType());

                postDataParams.put("ann_api_used", useANNAPI);
                postDataParams.put("nr_inference", total_run);

                // load time
                postDataParams.put("loadtime_ms", loadTime);
                // Floats are widened to double by put, and a NaN or infinite value, such as an
                // average of 0f/0f, makes put throw, so the method returns -1 before connecting.
                postDataParams.put("inference_min_ms", infMin);
                postDataParams.put("inference_max_ms", infMax);
                postDataParams.put("inference_avg_ms", infAvg);

                //accuracy
                postDataParams.put("accuracy_top1", acc1);
                // Accuracy values are sent as given, with no scaling or range check.
                postDataParams.put("accuracy_top5", acc5);

            } catch(JSONException e){
                Log.e(TAG, e.toString());
                return -1;
            }
            // Connection setup, request and reply handling match sendResult step for step.
            connection = (HttpURLConnection) server.openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("User-Agent", "MLBench");
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);

            OutputStream out = connection.getOutputStream();
            out.write(postDataParams.toString().getBytes());

            int respCode = connection.getResponseCode();
            Log.d(TAG,"HTTP RESPONSE : " + respCode);

            // Here too only a 201 reply is parsed.
            if (respCode == HttpURLConnection.HTTP_CREATED) { // New resource is added to the database
                try {
                    InputStream inputStream = connection.getInputStream();
                    String body = CharStreams.toString(new InputStreamReader(inputStream, "UTF-8"));
                    Log.d(TAG, body);
                    // Response contains the ID of the page
                    try {
                        JSONObject resp = new JSONObject(body);
                        page_id = resp.getInt("id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (IOException ioe) {
                    Log.e(TAG, "Failed to read input stream!");
                }
            } else {
                Log.e(TAG, "Connection Error");
            }

        } catch (SocketTimeoutException se) {
            Log.e(TAG, "Time out while trying to connect to the server!");
        } catch (IOException ioe) {
            Log.e(TAG, "Failed to open http connection!");
        } finally {
            // Also after a failed write or read, so the socket is released.
            if (connection != null) connection.disconnect();
        }

        // -1 means the result was not recorded or its id could not be read.
        return page_id;
    }
}
