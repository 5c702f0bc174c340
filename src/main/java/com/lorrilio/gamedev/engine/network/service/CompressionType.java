/*
 * Runtime annotation giving the compression the calling side sets on request packets; a method
 * value overrides the interface value.
 */
package com.lorrilio.gamedev.engine.network.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface CompressionType {

    byte value();
}
