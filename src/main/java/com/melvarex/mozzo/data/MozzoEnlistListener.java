package com.melvarex.mozzo.data;

import org.apache.http.client.methods.HttpPost;

/**
 * Gives MozzoBlueWrapper the enlistment requests and messages, and is told when an enlistment
 * succeeded.
 */
public interface MozzoEnlistListener {

    HttpPost getEnlistIdentifyService(String contentId, String identifier);

    HttpPost getEnlistCodeService(String contentId, String code);

    String getServerErrorMsg();

    String getNetworkErrorMsg();

    void postEnlist();
}
