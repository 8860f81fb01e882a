package com.lordara.eboxjava.pace;

import com.lordara.eboxjava.entity.RequestNode;
import com.lordara.eboxjava.entity.Station;
import com.lordara.eboxjava.proto.Request;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * Request sent by PACEServer. The encoder reads only stationId and functionCode; DataResolve and
 * DataService decode the reply's INFO with nodeList and station.
 */
@Data
public class PACERequest implements Request {
    private String stationId;
    private String functionCode;
    private List<RequestNode> nodeList = new ArrayList<>();
    private Station station;
}
