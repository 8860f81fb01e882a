/*
 * Helpers for reading and shaping InfluxDB time series of meter readings. Queries and writes go
 * through InfluxDB beans looked up by database name in the Spring context, and exeSql asks
 * DbService to create a missing bean first. Points come back as InfluxData entries whose value is
 * a numeric string; callers sort them with sortByTime, adjust them in place with powerNumFilter or
 * setPowerNum, then bucket them by tariff period or calendar field and total them with sum. Time
 * strings are parsed as Asia/Shanghai wall-clock time and formatted as UTC.
 */
package com.lordara.eboxjava.util;

import com.lordara.eboxjava.entity.InfluxData;
import com.lordara.eboxjava.influx.DbService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.influxdb.InfluxDB;
import org.influxdb.dto.Point;
import org.influxdb.dto.Query;
import org.influxdb.dto.QueryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InfluxUtil {


    private static final Logger log = LoggerFactory.getLogger(InfluxUtil.class);

    /**
     * 检测 influx 是否有值
     *
     * @param queryResult
     * @return
     */
    public static boolean hasVal(QueryResult queryResult) {
        // Only the first result is checked; a null series list there means the query matched no
        // rows.
        return queryResult.getResults().get(0).getSeries() != null;
    }


    /**
     * 字符串 转 时间，按 Asia/Shanghai 时区解析，忽略小数秒部分
     *
     * @param dateStr
     * @return
     */
    public static Date strToDate(String dateStr) {
        // Expects a date and a time joined by "T", and input without "T" fails with an index
        // error. The time is cut at the first dot, so "2021-03-01T08:15:30.123Z" parses as
        // 08:15:30. A trailing "Z" left on the time lies beyond the pattern and parse ignores it,
        // so the clock value is always read as Shanghai time.
        String[] dateTimeParts = dateStr.split("T");
        String[] timeParts = dateTimeParts[1].split("\\.");

        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss"
        );

        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            return sdf.parse(dateTimeParts[0] + " " + timeParts[0]);
        } catch (ParseException e) {
            log.error("strToDate时间格式错误:{}", e.getMessage());
            throw new RuntimeException("时间格式有误");
        }
    }

    /**
     * 时间 转 influx的时间字符串 UTC时间
     *
     * @param date
     * @return
     */
    public static String getTimeStr(Date date) {
        // A new formatter per call means no SimpleDateFormat state is shared between threads; the
        // output is UTC with a literal Z, so 08:00 Shanghai time becomes 00:00Z.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        return df.format(date);
    }

    /**
     * 根据时间対influx数组排序
     *
     * @param influxDataList
     */
    public static void sortByTime(List<InfluxData> influxDataList) {
        // Sorts in place by epoch millis, ascending; the sort is stable, so entries with equal
        // times keep their order.
        influxDataList.sort(Comparator.comparingLong(o -> o.getTime().getTime()));
    }


    /**
     * 执行SQL获取DB
     *
     * @param db
     * @param sql
     * @return
     */
    public static QueryResult exeSql(String db, String sql) {
        InfluxDB influxDb = null;
        try {
            // The database name doubles as the bean name.
            influxDb = ApplicationContextUtil.getApplicationContext().getBean(db, InfluxDB.class);
        } catch (Exception e) {
            //如果未初始化数据库则进行初始化
            DbService dbService = ApplicationContextUtil.getApplicationContext().getBean("dbService", DbService.class);
            // Any lookup failure calls DbService for that name, and the lookup is then repeated
            // outside the try, so a second failure propagates to the caller.
            dbService.getAndSave(db);
            influxDb = ApplicationContextUtil.getApplicationContext().getBean(db, InfluxDB.class);
        }
        // The bean is reused across calls, so the database is selected again before each query.
        influxDb.setDatabase(db);
        log.info(sql);
        return influxDb.query(new Query(sql));
    }


    /**
     * 该方法针对电量递增，若出现电量逆增，则用前一个数值代替
     *
     * @param influxDataList
     */
    public static void powerNumFilter(List<InfluxData> influxDataList) {
        // The reduce result is discarded and is used only to walk adjacent pairs in list order.
        // Because pre may already have been replaced, the values become a running maximum: 5, 3,
        // 4, 7 becomes 5, 5.0, 5.0, 7.
        influxDataList.stream().reduce((pre, next) -> {
            double pre_val = Double.parseDouble(pre.getVal());
            double next_val = Double.parseDouble(next.getVal());
            if (next_val < pre_val) {
                next.setVal(pre_val + "");
            }
            return next;
        });
    }


    public static double sum(List<InfluxData> dataList) {
        // Empty lists return 0 because reducing an empty stream yields an empty Optional, and get
        // would throw on it.
        if (dataList.size() == 0) {
            return 0;
        }
        return dataList.stream().map(d -> Double.parseDouble(d.getVal())).reduce(Double::sum).get();
    }

    public static void computeByTime(List<InfluxData> list, Map<String, Object> res, double parentSum) {
        Map<String, List<InfluxData>> stringListMap = groupByTime(list);
        for (String s : stringListMap.keySet()) {
            List<InfluxData> dataList = stringListMap.get(s);
            // Only periods that have data get keys. A peak sum of 30 against a parentSum of 120
            // stores sum_peak 30 and percentage_peak 0.25. A parentSum of 0 yields Infinity or NaN
            // rather than an exception.
            double sum = sum(dataList);
            res.put("sum_" + s, sum);
            res.put("percentage_" + s, sum / parentSum);
        }
    }


    /**
     * 按照指定的时间段进行分组
     *
     * @param list
     */
    public static Map<String, List<InfluxData>> groupByTime(List<InfluxData> list) {
        return list.stream().collect(Collectors.groupingBy(d -> partition(d.getTime())));
    }


    // 按小时划分为 尖(tip)、峰(peak)、平(level)、谷(valley) 时段
    private static String partition(Date date) {
        // Uses the JVM default time zone, not the Asia/Shanghai zone used by strToDate.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // The ranges overlap and are tested in order, so boundary hours go to the first match: 20
        // to 22 is tip, 9 to 15 is peak, 7, 8, 16 to 19 and 23 are level, and 0 to 6 is valley.
        if (hour >= 20 && hour <= 22) {
            return "tip";
        } else if (hour >= 9 && hour <= 15) {
            return "peak";
        } else if ((hour >= 7 && hour <= 9) || (hour >= 15 && hour <= 20) || (hour >= 22)) {
            return "level";
        } else {
            return "valley";
        }
    }


    /**
     * 将电量转化成为实际用电量，通过后一个电量减去当前电量，跨天时置为0
     *
     * @param list
     */
    public static void setPowerNum(List<InfluxData> list) {
        // An empty list returns early because the final remove would otherwise index -1.
        if (list.size() == 0) {
            return;
        }
        // Each entry takes its successor's value minus its own. Next is not changed before it
        // becomes pre, so every difference uses original readings: 10, 12.5, 15 gives 2.5, 2.5.
        list.stream().reduce((pre, next) -> {
            Calendar preTime = Calendar.getInstance();
            preTime.setTime(pre.getTime());
            Calendar nextTime = Calendar.getInstance();
            nextTime.setTime(next.getTime());
            // Only the day of month is compared, in the default time zone; an entry whose
            // successor falls on another day gets 0.
            if (preTime.get(Calendar.DATE) != nextTime.get(Calendar.DATE)) {
                pre.setVal("0");
                return next;
            }
            double next_val = Double.parseDouble(next.getVal());
            double pre_val = Double.parseDouble(pre.getVal());
            double res = next_val - pre_val;
            pre.setVal(res + "");
            return next;
        });
        //去除最后一个数据
        // The last entry has no successor and is dropped. A one-element list ends up empty.
        list.remove(list.size() - 1);
    }


    /**
     * 按年分组
     *
     * @param list
     * @return
     */
    public static Map<String, List<InfluxData>> groupByYear(List<InfluxData> list) {
        return group(list, "year_", Calendar.YEAR);
    }

    /**
     * 按月进行分组  month+1 "month_" + month
     *
     * @param list
     * @return
     */

    public static Map<String, List<InfluxData>> groupByMonth(List<InfluxData> list) {
        return group(list, "month_", Calendar.MONTH);
    }


    /**
     * 按天进行分组
     *
     * @param list
     * @return
     */

    public static Map<String, List<InfluxData>> groupByDay(List<InfluxData> list) {
        return group(list, "day_", Calendar.DATE);
    }

    /**
     * 按月内的周进行分组  "week_" + week
     *
     * @param list
     * @return
     */
    public static Map<String, List<InfluxData>> groupByWeek(List<InfluxData> list) {
        // Week numbers follow the default locale's first day of the week.
        return group(list, "week_", Calendar.WEEK_OF_MONTH);
    }

    /**
     * 将influx数据按时间字段分组为键值对
     *
     * @param list
     * @param prefix
     * @param calendarField
     * @return
     */
    private static Map<String, List<InfluxData>> group(List<InfluxData> list, String prefix, int calendarField) {
        // Keys hold only the chosen field, so points from different months share a day group: 5
        // March and 5 April both land in day_5.
        return list.parallelStream().collect(Collectors.groupingBy(data -> {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(data.getTime());
            int i = calendar.get(calendarField);
            // Calendar.MONTH is zero-based, so adding 1 turns March into month_3.
            if (Calendar.MONTH == calendarField) {
                i++;
            }
            return prefix + i;
        }));
    }


    public static String dateStrToStr(String dateStr) {
        // "2021-01-01T08:00:00" is read as Shanghai time and comes back as "2021-01-01T00:00:00Z".
        return getTimeStr(strToDate(dateStr));
    }


    public static void main(String[] args) {
        // Single-digit month and day still parse here because the fields are separated by dashes.
        String dateStr = "2021-1-1T00:00:00Z";
        Date date = strToDate(dateStr);
        System.out.println(date);
        System.out.println(getTimeStr(date));
    }

    public static void write(String db, Point point) {
        // Unlike exeSql, there is no fallback here: the bean for db must already exist.
        InfluxDB influxDb = ApplicationContextUtil.getApplicationContext().getBean(db, InfluxDB.class);
        influxDb.setDatabase(db);
        log.info("历史数据写入记录：" + point.toString());
        influxDb.write(point);
    }

}
