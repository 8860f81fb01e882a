/*
 * Converts raw message bodies into numeric, string and JSON values, batch-writes messages to
 * InfluxDB, and reads stored values back as Message objects. The bean exists only when
 * local.message.enable is "true". Writes look up an InfluxDB bean named after the target database,
 * and that name is also used as the measurement. Reads build InfluxQL against the project-name
 * measurement and run it through InfluxUtil.exeSql. Each returned row, grouped by the code and
 * node tags, has its Asia/Shanghai timestamp parsed and its value run through process, so read
 * messages carry the same value forms as incoming ones.
 */
package com.lordara.eboxjava.influx;

import com.alibaba.fastjson.JSONObject;
import com.lordara.eboxjava.entity.SystemConfig;
import com.lordara.eboxjava.util.ApplicationContextUtil;
import com.lordara.eboxjava.util.InfluxUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.influxdb.InfluxDB;
import org.influxdb.dto.BatchPoints;
import org.influxdb.dto.Point;
import org.influxdb.dto.Query;
import org.influxdb.dto.QueryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnProperty(name = "local.message.enable", havingValue = "true")
public class InfluxService {

    private static final Logger log = LoggerFactory.getLogger(InfluxService.class);

    @Resource
    private SystemConfig systemConfig;

    public static final String TRUE = "TRUE";

    public static final String FALSE = "FALSE";

    private static final String minlistSQL = "select last(val) from %s where time > %s and time < %s group by code,node,time(%s) TZ('Asia/Shanghai');";
    private static final String lastNodeValuesSQL = "select last(val) from %s where time > now()-%s and code='%s' group by code,node TZ('Asia/Shanghai');";
    /**
     * Accepts one or more number-plus-unit pairs with nothing else, such as "5m" or "1h30m".
     * Inputs like "5", "-5m" or "5m or 1" are rejected, so the now()-%s slot can only receive a
     * duration.
     */
    private static final Pattern DURATION_LITERAL = Pattern.compile("^(\\d+(ns|u|µ|ms|s|m|h|d|w))+$");

    /**
     * Trims before matching and returns the trimmed text: " 10m " becomes "10m". A null or
     * non-matching duration throws IllegalArgumentException before any query is built.
     */
    private static String requireDurationLiteral(String duration) {
        if (duration == null || !DURATION_LITERAL.matcher(duration.trim()).matches()) {
            throw new IllegalArgumentException("Invalid duration: " + duration);
        }
        return duration.trim();
    }

    /**
     * Returns for an empty list before any bean lookup. Each message becomes a point tagged code =
     * loop and node = node, with field val from its double value and the message timestamp in
     * milliseconds. All points go out in one BatchPoints write. If that write throws, the database
     * is created and the write is tried once more; a second failure propagates to the caller.
     */
    public void batchSave(String db, List<Message> messages) {
        if (messages.size() == 0) {
            return;
        }
        InfluxDB influxdb = ApplicationContextUtil.getApplicationContext().getBean(db, InfluxDB.class);
        BatchPoints.Builder builder = BatchPoints.database(db);
        messages.forEach(msg -> {
            Point.Builder pointBuilder = Point.measurement(db);
            MessageValue messageValue = msg.getValue();
            pointBuilder.tag("code", msg.getLoop());
            pointBuilder.tag("node", msg.getNode());
            pointBuilder.addField("val", messageValue.getDoubleValue());
            pointBuilder.time(msg.getTimestamp(), TimeUnit.MILLISECONDS);
            Point point = pointBuilder.build();
            builder.point(point);
        });
        BatchPoints batchPoints = builder.build();
        // The measured time covers the write and, when it happens, the create-and-retry.
        long start = System.currentTimeMillis();
        try {
            influxdb.write(batchPoints);
        } catch (Exception e) {
            log.warn("批量存储出现异常： {}", e.getMessage());
            createDb(db);
            influxdb.write(batchPoints);
        }
        long end = System.currentTimeMillis();
        log.info("批量存储完成，" + " db: {}, size: {}，" + " time: {}ms", db, messages.size(), (end - start));

    }


