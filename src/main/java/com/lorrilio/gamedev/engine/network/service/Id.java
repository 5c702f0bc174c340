/*
 * Runtime annotation fixing an id: on an interface it replaces the computed service id, on a
 * method its key.
 */
package com.lorrilio.gamedev.engine.network.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Id {

    short value();
}
