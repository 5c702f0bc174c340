/*
 * Holds a BigDecimal rounded to a fixed number of decimal places, using the MathContext precision
 * as the scale. Each arithmetic call on a double rounds again and returns this for chaining.
 */
package com.lorrilio.smartbook.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public class Num {
    private MathContext mathContext;
    private BigDecimal value;
    public Num(double value, MathContext mathContext) {
        // BigDecimal.valueOf uses the double's shortest decimal text, so new Num(1.005) rounds
        // 1.005 HALF_UP to 1.01.
        this.value = BigDecimal.valueOf(value).setScale(mathContext.getPrecision(),mathContext.getRoundingMode());
        this.mathContext = mathContext;
    }

    public Num(double value, int precision) {
        this(value,new MathContext(precision, RoundingMode.HALF_UP));
    }

    public Num(double value) {
        this(value,new MathContext(2, RoundingMode.HALF_UP));
    }

    /**
     * Leaves value null, so set must be called before any arithmetic or comparison.
     */
    public Num() {
        this.mathContext =  new MathContext(2, RoundingMode.HALF_UP);
    }

    public Num set(double value) {
        // Unlike the constructors, this stores the value without rounding.
        this.value = BigDecimal.valueOf(value);
        return this;
    }

    public Num add(double value) {
        this.value = this.value.add(BigDecimal.valueOf(value)).setScale(mathContext.getPrecision(),mathContext.getRoundingMode());
        return this;
    }

    public Num subtract(double value) {
        this.value = this.value.subtract(BigDecimal.valueOf(value)).setScale(mathContext.getPrecision(),mathContext.getRoundingMode());
        return this;
    }

    public Num multiply(double value) {
        this.value = this.value.multiply(BigDecimal.valueOf(value)).setScale(mathContext.getPrecision(),mathContext.getRoundingMode());
        return this;
    }

    public Num div(double value) {
        // Dividing by zero throws ArithmeticException; new Num(10).div(3) gives 3.33.
        this.value = this.value.divide(BigDecimal.valueOf(value), mathContext.getPrecision(), mathContext.getRoundingMode());
        return this;
    }

    public boolean equals(double value) {
        // compareTo ignores scale, so a stored 2.50 equals 2.5.
        return this.value.compareTo(BigDecimal.valueOf(value)) == 0;
    }

    public int compareTo(double value) {
        return this.value.compareTo(BigDecimal.valueOf(value));
    }

    public double toDouble() {
        return this.value.doubleValue();
    }
}
