/*
 * Sends a form-encoded POST off the main thread and reports the outcome to a callback, along with
 * the task code the task was built with. The constructor fixes the context, form parameters and
 * code. setResponseCallback must run before execute, because onPreExecute and onPostExecute call
 * the callback without a null check. execute takes the URL as its first argument. doInBackground
 * returns the body of a 200 response or an empty string, and onPostExecute maps that empty string
 * to onRequestError.
 */
package com.melvarex.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;

class PostRestTask extends AsyncTask<String, Void, String> {

    public interface PostRestResponseCallback{
        void onRequestSuccess(int taskCode ,String jsonOutputString);
        void onRequestError(int taskCode);
    }

    private Context context;
    private int taskCode;
    private Map<String, String> parameters;
    private PostRestResponseCallback responseCallback;

    public void setResponseCallback(PostRestResponseCallback responseCallback){
        this.responseCallback = responseCallback;
    }

    public PostRestTask(Context context, Map<String,String> parameters, int taskCode){
        this.context = context;
        this.parameters = parameters;
        this.taskCode = taskCode;
    }

    @Override
    protected void onPreExecute(){
        // With no network the error is reported here and the task is cancelled, so AsyncTask calls
        // onCancelled instead of onPostExecute and no second callback fires.
        if(!Utils.isNetworkReachable(context)){
            responseCallback.onRequestError(taskCode);
            cancel(true);
        }
    }


    @Override
    protected String doInBackground(String... params){

        String urlString = params[0]; // URL to call
        // Stays empty on any exception or non-200 status, which is how a failure reaches
        // onPostExecute.
        String resultToDisplay = "";

        HttpURLConnection urlConnection = null;
        Scanner inStream = null;

        try {

            URL url = new URL(urlString);

            String paramString = getEncodedData(parameters);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(50000);
            urlConnection.setReadTimeout(60000);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            // The declared length must equal the bytes the PrintWriter writes; both use the
            // platform default charset, and the encoded values are plain ASCII.
            urlConnection.setFixedLengthStreamingMode(paramString.getBytes().length);
            urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("connection", "close");

            urlConnection.connect();

            PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
            out.print(paramString);
            out.close();

            if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
                // Lines are joined with no separator, so line breaks in the body are lost; a 200
                // reply with an empty body also ends as an error.
                inStream = new Scanner ( urlConnection.getInputStream() , "UTF-8" );
                // read the response
                while (inStream.hasNextLine())
                    resultToDisplay += inStream.nextLine();
            }

        } catch (Exception e ) {
            e.printStackTrace();
        }
        finally {
            if(inStream != null)
                inStream.close();
            if(urlConnection != null)
                urlConnection.disconnect();
        }

        return resultToDisplay;
    }

    /**
     * An empty map yields an empty string, so the request is sent with a zero-length body.
     */
    private String getEncodedData(Map<String, String> data){

        StringBuilder sb = new StringBuilder();

        // Keys are not encoded, only values. Pairs come in the map's iteration order, for example
        // "a=1&b=x+y" for a value of "x y".
        for(String key : data.keySet()){
            String value = null;
            try {
                value = URLEncoder.encode(data.get(key), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if(sb.length() > 0){
                sb.append("&");
            }

            sb.append(key + "=" + value);

        }

        return sb.toString();
    }

    @Override
    protected void onPostExecute(String result){
        if(TextUtils.equals(result, ""))
            responseCallback.onRequestError(taskCode);
        else
            responseCallback.onRequestSuccess(taskCode, result);
    }

}