    /**
     * Sends CREATE DATABASE through the bean of the same name. A failed result is only logged and
     * is still returned to the caller.
     */
    public QueryResult createDb(String db) {
        InfluxDB influxdb = ApplicationContextUtil.getApplicationContext().getBean(db, InfluxDB.class);
        QueryResult result = influxdb.query(new Query("create database " + db));
        if (result.hasError()) {
            log.error("创建数据库失败， db: {}", db);
        } else {
            log.info("创建数据库成功， db: {}", db);
        }
        return result;
    }


    /**
     * Fills a MessageValue with the raw bytes and three derived forms, where each conversion
     * failure leaves only that form null. For a body of {"a":1}, the double is null, the string is
     * the text itself, and the JSON object is parsed from that text.
     */
    public Message process(Message message, byte[] body) {
        MessageValue messageValue = new MessageValue();
        messageValue.setOriginValue(body);
        try {
            messageValue.setDoubleValue(getDoubleValue(body));
        } catch (Exception e) {
            messageValue.setDoubleValue(null);
        }
        try {
            messageValue.setStrValue(getStrValue(body));
        } catch (Exception e) {
            messageValue.setStrValue(null);
        }
        final String strValue = messageValue.getStrValue();

        // JSON parsing is attempted only when the bytes decoded to a string.
        if (strValue != null) {
            try {
                final JSONObject jsonObject = JSONObject.parseObject(strValue);
                messageValue.setJsonObject(jsonObject);
            } catch (Exception e) {
                messageValue.setJsonObject(null);
            }
        }

        message.setValue(messageValue);
        return message;
    }

    /**
     * Decodes with the platform default charset.
     */
    public static String getStrValue(byte[] originValue){
        return new String(originValue);
    }

    /**
     * Parses the whole decoded text as a double: "3.5" gives 3.5, and non-numeric text throws
     * NumberFormatException, which process turns into a null value.
     */
    public static Double getDoubleValue(byte[] originValue) {
        String strValue = getStrValue(originValue);

        switch (strValue.toUpperCase()) {
            default:
                return Double.parseDouble(strValue);
        }
    }

