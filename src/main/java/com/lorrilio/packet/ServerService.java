/*
 * Server-side service contract: both methods take the connecting client and its PConnectClient
 * report and return a NetworkResponse, and may throw IOException.
 */
package com.lorrilio.packet;

import com.lorrilio.gamedev.engine.BaseClient;
import com.lorrilio.gamedev.engine.network.service.NetworkService;

import java.io.IOException;

public interface ServerService extends NetworkService
{
    NetworkResponse checkVersion(BaseClient client, SmartBookPacket.PConnectClient connectClient) throws IOException;
    NetworkResponse updateVersion(BaseClient client, SmartBookPacket.PConnectClient connectClient) throws IOException;
}
