/*
 * The request type that the passive TCP listeners cast to and match on via getStation(). getByte
 * concatenates the hex of unit id, function code, address and length, using toHex widths 2, 2, 4
 * and 4, and converts the result to bytes. No CRC is appended.
 */
package com.lordara.eboxjava.passivetcp.request;

import com.lordara.eboxjava.entity.RequestNode;
import com.lordara.eboxjava.entity.Station;
import com.lordara.eboxjava.proto.Request;
import com.lordara.eboxjava.util.ByteUtil;

import java.util.List;

public interface PassiveTcpRequestBody extends Request {
    PassiveTcpRequestBase getRequest();
    Station getStation();
    List<RequestNode> getRequestNodes();

    default byte[] getByte() {
        PassiveTcpRequestBase request = getRequest();

        String dataHex = ByteUtil.toHex(request.getUnitId(), 2) +
                ByteUtil.toHex(request.getFuncCode(), 2) +
                ByteUtil.toHex(request.getAddr(), 4) +
                ByteUtil.toHex(request.getLen(), 4);

        return ByteUtil.hexToBytes(dataHex);
    }


}
