/*
 * Holds no state and ignores its flag; MessageControl only stores the instance.
 */
package com.lordara.eboxjava.rtu;

public class RtuMessageParser {

    public RtuMessageParser(boolean isClient) {
    }

}
