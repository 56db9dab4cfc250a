package com.lanvebex.i3dx.rest.service;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigInteger;

// Keeps the year setter out of JSON deserialization.
public interface GregCalendarDeserializer {
    /**
     * Jackson must skip this setter so that a JSON year field never reaches it.
     */
    @JsonIgnore
    void setYear(BigInteger date);
}
