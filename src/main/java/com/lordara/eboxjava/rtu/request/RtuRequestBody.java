/*
 * Builds the outgoing byte frame for an RTU request by hex-encoding the unit id, function code,
 * address and length from getRequest(), then appending a CRC16 over those bytes. The station's
 * reverse flag decides which order the two CRC halves are written in.
 */
package com.lordara.eboxjava.rtu.request;

import com.lordara.eboxjava.entity.RequestNode;
import com.lordara.eboxjava.entity.Station;
import com.lordara.eboxjava.proto.Request;
import com.lordara.eboxjava.util.ByteUtil;
import com.lordara.eboxjava.util.CRC16Util;

import java.util.List;

public interface RtuRequestBody extends Request {

    RtuRequestBase getRequest();

    Station getStation();

    List<RequestNode> getRequestNodes();

    @Override
    default byte[] getByte() {
        Station station = getStation();
        RtuRequestBase request = getRequest();
        // Widths of 2, 2, 4 and 4 hex digits give a six-byte header: one byte each for unit id and
        // function code, then two bytes each for address and length.
        String frontData = ByteUtil.toHex(request.getUnitId(), 2)
                + ByteUtil.toHex(request.getFuncCode(), 2)
                + ByteUtil.toHex(request.getAddr(), 4)
                + ByteUtil.toHex(request.getLen(), 4);

        byte[] header = ByteUtil.hexToBytes(frontData);

        String crcFirst = "";
        String crcSecond = "";
        // The CRC is computed over the header bytes only, before any CRC text is appended.
        String[] crcPair = CRC16Util.getCRC(header);

        //设备高位低位交换,发送
        if ("true".equals(station.getReverse())) {
            crcFirst = crcPair[1];
            crcSecond = crcPair[0];
        } else {
            crcFirst = crcPair[0];
            crcSecond = crcPair[1];
        }


        return ByteUtil.hexToBytes(frontData + crcFirst + crcSecond);
    }
}