    /**
     * Returns, for every code/node pair, the last val in each one-minute bucket between the two
     * dates. The bounds are epoch milliseconds with "000000" appended, which gives nanoseconds:
     * 1700000000000 ms becomes 1700000000000000000 ns.
     */
    public List<Message> minlist(Date startTime, Date endTime) {
        // parse reads only the leading date-time: the query returns Asia/Shanghai times, so they
        // are read in that zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        // 每一个表的数据
        String query = String.format(minlistSQL, systemConfig.getProjectName(), startTime.getTime() + "000000", endTime.getTime() + "000000", "1m");

        // Runs against the database named after the project.
        QueryResult nodeQueryResult = InfluxUtil.exeSql(systemConfig.getProjectName(), query);
        List<Message> list = new ArrayList<>();
        if (!nodeQueryResult.hasError()) {
            for (int i = 0; i < nodeQueryResult.getResults().size(); i++) {// 多个查询语句时使用,循环表中的每一个查询结果集
                QueryResult.Result result = nodeQueryResult.getResults().get(i);
                if (!result.hasError()) {
                    // A result without series ends the whole method, returning the messages
                    // collected so far.
                    if (result.getSeries() == null) {
                        return list;
                    }
                    // 这里是针对一个query的多个group by tag后的多组数据
                    for (int j = 0; j < result.getSeries().size(); j++) {
                        QueryResult.Series series = result.getSeries().get(j);
                        // A null series stops the scan of the remaining series in this result.
                        if (series == null) {
                            break;
                        }

                        // 时间字段在序列中存在
                        try {
                            // If a series throws, for example because it lacks a code tag, its
                            // remaining rows are dropped. Rows already added are kept, and the
                            // loop moves on to the next series.
                            for (List<Object> values : series.getValues()) {
                                // Rows whose last(val) is null, meaning empty minute buckets, are
                                // skipped.
                                if (null != values.get(1)) {
                                    String val = values.get(1).toString().trim(); // 这里结果list: 0=>time, 1=>val
                                    Long time = null;
                                    try {
                                        // A time string that cannot be parsed is logged, and its
                                        // row is skipped.
                                        time = sdf.parse(values.get(0).toString().trim()).getTime();
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    if (time == null) {
                                        continue;
                                    }
                                    Message message = new Message() {
                                        {
                                            setNode(series.getTags().get("node"));
                                            // The code tag is split at its first "/": "AB12/3"
                                            // gives mac "AB12" and loop "3".
                                            setLoop(series.getTags().get("code").substring(series.getTags().get("code").indexOf("/") + 1));
                                            setMac(series.getTags().get("code").substring(0, series.getTags().get("code").indexOf("/")));
                                            setDb(systemConfig.getProjectName());
                                        }
                                    };
                                    message.setTimestamp(time);
                                    // The value text goes through process, so each read message
                                    // gets its double, string and JSON forms.
                                    message = process(message, val.getBytes());
                                    list.add(message);
                                }
                            }
                        } catch (Exception e) {
                            // 跳过处理失败的序列
                            log.error(e.toString());
                        }
                    }
                } else {
                    String error = result.getError();
                    log.error(error);
                }
            }
        }
        return list;
    }

    /**
     * Returns the latest val of every node under one code within the timeDiff window before now.
     * timeDiff must be an InfluxQL duration literal.
     */
    public List<Message> lastNodeValues(String meterNo, String timeDiff) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        // 转义单引号，防止拼接到查询语句中造成注入
        String safeMeterNo = meterNo == null ? null : meterNo.replace("\\", "\\\\").replace("'", "\\'");
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again: a'b becomes a\'b. A null meterNo is formatted as the text null.
        String query = String.format(lastNodeValuesSQL, systemConfig.getProjectName(), requireDurationLiteral(timeDiff), safeMeterNo);

        QueryResult nodeQueryResult = InfluxUtil.exeSql(systemConfig.getProjectName(), query);
        List<Message> list = new ArrayList<>();
        if (!nodeQueryResult.hasError()) {
            for (int i = 0; i < nodeQueryResult.getResults().size(); i++) {// 多个查询语句时使用,循环表中的每一个查询结果集
                QueryResult.Result result = nodeQueryResult.getResults().get(i);
                if (!result.hasError()) {
                    if (result.getSeries() == null) {
                        return list;
                    }
                    // 这里是针对一个query的多个group by tag后的多组数据
                    for (int j = 0; j < result.getSeries().size(); j++) {
                        QueryResult.Series series = result.getSeries().get(j);
                        if (series == null) {
                            break;
                        }

                        // 时间字段在序列中存在
                        try {
                            for (List<Object> values : series.getValues()) {
                                if (null != values.get(1)) {
                                    String val = values.get(1).toString().trim(); // 这里结果list: 0=>time, 1=>val
                                    Long time = null;
                                    try {
                                        time = sdf.parse(values.get(0).toString().trim()).getTime();
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    if (time == null) {
                                        continue;
                                    }
                                    Message message = new Message() {
                                        {
                                            setNode(series.getTags().get("node"));
                                            // Here the whole code tag is stored as both loop and
                                            // mac, without the split that minlist does.
                                            setLoop(series.getTags().get("code"));
                                            setMac(series.getTags().get("code"));
                                            setDb(systemConfig.getProjectName());
                                        }
                                    };
                                    message.setTimestamp(time);
                                    message = process(message, val.getBytes());
                                    list.add(message);
                                }
                            }
                        } catch (Exception e) {
                            // 跳过处理失败的序列
                            log.error(e.toString());
                        }
                    }
                } else {
                    // A result-level error is logged, and the loop goes on to the remaining
                    // results.
                    String error = result.getError();
                    log.error(error);
                }
            }
        }
        return list;
    }
}
