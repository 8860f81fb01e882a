/*
 * Turns single rows of InfluxDB query results into time, code and value objects. Each static
 * parser finds column positions by name in the series' column list, then reads the matching cells
 * from one row. The parsers differ in which column supplies the value: val, last, first, mean, or
 * last minus first. Time strings become Dates through InfluxUtil.strToDate.
 */
package com.lordara.eboxjava.entity;

import com.lordara.eboxjava.util.InfluxUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.influxdb.dto.QueryResult;

public class InfluxData implements Serializable {

    private Date time;
    private String code;
    private Object val;

    public InfluxData() {

    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * The value is held as any Object but exposed as a String, with null shown as "".
     */
    public String getVal() {
        return val == null ? "" : val.toString();
    }

    public void setVal(Object val) {
        this.val = val;
    }

    public static InfluxData parse(QueryResult.Series series, List<Object> values) {
        List<String> columns = series.getColumns();
        // If a named column is absent, indexOf gives -1 and List.get throws. The series must
        // therefore carry val, code and time.
        Object val = values.get(columns.indexOf("val"));
        Object code = values.get(columns.indexOf("code"));
        Object time = values.get(columns.indexOf("time"));
        InfluxData influxData = new InfluxData();
        influxData.time = InfluxUtil.strToDate(time.toString());
        // A null code becomes "", while val is kept as-is, even null, because getVal handles null.
        influxData.code = null == code ? "" : code.toString();
        influxData.val = val;
        return influxData;
    }

    /**
     * Reads the "last" aggregate and leaves code null. A null value becomes "".
     */
    public static InfluxData parse30m(QueryResult.Series series, List<Object> values) {
        List<String> columns = series.getColumns();
        Object val = values.get(columns.indexOf("last"));
        Object  time = values.get(columns.indexOf("time"));
        InfluxData influxData = new InfluxData();
        influxData.time = InfluxUtil.strToDate(time.toString());
        if (val == null) {
            influxData.val = "";
        } else {
            influxData.val = val;
        }
        return influxData;
    }
    /**
     * Returns only the raw "first" cell, not an InfluxData. Null becomes "".
     */
    public static Object parse30mFirst(QueryResult.Series series, List<Object> values) {

        List<String> columns = series.getColumns();

        Object val=values.get(columns.indexOf("first"));
        if(val == null){
            val="";
        }

        return val;
    }

    public static InfluxData parseDoubleDiff(QueryResult.Series series, List<Object> values) {
        List<String> columns = series.getColumns();
        Object time = values.get(columns.indexOf("time"));
        InfluxData influxData = new InfluxData();
        influxData.time = InfluxUtil.strToDate(time.toString());
        try{
        // Both cells must already be Doubles, or the cast throws.
        Double valF =(Double)values.get(columns.indexOf("first"));
            Double valL =(Double)values.get(columns.indexOf("last"));
            // For first 10.5 and last 12.0, the value is 1.5.
            Object val=valL-valF;
        if(val == null){
            influxData.val = "";
        }else{
            influxData.val = val;
        }

        return influxData;
        }catch(Exception e){
            influxData.val = 0.0;
            return influxData;
        }
    }
    /**
     * Reads the "last" column into val, mapping null to "". Code stays unset.
     */
    public static InfluxData parseLast(QueryResult.Series series, List<Object> values) {
        List<String> columns = series.getColumns();
        Object val = values.get(columns.indexOf("last"));
        Object time = values.get(columns.indexOf("time"));
        InfluxData influxData = new InfluxData();
        influxData.time = InfluxUtil.strToDate(time.toString());
        if (val == null) {
            influxData.val = "";
        } else {
            influxData.val = val;
        }

        return influxData;
    }

    /**
     * Reads the "mean" aggregate, mapping null to "". Code stays unset.
     */
    public static InfluxData parseMean(QueryResult.Series series, List<Object> values) {

        List<String> columns = series.getColumns();

        Object val=values.get(columns.indexOf("mean"));
        Object time = values.get(columns.indexOf("time"));
        InfluxData influxData = new InfluxData();
        influxData.time = InfluxUtil.strToDate(time.toString());
        if(val == null){
            influxData.val = "";
        }else{
            influxData.val = val;
        }

        return influxData;
    }
}
