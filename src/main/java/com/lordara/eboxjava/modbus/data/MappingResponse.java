/*
 * String-keyed result map type for status mapping output, adding nothing to HashMap.
 */
package com.lordara.eboxjava.modbus.data;

import java.util.HashMap;

public class MappingResponse extends HashMap<String, Object> {
}
