/*
 * Polls a remote HTTP API once a minute for projects, devices and attribute data, and forwards
 * each attribute value to MQTT and InfluxDB. init logs in, then schedules getData on one
 * background thread. getData reuses a per-username token from tokenMap and fills projectMap and
 * deviceMap on the first polls that succeed. Along the way it registers unseen devices as Meter
 * rows. On every poll it then fetches live attribute lists per project and hands each device to
 * publish, which renames attributes through mapping rows and turns some status texts into 0 or 1
 * before writing them out.
 */
package com.lordara.eboxjava.thirdPartyApi.suowei.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.google.gson.Gson;
import com.lordara.eboxjava.entity.JsonMappingValue;
import com.lordara.eboxjava.entity.Meter;
import com.lordara.eboxjava.entity.SystemConfig;
import com.lordara.eboxjava.influx.InfluxDbClientsManager;
import com.lordara.eboxjava.mqtt.MqttClientManager;
import com.lordara.eboxjava.service.JsonMappingValueService;
import com.lordara.eboxjava.service.MeterService;
import com.lordara.eboxjava.thirdPartyApi.suowei.entity.SuoweiDevice;
import com.lordara.eboxjava.thirdPartyApi.suowei.entity.SuoweiDeviceData;
import com.lordara.eboxjava.thirdPartyApi.suowei.entity.SuoweiDeviceDataValue;
import com.lordara.eboxjava.thirdPartyApi.suowei.entity.SuoweiResponse;
import com.lordara.eboxjava.util.HTTPRequestUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SuoweiService {

    private static final Logger log = LoggerFactory.getLogger(SuoweiService.class);

    /**
     * One daemon worker, so it does not keep the JVM alive; with scheduleWithFixedDelay the next
     * poll starts only after the last one ends, so polls never run at the same time.
     */
    private ScheduledExecutorService scheduledExecutorService = new ScheduledThreadPoolExecutor(1, r -> {
        Thread t = new Thread(r, "所为定时数据获取线程");
        t.setDaemon(true);
        return t;
    });

    /**
     * Tokens are cached per username. Once stored, getToken returns the cached value without
     * logging in again, until a poll answered with no data drops it (an expired token).
     */
    private ConcurrentMap<String, String> tokenMap = new ConcurrentHashMap<>();

    @Resource
    private MqttClientManager mqttClientManager;

    @Resource
    private InfluxDbClientsManager influxDbClientsManager;

    @Resource
    private SystemConfig systemConfig;

    @Resource
    private JsonMappingValueService jsonMappingValueService;

    @Resource
    private MeterService meterService;

    /**
     * Selects which JsonMappingValue rows, by groupId, rename this API's attribute columns in
     * publish.
     */
    public static Integer SUOWEI_MAPPING_GROUP_ID = 2;

    // 获取令牌
    public String getToken(String username, String password) {
        // Any exception from the login call, such as a failed request or an unparsable reply, is
        // logged here and turned into null, so callers must cope with a null token.
        try {
            String at = tokenMap.get(username);
            if (at != null) {
                return at;
            }
            return addToken(username, password);
        } catch (Exception e) {
            log.error(e.toString());
            return null;
        }
    }

    private String addToken(String username, String password) {
        String url = "https://gateway.prod.forwayapp.com/openapi/api/login";
        Map<String, String> pairs = new HashMap<>();
        pairs.put("loginName", username);
        pairs.put("password", password);
        Gson gson = new Gson();
        StringEntity entity = new StringEntity(gson.toJson(pairs), "UTF-8");

        // The login body is {loginName, password} as JSON; the token is cached only when the reply
        // holds data.access_token, otherwise null is returned and nothing is stored, so the next
        // getToken call tries again.
        JSONObject response = JSON.parseObject(HTTPRequestUtil.sendPostHttpRequestJson(url, entity, null));
        if (null != response.get("data") && null != (response.getJSONObject("data").get("access_token"))) {
            String token = (String) response.getJSONObject("data").get("access_token");
            tokenMap.put(username, token);
            return token;
        } else {
            return null;
        }
    }

    @PostConstruct
    public void init() throws UnsupportedEncodingException {
        // getToken logs a failed login and returns null; the first poll then logs in again.
        getToken("YOUR_USERNAME", "YOUR_PASSWORD");
        // Initial delay of 30 s, then 60 s between the end of one poll and the start of the next;
        // the catch inside keeps the schedule alive, since a task that throws would stop all later
        // runs.
        scheduledExecutorService.scheduleWithFixedDelay(() ->
        {
            try {
                getData("YOUR_USERNAME", "YOUR_PASSWORD");
            } catch (Exception e) {
                log.error(e.toString());
            }
        }, 30, 60, TimeUnit.SECONDS);
    }

    /**
     * Keyed by projectId, each value being that project's JSON object; it is never cleared here,
     * so the project list is requested only until it first succeeds.
     */
    private ConcurrentHashMap<String, Map<String, String>> projectMap = new ConcurrentHashMap<>();  // 项目
    /**
     * Keyed by tableId; once any device is stored, the device-list step is skipped on all later
     * polls.
     */
    private ConcurrentHashMap<String, SuoweiDevice> deviceMap = new ConcurrentHashMap<>(); // 设备


    // 获取数据
    public String getData(String username, String password) {
        // 1. 获取令牌
        String token = getToken(username, password);

        // 2. 获取所有的项目 （站点）
        if (projectMap.size() == 0) {
            // This request sends no body; only the Authorization header carries the token, which
            // is null if login failed.
            String projectUrl = "https://gateway.prod.forwayapp.com/openapi/query/itemlist";
            // 创建头部信息
            Header header = new BasicHeader("Authorization", token);
            JSONObject response = JSON.parseObject(HTTPRequestUtil.sendPostHttpRequestJson(projectUrl, null, header));
            if (null != response.get("data")) {
                JSONArray projects = response.getJSONArray("data");
                for (Object projectObj : projects) {
                    Map<String, String> project = (Map<String, String>) projectObj;
                    if (null != project.get("projectId")) {
                        projectMap.put(project.get("projectId"), project);
                    }
                }
            } else {
                // 令牌可能已过期，下次重新登录
                tokenMap.remove(username);
            }
        }

        // 3. 获取所有项目下的所有设备
        if (projectMap.size() > 0) {
            // Runs only while deviceMap is empty, so the device lists and the Meter check below
            // happen on the first poll that returns devices.
            if (deviceMap.size() == 0) {
                for (String projectId : projectMap.keySet()) {
                    String projectUrl = "https://gateway.prod.forwayapp.com/openapi/query/project_equipment_list";
                    Map<String, String> pairs = new HashMap<>();
                    // projectId 由其他接口生成
                    pairs.put("projectId", projectId);
                    Gson gson = new Gson();
                    StringEntity entity = new StringEntity(gson.toJson(pairs), "UTF-8");

                    Header header = new BasicHeader("Authorization", token);
                    String s = HTTPRequestUtil.sendPostHttpRequestJson(projectUrl, entity, header);
                    SuoweiResponse response = gson.fromJson(s, SuoweiResponse.class);
                    if (null != response.getData()) {
                        SuoweiDevice[] suoweiDevices = gson.fromJson(gson.toJson(response.getData()), SuoweiDevice[].class);
                        for (SuoweiDevice device : suoweiDevices) {
                            if (null != device.getTableId()) {
                                deviceMap.put(device.getTableId(), device);
                                // 如果表中没有，需要补充到数据库中
                                Meter one = meterService.getOne(new LambdaQueryWrapper<Meter>().eq(Meter::getLoopUrl, device.getTableId()));
                                if (null == one) {
                                    meterService.save(new Meter().setLoopUrl(device.getTableId()).setName(device.getTableName()).setDataSourceId(0).setDataSourceType("api").setEnable(1));
                                }
                            }
                        }
                    }
                }
            }
        }

        // 4. 获得所有设备的数据
        if (projectMap.size() > 0) {
            // Mappings are read again on every poll, so edits to these rows apply from the next
            // poll; Collectors.toMap throws IllegalStateException if two rows share a mappingKey,
            // which ends this poll.
            List<JsonMappingValue> mappingList =  jsonMappingValueService.list(new LambdaQueryWrapper<JsonMappingValue>().eq(JsonMappingValue::getGroupId, SUOWEI_MAPPING_GROUP_ID));
            Map<String, JsonMappingValue> nodeMapping = mappingList.stream().collect(Collectors.toMap(JsonMappingValue::getMappingKey, Function.identity()));
            // Unlike steps 2 and 3, this runs on every poll, with one request per cached project.
            for (String projectId : projectMap.keySet()) {
                String projectUrl = "https://gateway.prod.forwayapp.com/openapi/query/project_equipment_details_project";
                // 创建查询参数
                Map<String, String> pairs = new HashMap<>();
                pairs.put("projectId", projectId);
                // 将参数转换为 JSON 字符串
                Gson gson = new Gson();
                StringEntity entity = new StringEntity(gson.toJson(pairs), "UTF-8");
                Header header = new BasicHeader("Authorization", token);
                String s = HTTPRequestUtil.sendPostHttpRequestJson(projectUrl, entity, header);
                SuoweiResponse response = gson.fromJson(s, SuoweiResponse.class);

                // A project answered with no data is taken as an expired token and the token is
                // dropped, so the next poll logs in again.
                if (null != response.getData()) {
                    SuoweiDeviceData[] suoweiDeviceDatas = gson.fromJson(gson.toJson(response.getData()), SuoweiDeviceData[].class);
                    for (SuoweiDeviceData device : suoweiDeviceDatas) {
                        // Devices with a null or empty attribute list are skipped, and nothing is
                        // written for them.
                        if (null != device.getAttributeList() && device.getAttributeList().size() > 0) {
                            // 推送到MQ和时序数据库
                            publish(device, nodeMapping);
                        }
                    }
                } else {
                    // 令牌可能已过期，下次重新登录
                    tokenMap.remove(username);
                }
            }
        }
        // Always null; results leave through publish, not through the return value.
        return null;
    }

    /**
     * For each attribute with both column and value set, the column is replaced by its mapping
     * value when one exists, else used as is; that name becomes the last MQTT topic segment and
     * the node passed to InfluxDB.
     */
    public void publish(SuoweiDeviceData device, Map<String, JsonMappingValue> nodeMapping) {
        List<SuoweiDeviceDataValue> values = device.getAttributeList();
        for (SuoweiDeviceDataValue value : values) {
            if (null != value.getColumn() && null != value.getValue()) {
                String node = value.getColumn();
                if (nodeMapping.containsKey(node)) {
                    node = nodeMapping.get(node).getMappingValue();
                }
                // The status checks test the name after mapping. For runningstatus, "开机" becomes
                // "1" and "关机" becomes "0", while any other text is sent unchanged; the value is
                // rewritten in place on the attribute object.
                if ("runningstatus".equals(node)) {
                    if ("开机".equals(value.getValue())) {
                        value.setValue("1");
                    } else if ("关机".equals(value.getValue())) {
                        value.setValue("0");
                    }
                }
                // Same conversion as runningstatus, applied to a second status name.
                if ("runningstatus1".equals(node)) {
                    if ("开机".equals(value.getValue())) {
                        value.setValue("1");
                    } else if ("关机".equals(value.getValue())) {
                        value.setValue("0");
                    }
                }
                // localstatus is always reduced to 0 or 1: only "远程" gives "1", and any other text
                // gives "0".
                if ("localstatus".equals(node)) {
                    if ("远程".equals(value.getValue())) {
                        value.setValue("1");
                    } else {
                        value.setValue("0");
                    }
                }
                // faultstatus runs the other way: "正常" gives "0" and any other text gives "1".
                if ("faultstatus".equals(node)) {
                    if ("正常".equals(value.getValue())) {
                        value.setValue("0");
                    } else {
                        value.setValue("1");
                    }
                }
                // Example: project "P1", tableId "T9", node "temp" gives "LordaRa/P1/T9/temp".
                String topic = "LordaRa/" + systemConfig.getProjectName() + "/" + device.getTableId() + "/" + node;
                String payload = value.getValue();
                try {
                    // The MQTT and InfluxDB writes are tried separately, so a failure in one still
                    // lets the other and the remaining attributes go through.
                    mqttClientManager.pushMessageToAll(topic, payload);
                } catch (MqttException e) {
                    e.printStackTrace();
                }

                try {
                    // The timestamp is taken per attribute at write time, in milliseconds, not
                    // from the API reply.
                    influxDbClientsManager.saveAll(systemConfig.getProjectName(), device.getTableId(), node, payload, System.currentTimeMillis());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }
}
