package com.lorrilio.packet;

import com.lorrilio.gamedev.engine.BaseClient;
import com.lorrilio.gamedev.engine.network.service.NetworkService;
import com.lorrilio.gamedev.engine.network.service.Pipe;

import java.io.IOException;

/**
 * Client-side network service, driven through update with the client's input pipe and the length
 * of the whole download.
 */
public interface ClientService extends NetworkService
{
    void update(BaseClient client, Pipe input, long maxLengthDownload) throws IOException;
}
