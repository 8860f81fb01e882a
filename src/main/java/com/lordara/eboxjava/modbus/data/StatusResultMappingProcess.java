/*
 * Builds a status map by picking each value from a positional array at the mapping's status index.
 */
package com.lordara.eboxjava.modbus.data;

import com.lordara.eboxjava.entity.StatusMapping;

import java.util.Collection;

import org.springframework.stereotype.Component;

@Component
public class StatusResultMappingProcess {

    public MappingResponse resolve(Collection<StatusMapping> mappingList, Object[] values) {
        MappingResponse mappingResponse = new MappingResponse();

        for (StatusMapping statusMapping : mappingList) {
            // Key is loop URL concatenated with node, e.g. "a/" and "3" give "a/3"; duplicate keys
            // keep the last value.
            mappingResponse.put(
                    statusMapping.getLoopUrl() + statusMapping.getNode(),
                    values[statusMapping.getStatusIndex()]
            );
        }

        return mappingResponse;
    }


}
