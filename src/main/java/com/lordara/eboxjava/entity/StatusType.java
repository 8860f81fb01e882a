/*
 * Lists the two status kinds, IO and TEMPERATURE, as enum constants.
 */
package com.lordara.eboxjava.entity;

public enum StatusType {
    IO, TEMPERATURE
}
