/*
 * Sums added values; get returns the sum's 16-bit two's complement as lowercase hex without
 * leading zeros.
 */
package com.lordara.eboxjava.pace;

public class CheckSumComputer {

    private int sum;

    public void add(int item) {
        sum += item;
    }

    public String get() {
        int s = ~(sum % 65536) + 1;
        return Integer.toHexString(s & 0xFFFF);
    }
    
}
