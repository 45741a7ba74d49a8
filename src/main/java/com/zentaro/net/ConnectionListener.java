package com.zentaro.net;

/**
 * Callback pair through which request executors deliver a finished ConnectionResponse.
 */
public interface ConnectionListener {
    public void connectionFailed(ConnectionResponse response);
    public void connectionSucceeded(ConnectionResponse response);
}
