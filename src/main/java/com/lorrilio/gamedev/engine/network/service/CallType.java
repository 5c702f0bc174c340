/*
 * Runtime method annotation choosing how the stub sends a void remote call; methods without it use
 * WAIT_EXECUTION.
 */
package com.lorrilio.gamedev.engine.network.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface CallType {

    static final int WAIT_EXECUTION = 1;
    static final int IMMEDIATE = 2;
    static final int ACKNOWLEDGED = 3;

    int value();
}
