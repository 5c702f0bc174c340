/*
 * Runtime annotation giving the lowest peer version accepted, per interface or per method; it must
 * be positive and not above @Version.
 */
package com.lorrilio.gamedev.engine.network.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface MinVersion {

    int value();
}
