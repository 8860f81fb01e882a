/*
 * Carries an I/O id and an integer value; Lombok generates the accessors.
 */
package com.lordara.eboxjava.ctrl;

import lombok.Data;

@Data
public class IoCtrlRequest {
    private Integer ioId;

    private Integer val;
}
