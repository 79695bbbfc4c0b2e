/*
 * Checks off the main thread whether the API host resolves and reports connected or disconnected
 * through ConnectionCheckerCallback. onPreExecute first tests local network reachability; without
 * a network it reports disconnected and cancels the task, so doInBackground and onPostExecute do
 * not run and the callback hears only once. The callback must be set before execute, since every
 * path calls it.
 */
package com.melvarex.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class ConnectionChecker extends AsyncTask<Void, Void, Boolean> {

    private Context context;
    private ConnectionCheckerCallback connectionCheckerCallback;

    public interface ConnectionCheckerCallback {
        void deviceIsConnected();
        void deviceIsDisconnected();
    }

    public ConnectionChecker(Context context) {
        this.context = context;
    }

    public void setConnectionCheckerCallback(ConnectionCheckerCallback connectionCheckerCallback) {
        this.connectionCheckerCallback = connectionCheckerCallback;
    }

    @Override
    protected void onPreExecute(){
        if (!Utils.isNetworkReachable(context)) {
            connectionCheckerCallback.deviceIsDisconnected();
            cancel(true);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        //Connected as soon as the host resolves and the reachability check does not fail
        try {
            InetAddress ipAddr = InetAddress.getByName("api.publisher.example");
            // The reachability result is not used, so success rests on the host resolving and this
            // call raising no IOException.
            ipAddr.isReachable(5);
            return true;
        } catch (UnknownHostException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Unboxing needs a non-null result, which doInBackground ensures since each of its paths
        // returns true or false.
        if (result == true) {
            connectionCheckerCallback.deviceIsConnected();
        } else {
            connectionCheckerCallback.deviceIsDisconnected();
        }
    }
}
