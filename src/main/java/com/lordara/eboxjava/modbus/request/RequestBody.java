/*
 * Builds a single Modbus read for one request node. The unit id comes from the station, the
 * address from the node's hex start, and the length from its data length.
 */
package com.lordara.eboxjava.modbus.request;

import com.lordara.eboxjava.entity.RequestNode;
import com.lordara.eboxjava.entity.Station;

import lombok.Data;

@Data
public class RequestBody implements ModbusRequestBody {

    private RequestNode requestNode;


    private RequestBase requestBase;

    private Station station;

    public RequestBody(RequestNode requestNode, Station station){
        this.requestNode = requestNode;
        this.station = station;
        this.requestBase = new RequestBase();
        requestBase.setUnitId(station.getStationId());
        // The start is parsed as hexadecimal, so "001A" becomes 26; a string that is not hex
        // throws NumberFormatException.
        requestBase.setAddr(Integer.valueOf(requestNode.getStartHex(), 16));
        requestBase.setLen(requestNode.getDataLen());
    }


    @Override
    public RequestBase getRequest() {
        return requestBase;
    }
}
