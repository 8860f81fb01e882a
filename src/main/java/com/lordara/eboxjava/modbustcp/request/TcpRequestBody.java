/*
 * Wraps a single point request in a Modbus TCP request. The address and length come straight from
 * that node, and the unit id and function code come from its station. getRequest returns the
 * request built once in the constructor.
 */
package com.lordara.eboxjava.modbustcp.request;

import com.lordara.eboxjava.entity.RequestNode;
import com.lordara.eboxjava.entity.Station;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
     * Modbus TCP 请求封装
     *
     * 将单个点位读写请求封装为一个实际的 Modbus TCP 请求
     *
     */
    @Data
    public class TcpRequestBody implements ModbusTcpRequestBody {
        private static final Logger log = LoggerFactory.getLogger(TcpRequestBody.class);

        /**
         * 实际需要请求的点位
         */
        private RequestNode requestNode;

        /**
         * Modbus TCP 请求
         */
        private ModbusTcpRequestBase requestBase;

        /**
         * 所属的站
         */
        private Station station;

        /**
         * 单个点位
         *
         * @param requestNode 点位请求
         * @param station     所属站
         */
        public TcpRequestBody(RequestNode requestNode, Station station) {
            this.requestNode = requestNode;
            this.station = station;
            this.requestBase = new ModbusTcpRequestBase();
            this.requestBase.setUnitId(station.getStationId());
            // startHex is parsed in base 16, so 00A0 becomes address 160. A non-hex string throws
            // NumberFormatException.
            this.requestBase.setAddr(Integer.valueOf(requestNode.getStartHex(), 16));
            // Unlike the batch body, no range is merged: the length is just this node's data
            // length.
            this.requestBase.setLen(requestNode.getDataLen());
            this.requestBase.setFuncCode(station.getFuncCode());
        }

        @Override
        public ModbusTcpRequestBase getRequest() {
            return this.requestBase;
        }



    }
