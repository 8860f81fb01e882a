/*
 * Polls an HTTP gateway API for energy readings and republishes them. One daemon thread runs
 * getData every 60 seconds after a 30-second delay. getData loads the gateway list into
 * gatewayMap, keyed by MAC, while that map is empty. It then fetches node readings for each
 * gateway and registers unseen nodes as meters. Each node's energy list is folded into one
 * weighted sum and passed to publish, which sends it over MQTT and writes it to InfluxDB under
 * PA_total.
 */
package com.lordara.eboxjava.thirdPartyApi.fanlian.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lordara.eboxjava.entity.Meter;
import com.lordara.eboxjava.entity.SystemConfig;
import com.lordara.eboxjava.influx.InfluxDbClientsManager;
import com.lordara.eboxjava.mqtt.MqttClientManager;
import com.lordara.eboxjava.service.JsonMappingValueService;
import com.lordara.eboxjava.service.MeterService;
import com.lordara.eboxjava.thirdPartyApi.fanlian.entity.FanlianEnergy;
import com.lordara.eboxjava.util.HTTPRequestUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.apache.http.entity.StringEntity;
import org.eclipse.paho.mqttv5.common.MqttException;

/**
 * 泛联接口
 */
@Slf4j
public class FanlianService {

    /**
     * A single thread means runs never overlap, and the daemon flag keeps this thread from holding
     * the JVM open at shutdown.
     */
    private ScheduledExecutorService scheduledExecutorService = new ScheduledThreadPoolExecutor(1, r -> {
        Thread t = new Thread(r, "泛联智能数据获取线程");
        t.setDaemon(true);
        return t;
    });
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


    public static Integer SUOWEI_MAPPING_GROUP_ID = 2;

    @PostConstruct
    public void init() throws UnsupportedEncodingException {
        //定时获取能耗数据
        scheduledExecutorService.scheduleWithFixedDelay(() -> {
            // Exceptions are caught and logged here because scheduleWithFixedDelay cancels all
            // later runs once a task throws.
            try {
                getData();
            } catch (Exception e) {
                log.error(e.toString());
            }
        }, 30, 60, TimeUnit.SECONDS);
    }

    /**
     * Cache of gateway records keyed by MAC; it is filled only while empty and nothing here clears
     * it.
     */
    private ConcurrentHashMap<String, Map<String, String>> gatewayMap = new ConcurrentHashMap<>();

    public String getData() {
        // If the response has no data, the map stays empty and the next scheduled run asks again.
        if (gatewayMap.size() == 0) {
            String projectUrl = "http://gateway.example:5000" + "/Config/GetGatewayBaseInfos";
            JSONObject response = JSON.parseObject(HTTPRequestUtil.sendPostHttpRequestJson(projectUrl, null, null));
            if (null != response.get("data")) {
                JSONArray gateways = response.getJSONArray("data");
                for (Object gatewayObj : gateways) {
                    // Each array element is a fastjson JSONObject, which implements Map, so this
                    // unchecked cast succeeds.
                    Map<String, String> gateway = (Map<String, String>) gatewayObj;
                    // Entries without a mac are skipped, because the MAC is both the map key and
                    // the request parameter.
                    if (null != gateway.get("mac")) {
                        gatewayMap.put(gateway.get("mac"), gateway);
                    }
                }
            }
        }

        if (gatewayMap.size() > 0) {
            for (String mac : gatewayMap.keySet()) {
                String projectUrl = "http://gateway.example:5000" + "/Instruct/GetEnergyResult";
                Map<String, String> pairs = new HashMap<>();
                pairs.put("mac", mac);//将获取到的mac地址写入对象,准备调用API接口
                Gson gson = new Gson();
                // The body is a JSON object with a single mac field, encoded as UTF-8.
                StringEntity entity = new StringEntity(gson.toJson(pairs), "UTF-8");
                String s = HTTPRequestUtil.sendPostHttpRequestJson(projectUrl, entity, null);
                // The response is parsed as a bare JSON array of FanlianEnergy objects.
                List<FanlianEnergy> fanlianEnergyList = gson.fromJson(s, new TypeToken<List<FanlianEnergy>>(){}.getType());
                if (fanlianEnergyList.size() > 0) {
                    fanlianEnergyList.forEach(device->{
                        //查看表计是否存在，不存在则新建
                        Meter one = meterService.getOne(new LambdaQueryWrapper<Meter>().eq(Meter::getLoopUrl, device.getNodeMac()));
                        if (null == one) {
                            // A new meter gets the node MAC as both loopUrl and name, data source
                            // id 0 of type api, and is enabled.
                            meterService.save(new Meter()
                                    .setLoopUrl(device.getNodeMac())
                                    .setName(device.getNodeMac())
                                    .setDataSourceId(0)
                                    .setDataSourceType("api").setEnable(1));
                        }
                        if (null != device.getEnergyData() && device.getEnergyData().size() > 0) {
                            double energy = 0;
                            // Each value is weighted by its position plus one; for example, [2.0,
                            // 3.0, 1.0] gives 2×1 + 3×2 + 1×3 = 11.0.
                            for (int i = 0; i < device.getEnergyData().size(); i++) {
                                energy+=device.getEnergyData().get(i)*(i+1);
                            }
                            //推送-总功率
                            publish(device.getNodeMac(), energy);
                        }
                    });
                }
            }
        }

        // The result is always null; callers rely only on the side effects.
        return null;
    }

    //推送并存储数据
    public void publish(String device, Double val) {
        //推送mqtt
        String topic = "LordaRa/" + systemConfig.getProjectName() + "/" + device + "/PA_total";
        String payload = val.toString();

        // The MQTT push and the database write sit in separate try blocks, so a failed push does
        // not skip the write.
        try {
            mqttClientManager.pushMessageToAll(topic, payload);
        } catch (MqttException e) {
            e.printStackTrace();
        }

        //存入数据库
        try {
            // The timestamp is the time of publishing in milliseconds, not the reading's
            // energyTime.
            influxDbClientsManager.saveAll(systemConfig.getProjectName(),device,"PA_total",payload,System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
