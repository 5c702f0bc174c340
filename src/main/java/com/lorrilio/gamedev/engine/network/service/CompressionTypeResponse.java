/*
 * Runtime annotation giving the compression the serving side sets on response packets; a method
 * value overrides the interface value.
 */
package com.lorrilio.gamedev.engine.network.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface CompressionTypeResponse {

    byte value();
}
