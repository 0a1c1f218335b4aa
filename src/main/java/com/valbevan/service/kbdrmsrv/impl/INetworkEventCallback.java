/*
 * Receives the string map of one request, either on success or on failure.
 */
package com.valbevan.service.kbdrmsrv.impl;

import java.util.Map;

public interface INetworkEventCallback {

    void OnSuccess(Map<String, String> args);

    void OnFail(Map<String, String> args);
}
