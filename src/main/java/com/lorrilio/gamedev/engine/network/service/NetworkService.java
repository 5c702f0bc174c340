package com.lorrilio.gamedev.engine.network.service;

/**
 * Service api for remote method execution / rpc
 */
public interface NetworkService {
}
