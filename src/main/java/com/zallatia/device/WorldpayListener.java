package com.zallatia.device;

/**
 * Receives the outcome of WorldPay.executeTransaction: the gateway's reply, the request XML, or
 * an error text, with its return code.
 */
public interface WorldpayListener {
    void WorldPayCallback(String result, int resultCode, int dataInt);
}
