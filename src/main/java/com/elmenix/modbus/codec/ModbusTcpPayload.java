package com.elmenix.modbus.codec;

import com.digitalpetri.modbus.ModbusPdu;
import com.digitalpetri.modbus.codec.MbapHeader;
import com.lordara.eboxjava.entity.Station;

/**
 * A Modbus TCP Application Data Unit.
 * <p>
 * This is the complete Modbus TCP payload, including MBAP header information, minus the last 2 bytes (Error Check).
 */
public class ModbusTcpPayload {

    private final short transactionId;
    private final short unitId;
    private final ModbusPdu modbusPdu;

    /**
     * Null when the four-argument constructor is used; only the five-argument constructor sets it,
     * which is why it is not final.
     */
    private MbapHeader mbapHeader;
    private final Station station;
    /**
     * Leaves the MBAP header unset.
     */
    public ModbusTcpPayload(short transactionId, short unitId, ModbusPdu modbusPdu,Station station) {
        this.transactionId = transactionId;
        this.unitId = unitId;
        this.modbusPdu = modbusPdu;
        this.station = station;
    }

    public ModbusTcpPayload(short transactionId, short unitId, ModbusPdu modbusPdu, MbapHeader mbapHeader,Station station) {
        this.transactionId = transactionId;
        this.unitId = unitId;
        this.modbusPdu = modbusPdu;
        this.mbapHeader = mbapHeader;
        this.station = station;
    }

    /**
     * @return the transaction identifier.
     */
    public short getTransactionId() {
        return transactionId;
    }

    /**
     * @return the unit identifier (for serial gateway use).
     */
    public short getUnitId() {
        return unitId;
    }

    /**
     * @return the Modbus PDU.
     */
    public ModbusPdu getModbusPdu() {
        return modbusPdu;
    }

    public Station getStation() {
        return station;
    }

    /**
     * May return null for payloads built without a header, so callers must check before reading
     * it.
     */
    public MbapHeader getMbapHeader() {
        return mbapHeader;
    }

}
