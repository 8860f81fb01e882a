/*
 * Evaluates alarm templates against incoming point values and line liveness, and publishes each
 * alarm start or end as JSON over MQTT. Template, condition and device-binding rows are loaded
 * into in-memory indexes at startup and rebuilt whenever the template controller notifies this
 * observer. Data enters through judge(RequestNode, Station, Object) or sendMappingStatus, which
 * mark the line as recently seen, run the per-node judge and publish its results. A background
 * task periodically checks offline conditions through conditionJudge and packageAlarm. The
 * concurrent maps carry per-condition timing, met-condition and fired-alarm state between calls,
 * keyed by joining loop, node, template and condition identifiers.
 */
package com.lordara.eboxjava.alarm;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.lordara.eboxjava.api.AlarmTemplateController;
import com.lordara.eboxjava.deviceTimingControl.dto.DeviceLoop;
import com.lordara.eboxjava.entity.AlarmTemplate;
import com.lordara.eboxjava.entity.AlarmTemplateCondition;
import com.lordara.eboxjava.entity.AlarmTemplateDevice;
import com.lordara.eboxjava.entity.AlarmVO;
import com.lordara.eboxjava.entity.RequestNode;
import com.lordara.eboxjava.entity.Station;
import com.lordara.eboxjava.entity.SystemConfig;
import com.lordara.eboxjava.mapper.AlarmTemplateConditionMapper;
import com.lordara.eboxjava.mapper.AlarmTemplateDeviceMapper;
import com.lordara.eboxjava.mapper.DeviceLoopMapper;
import com.lordara.eboxjava.modbus.data.MappingResponse;
import com.lordara.eboxjava.service.AlarmTemplateService;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import org.eclipse.paho.mqttv5.client.MqttClient;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * 报警逻辑将使用模版的方式来实现
 * <p>
 * 第一种方式是阈值报警，当此属性值与阈值作比较，结果符合时则阈值产生报警。
 * <p>
 * 第二种方式是信号报警，当信号值与设定值相等时产生报警。
 * <p>
 * 第三种方式是离线报警，线路在一定时间内没有数据上报时产生报警。
 */

@Order(value = 20)
@Component
public class AlarmConfiguration implements Observer {
    private static final Logger log = LoggerFactory.getLogger(AlarmConfiguration.class);

    @Resource
    private AlarmTemplateService alarmTemplateService;
    @Resource
    private AlarmTemplateConditionMapper alarmTemplateConditionMapper;
    @Resource
    private AlarmTemplateDeviceMapper alarmTemplateDeviceMapper;
    @Resource
    private DeviceLoopMapper deviceLoopMapper;
    @Resource
    private SystemConfig systemConfig;
    @Resource
    @Qualifier("lineMqttClient")
    private MqttClient lineMqttClient;
    /**
     * Liveness marker per loop URL: data handling writes 1 for the line, and the entry disappears
     * five minutes after its last write, after which an Off_Line condition for that line evaluates
     * true; beyond 10000 lines Caffeine starts evicting entries.
     */
    private final Cache<String, Integer> lineDevice = Caffeine.newBuilder().maximumSize(10000).
            expireAfterWrite(Duration.ofMinutes(5)).build();

    private ConcurrentHashMap<String, Double> PA_total_cleanMap = new ConcurrentHashMap<>();

    /**
     * Raw rows as read from the database in init and in update; the maps below are indexes built
     * from them.
     */
    private List<AlarmTemplate> alarmTemplateList = new ArrayList<>();
    private List<AlarmTemplateCondition> alarmTemplateConditionList = new ArrayList<>();
    private List<AlarmTemplateDevice> alarmTemplateDeviceList = new ArrayList<>();

    /**
     * Template by id, built with toMap, so two rows sharing a template id make the build throw
     * IllegalStateException.
     */
    private Map<Long, AlarmTemplate> alarmTemplateMap = new HashMap<>();
    /**
     * The combination check uses the full condition list of a template to know how many conditions
     * must be recorded before it fires.
     */
    private Map<Long, List<AlarmTemplateCondition>> alarmTemplateConditionMap = new HashMap<>();
    /**
     * judge uses this to skip templates with no binding to the incoming loop, and the offline task
     * iterates its keys.
     */
    private Map<Long, List<AlarmTemplateDevice>> alarmTemplateDeviceMap = new HashMap<>();
    /**
     * judge and the offline task use it to find which loops a single condition applies to.
     */
    private Map<Long, List<AlarmTemplateDevice>> alarmConditionDeviceMap = new HashMap<>();  //以ConditionId为主键的map
    /**
     * The key is the condition's source point name, matched against the node judge receives;
     * conditions without a source are filtered out because groupingBy rejects null keys.
     */
    private Map<String, List<AlarmTemplateCondition>> nodeAlarmTemplateMap = new HashMap<>();  //获取具有node字段的条件信息
    /**
     * Holds System.currentTimeMillis() of the first consecutive threshold match per
     * code+node+conditionId; it is removed as soon as the threshold stops matching, which restarts
     * the duration count.
     */
    private Map<String, Long> alarmConditionTimeRecording = new ConcurrentHashMap<>();  //报警最开始的时间
    /**
     * One entry per condition currently true, keyed by loop+node+conditionId; a combination
     * template fires only when each of its conditions has an entry here.
     */
    private Map<String, AlarmVO> alarmConditionRecording = new ConcurrentHashMap<>();  //模板条件的记录
    /**
     * Keyed by loop+node+templateId+conditionId; added when a start message is produced and
     * removed when that condition turns false.
     */
    private Set<String> alarmRecording = ConcurrentHashMap.newKeySet();  //结合模板条件达成后的记录

    //离线报警
    private ScheduledExecutorService offlineScheduler = null;

    /**
     * Registering with the controller's Observable makes each notified template change call
     * update, so the indexes follow the database without a restart.
     */
    public AlarmConfiguration(AlarmTemplateController alarmTemplateController) {
        alarmTemplateController.addObserver(this);
    }

    @PostConstruct
    public void init() {
        // Empty query wrappers select every row; the indexes are then derived from these lists.
        alarmTemplateList = this.alarmTemplateService.list();
        alarmTemplateConditionList = this.alarmTemplateConditionMapper.selectList(Wrappers.emptyWrapper());
        alarmTemplateDeviceList = this.alarmTemplateDeviceMapper.selectList(Wrappers.emptyWrapper());

        alarmTemplateMap = alarmTemplateList.stream()
                .collect(Collectors.toMap(AlarmTemplate::getTemplateId, Function.identity()));

        // With no condition rows the maps keep their empty initial instances.
        if (alarmTemplateConditionList.size() > 0) {
            alarmTemplateConditionMap = alarmTemplateConditionList.stream()
                    .collect(Collectors.groupingBy(AlarmTemplateCondition::getTemplateId));
        }
        if (alarmTemplateDeviceList.size() > 0) {
            alarmTemplateDeviceMap = alarmTemplateDeviceList.stream()
                    .collect(Collectors.groupingBy(AlarmTemplateDevice::getTemplateId));

        }
        // Grouping an empty stream yields an empty map, so this index needs no size guard.
        alarmConditionDeviceMap = alarmTemplateDeviceList.stream()
                .collect(Collectors.groupingBy(AlarmTemplateDevice::getConditionId));

        if (alarmTemplateConditionList.size() > 0) {
            nodeAlarmTemplateMap = alarmTemplateConditionList.stream().filter(temp -> temp.getSource() != null)
                    .collect(Collectors.groupingBy(AlarmTemplateCondition::getSource));
        }

        // The null check keeps a single offline task even if init runs again on this instance.
        if (offlineScheduler == null) {
            // One worker thread with a readable name, so offline passes run one after another.
            offlineScheduler = new ScheduledThreadPoolExecutor(1, r -> new Thread(r, "离线报警定时任务"));
            Runnable r = () -> {
                try {
                    // Only templates with device bindings are scanned; for each, its Off_Line
                    // conditions are judged against every loop bound to that condition.
                    for (Long templateId : alarmTemplateDeviceMap.keySet()) {
                        AlarmTemplate template = alarmTemplateMap.get(templateId);
                        List<AlarmTemplateCondition> alarmTemplateConditions = alarmTemplateConditionMap.get(templateId);
                        for (AlarmTemplateCondition condition : alarmTemplateConditions) {
                            if (!("Off_Line".equals(condition.getJudgmentMode()))) {
                                continue;
                            }
                            List<AlarmTemplateDevice> alarmTemplateDevices = alarmConditionDeviceMap.get(condition.getConditionId());
                            if (alarmTemplateDevices == null || alarmTemplateDevices.size() <= 0) {
                                continue;
                            }
                            for (AlarmTemplateDevice device : alarmTemplateDevices) {
                                // Node and value are null because Off_Line judging reads only the
                                // liveness cache for the loop URL.
                                Boolean judge = this.conditionJudge(condition, device.getLoopUrl(), null, null);
                                // The fixed node "off" and value -1 go into the record keys and
                                // payload; packageAlarm returns null while a combination template
                                // is incomplete, and nothing is sent then.
                                AlarmVO alarmVO = this.packageAlarm(judge, template, condition, device, "off", -1D);
                                if (alarmVO != null) {
                                    String eventClass = "eventclass";
                                    if (template.getEventClass() != null) {
                                        eventClass = template.getEventClass();
                                    }
                                    // When the stage is 1 the value -1 is replaced by 1 before
                                    // publishing.
                                    if (alarmVO.getStage() == 1) {
                                        alarmVO.setVal(1D);
                                    }
                                    String json = JSONObject.toJSONString(alarmVO);
                                    // packageAlarm returns an end message whenever the condition
                                    // is false, so each online bound loop is published as ended on
                                    // every pass, not only on a change.
                                    this.send(this.createAlarmTopic(device.getLoopUrl(), eventClass, alarmVO.getTemplateId()), json.getBytes(), 0, false);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Catching here matters: an exception escaping a scheduleWithFixedDelay task
                    // suppresses all its later runs.
                    log.error(e.toString());
                }
            };
            // First pass after 120 seconds, then 40 seconds between the end of one pass and the
            // start of the next.
            offlineScheduler.scheduleWithFixedDelay(r, 120L, 40L, TimeUnit.SECONDS);
        }
    }

    /**
     * 接受模版变更的消息。这里重新获取数据库中所有的数据，并重建缓存
     */
    @Override
    public void update(Observable o, Object arg) {
        // Each index is rebuilt from fresh rows and the field is reassigned to the new map; the
        // timing and recording maps are left as they are.
        this.alarmTemplateList = this.alarmTemplateService.list();
        this.alarmTemplateConditionList = this.alarmTemplateConditionMapper.selectList(Wrappers.emptyWrapper());
        this.alarmTemplateDeviceList = this.alarmTemplateDeviceMapper.selectList(Wrappers.emptyWrapper());

        alarmTemplateMap = alarmTemplateList.stream()
                .collect(Collectors.toMap(AlarmTemplate::getTemplateId, Function.identity()));

        alarmTemplateConditionMap = alarmTemplateConditionList.stream()
                .collect(Collectors.groupingBy(AlarmTemplateCondition::getTemplateId));
        alarmTemplateDeviceMap = alarmTemplateDeviceList.stream()
                .collect(Collectors.groupingBy(AlarmTemplateDevice::getTemplateId));
        alarmConditionDeviceMap = alarmTemplateDeviceList.stream()
                .collect(Collectors.groupingBy(AlarmTemplateDevice::getConditionId));
        nodeAlarmTemplateMap = alarmTemplateConditionList.stream().filter(temp -> temp.getSource() != null)
                .collect(Collectors.groupingBy(AlarmTemplateCondition::getSource));
    }

    /**
     * 标记线路在线，并对物理点数据进行报警判断，将判断结果推送出去
     *
     * @param node           物理点名称对象
     * @param station        线对象
     * @param obj            物理点数据
     */
    public void judge(RequestNode node, Station station, Object obj) {
        // The station's loop URL identifies the line for liveness, device lookup and the alarm
        // topic.
        String loopUrl = station.getLoopUrl();
        // Any data from the station, whatever its type, counts as the line being online and
        // restarts its five-minute expiry.
        this.lineDevice.put(loopUrl, 1);
        // A script result is read as a map of point name to value, and each pair is judged and
        // published as if it were its own node.
        if (obj instanceof ScriptObjectMirror) {
            ((ScriptObjectMirror) obj).forEach((key, value) -> {
                List<AlarmVO> judges = this.judge(loopUrl, key, value);
                if (judges != null && judges.size() > 0) {
                    for (AlarmVO judge : judges) {
                        if (judge != null) {
                            // A missing template or event class falls back to the literal topic
                            // segment "eventclass".
                            AlarmTemplate template = this.alarmTemplateMap.get(judge.getTemplateId());
                            String eventClass = "eventclass";
                            if (template != null && template.getEventClass() != null) {
                                eventClass = template.getEventClass();
                            }
                            String json = JSONObject.toJSONString(judge);
                            this.send(this.createAlarmTopic(loopUrl, eventClass, judge.getTemplateId()), json.getBytes(), 0, false);
                        }
                    }
                }
            });
            return;
        } else if (obj instanceof MappingResponse) {
            this.sendMappingStatus((MappingResponse) obj);
            return;
        }
        // Otherwise the object is a single value for the request's node.
        List<AlarmVO> judges = this.judge(loopUrl, node.getNode(), obj);
        if (judges != null && judges.size() > 0) {
            for (AlarmVO judge : judges) {
                if (judge != null) {
                    AlarmTemplate template = this.alarmTemplateMap.get(judge.getTemplateId());
                    String eventClass = "eventclass";
                    if (template != null && template.getEventClass() != null) {
                        eventClass = template.getEventClass();
                    }
                    String json = JSONObject.toJSONString(judge);
                    // QoS 0 and not retained: each message is delivered at most once and the
                    // broker keeps no copy for later subscribers.
                    this.send(this.createAlarmTopic(loopUrl, eventClass, judge.getTemplateId()), json.getBytes(), 0, false);
                }
            }
        }
    }

    /**
     * Handles a batch keyed as loopUrl/node, marks each line online and publishes the judgments
     * like judge(RequestNode, Station, Object); every key must contain a slash for the split
     * below.
     */
    public void sendMappingStatus(MappingResponse mappingResponse) {
        mappingResponse.forEach((key, value) -> {
            // Splitting at the last slash lets loop URLs contain slashes, e.g. key "site/line1/Ua"
            // gives loop "site/line1" and node "Ua".
            String node = key.substring(key.lastIndexOf("/") + 1);
            String loopUrl = key.substring(0, key.lastIndexOf("/"));
            this.lineDevice.put(loopUrl, 1);
            List<AlarmVO> judges = this.judge(loopUrl, node, value);
            if (null != judges && judges.size() > 0) {
                for (AlarmVO judge : judges) {
                    if (judge != null) {
                        AlarmTemplate template = this.alarmTemplateMap.get(judge.getTemplateId());
                        String eventClass = "eventclass";
                        if (template != null && template.getEventClass() != null) {
                            eventClass = template.getEventClass();
                        }
                        String json = JSONObject.toJSONString(judge);
                        this.send(this.createAlarmTopic(loopUrl, eventClass, judge.getTemplateId()), json.getBytes(), 0, false);
                    }
                }
            }
        });

    }

    /**
     * Dotted form of createAlarmTopic: after collapsing repeated slashes every slash becomes a
     * dot, e.g. "ALARM.p.site.line1.eventclass.7".
     */
    private String createAlarmTopicRabbit(String loop, String eventName, Integer templateId) {
        return String.format("ALARM/%s/%s/%s/%s", systemConfig.getProjectName(), loop, eventName, templateId).replaceAll("/{2,}", "/").replace("/", ".");
    }

    private String createAlarmTopic(String loop, String eventName, Long templateId) {
        // Builds ALARM/project/loop/event/templateId and collapses runs of slashes, so project
        // "p", loop "/site/line1/", event "eventclass" and template 7 give
        // "ALARM/p/site/line1/eventclass/7".
        return String.format("ALARM/%s/%s/%s/%s", systemConfig.getProjectName(), loop, eventName, templateId).replaceAll("/{2,}", "/");
    }

    /**
     * 单位设备所有依赖报警模板的数据判断
     */
    public List<AlarmVO> judge(String code, String node, Object val) {

        // LIKE matches code anywhere within the stored loop URL, and selectOne expects at most one
        // such row; an unknown loop returns null before any condition is looked at.
        DeviceLoop deviceLoop = this.deviceLoopMapper.selectOne(new LambdaQueryWrapper<DeviceLoop>().like(DeviceLoop::getLoopUrl, code));
        if (null == deviceLoop)
            return null;

        // Only conditions sourced from this node are candidates.
        List<AlarmTemplateCondition> nodeAlarmTemplateConditions = nodeAlarmTemplateMap.get(node);

        //没有以此NODE为来源的模板条件时直接返回
        if (nodeAlarmTemplateConditions == null) {
            return null;
        }
        if (nodeAlarmTemplateConditions.size() == 0) {
            return null;
        }
        // Returned even when empty, e.g. when no template with this node binds the loop.
        List<AlarmVO> alarmVOs = new ArrayList<>();
        //按模板Id分组，使其具有模板的唯一性
        Map<Long, List<AlarmTemplateCondition>> nodeTemplateCondition = nodeAlarmTemplateConditions.stream().collect(Collectors.groupingBy(AlarmTemplateCondition::getTemplateId));
        Set<Long> existingConditionsTemplate = nodeAlarmTemplateConditions.stream().map(AlarmTemplateCondition::getTemplateId).collect(Collectors.toSet());

        //遍历有此NODE的模板
        for (Long templateId : existingConditionsTemplate) {
            //过滤不属于该设备的模板条件
            List<AlarmTemplateDevice> alarmTemplateDevices = alarmTemplateDeviceMap.get(templateId);
            if (alarmTemplateDevices == null)
                continue;
            // A template is considered only if at least one of its device bindings is this loop.
            int count = 0;
            for (AlarmTemplateDevice alarmTemplateDevice : alarmTemplateDevices) {
                if (deviceLoop.getLoopId().equals(alarmTemplateDevice.getLoopId())) {
                    count += 1;
                }
            }

            if (count == 0) {
                continue;
            }

            //模板触发后，需要判断所有存在于当前条件的所有条件组合是否达到组合的条件
            AlarmTemplate template = alarmTemplateMap.get(templateId);
            //在这个逻辑里面，有可能会出现多个条件，达到了组合报警的要求。
            List<AlarmTemplateCondition> alarmTemplateConditions = nodeTemplateCondition.get(templateId);
            for (AlarmTemplateCondition alarmTemplateCondition : alarmTemplateConditions) {

                // Bindings are per condition, so each condition must itself be bound to this loop,
                // not only its template.
                List<AlarmTemplateDevice> alarmConditionDevices = alarmConditionDeviceMap.get(alarmTemplateCondition.getConditionId());
                if (alarmConditionDevices == null)
                    continue;
                int conditionCount = 0;
                for (AlarmTemplateDevice alarmTemplateDevice : alarmConditionDevices) {
                    if (deviceLoop.getLoopId().equals(alarmTemplateDevice.getLoopId())) {
                        conditionCount += 1;
                    }
                }
                if (conditionCount == 0) {
                    continue;
                }

                // conditionJudge can start or clear the duration timer as a side effect, so it
                // runs once per condition per value.
                Boolean conditionJudge = this.conditionJudge(alarmTemplateCondition, code, node, val);

                if (conditionJudge) {
                    //循环判断当前模板中的多个条件是否达到多个条件组合的判断
                    if (template.getAchieve() > 0) {
                        // Combination template: this condition is recorded as met, then the
                        // template's conditions recorded for the same code are counted, each under
                        // its own source as node.
                        AlarmVO temp = new AlarmVO();
                        // val must parse as a double, e.g. "220.5" or a Number; otherwise
                        // NumberFormatException reaches the caller.
                        temp.setTemplateId(templateId).
                                setConditionId(alarmTemplateCondition.getConditionId()).
                                setJudgmentMode(template.getJudgmentMode()).
                                setLoopId(deviceLoop.getLoopId()).setNode(node).setVal(Double.parseDouble(val.toString()));
                        this.alarmConditionRecording.put(code + node + alarmTemplateCondition.getConditionId(), temp);
                        List<AlarmTemplateCondition> currentAlarmTemplateConditions = alarmTemplateConditionMap.get(templateId);

                        int conditionTriggerState = 0;
                        for (AlarmTemplateCondition templateCondition : currentAlarmTemplateConditions) {
                            if (this.alarmConditionRecording.containsKey(code + templateCondition.getSource() + templateCondition.getConditionId())) {
                                conditionTriggerState += 1;
                            }
                        }

                        // Example: conditions on Ua and Ub; Ua over threshold records one of two
                        // and nothing is emitted; once Ub also matches, the count 2 equals the
                        // size 2 and an alarm with achieve 1 is added.
                        if (conditionTriggerState == currentAlarmTemplateConditions.size()) {
                            AlarmVO alarmVO = new AlarmVO();
                            alarmVO.setTemplateId(templateId).
                                    setConditionId(alarmTemplateCondition.getConditionId()).
                                    setLoopId(deviceLoop.getLoopId()).
                                    setNode(node).setAchieve(1).
                                    setJudgmentMode(template.getJudgmentMode()).
                                    setVal(Double.parseDouble(val.toString()));

                            this.alarmRecording.add(code + node + templateId + alarmTemplateCondition.getConditionId());
                            alarmVOs.add(alarmVO);
                        }

                    } else {
                        // A single-condition template emits on every true evaluation, so a lasting
                        // alarm is published again with each new value.
                        AlarmVO alarmVO = new AlarmVO();
                        alarmVO.setTemplateId(templateId).setConditionId(alarmTemplateCondition.getConditionId()).setLoopId(deviceLoop.getLoopId()).setNode(node).setJudgmentMode(template.getJudgmentMode()).setVal(Double.parseDouble(val.toString()));
                        this.alarmConditionRecording.put(code + node + alarmTemplateCondition.getConditionId(), alarmVO);
                        this.alarmRecording.add(code + node + templateId + alarmTemplateCondition.getConditionId());
                        alarmVOs.add(alarmVO);
                    }
                } else {
                    // A false result clears the condition's record and fired marker, then emits an
                    // END stage message on every false evaluation; val may be null here.
                    this.alarmConditionRecording.remove(code + node + alarmTemplateCondition.getConditionId());
                    this.alarmRecording.remove(code + node + templateId + alarmTemplateCondition.getConditionId());
                    AlarmVO alarmVO = new AlarmVO();
                    alarmVO.setTemplateId(templateId).setConditionId(alarmTemplateCondition.getConditionId()).setLoopId(deviceLoop.getLoopId()).setNode(node).setJudgmentMode(template.getJudgmentMode()).setVal(val != null ? Double.parseDouble(val.toString()) : null).setStage(AlarmVO.END);
                    // Combination templates tag the end message with achieve 1, as their start
                    // message is tagged.
                    if (template.getAchieve() > 0) {
                        alarmVO.setAchieve(1);
                    }
                    alarmVOs.add(alarmVO);
                }
            }
        }
        return alarmVOs;
    }

    /**
     * 单个条件的判断逻辑
     */
    private Boolean conditionJudge(AlarmTemplateCondition alarmTemplateCondition, String code, String node, Object val) {
        // alarmCount is raised only by the threshold comparison below.
        int alarmCount = 0;
        // Every mode except Off_Line needs a value; a null value is never an alarm.
        if (!"Off_Line".equals(alarmTemplateCondition.getJudgmentMode())) {
            if (val == null) {
                return false;
            }
        }
        switch (alarmTemplateCondition.getJudgmentMode()) {
            case "Threshold_Value":
                // Comparing through BigDecimal ignores scale: 5 and 5.00 compare equal.
                int thresholdComparison = BigDecimal.valueOf(Double.parseDouble(val.toString())).compareTo(alarmTemplateCondition.getNumericValue());
                // Operators are full-width ＞ and ＜, plain =, and ≤, ≥; any other string leaves
                // alarmCount at zero and counts as not matched.
                switch (alarmTemplateCondition.getJudgmentConditions()) {

                    case "＞":
                        if (thresholdComparison > 0) {
                            alarmCount++;
                        }
                        break;
                    case "＜":
                        if (thresholdComparison < 0) {
                            alarmCount++;
                        }
                        break;
                    case "=":
                        if (thresholdComparison == 0) {
                            alarmCount++;
                        }
                        break;
                    case "≤":
                        if (thresholdComparison <= 0) {
                            alarmCount++;
                        }
                        break;
                    case "≥":
                        if (thresholdComparison >= 0) {
                            alarmCount++;
                        }
                        break;
                }
                /**
                 * 这里逻辑的关系，需要注意，如果是报警的信号成立，那么就是检测持续的时间和模版表持续的时间作比较，如果大于才去报警
                 * 如果此时报警信号不存在，那么就是，报警状态清零，判断时间标准清零。
                 */
                if (alarmCount > 0) {
                    // Duration is in minutes: the first match stores the time and yields false;
                    // later matches are true only when whole elapsed minutes exceed it. With 2: at
                    // 2 min 30 s, 150000/1000/60 = 2, not above 2, false; at 3 min, 3 > 2, true.
                    if (alarmTemplateCondition.getDuration() > 0) {
                        Long firstMatchTime = this.alarmConditionTimeRecording.get(code + node + alarmTemplateCondition.getConditionId());
                        if (null == firstMatchTime) {
                            this.alarmConditionTimeRecording.put(code + node + alarmTemplateCondition.getConditionId(), System.currentTimeMillis());
                            // Leaving the switch reaches the final return false.
                            break;
                        } else {
                            if (((System.currentTimeMillis() - firstMatchTime) / 1000 / 60) > alarmTemplateCondition.getDuration()) {
                                return true;
                            }
                        }
                        break;
                    } else {

                        return true;
                    }

                } else {
                    // Dropping the start time means the duration counts again from the next match.
                    Long firstMatchTime = this.alarmConditionTimeRecording.get(code + node + alarmTemplateCondition.getConditionId());
                    if (null != firstMatchTime) {
                        this.alarmConditionTimeRecording.remove(code + node + alarmTemplateCondition.getConditionId());
                    }
                    return false;
                }
            // Signal is true only on exact numeric equality, with no duration.
            case "Signal":
                int signalComparison = BigDecimal.valueOf(Double.parseDouble(val.toString())).compareTo(alarmTemplateCondition.getNumericValue());
                if (signalComparison == 0) {
                    return true;
                }
                break;
            case "Off_Line":
                // Ignores node and value: true unless the cache holds 1 for this loop URL, i.e. no
                // data within five minutes or the entry was evicted.
                Integer online = this.lineDevice.getIfPresent(code);
                if ((online != null) && (online == 1)) {
                    return false;
                }
                return true;
            // A Combination condition is never true by itself.
            case "Combination":
                break;
        }
        return false;
    }

    /**
     * Turns a judgment for a bound device into an AlarmVO and updates the same recording maps as
     * judge, keyed by the device's loop URL and the given node; returns null only for a true
     * judgment on a combination template whose conditions are not all recorded.
     */
    private AlarmVO packageAlarm(Boolean conditionJudge, AlarmTemplate template, AlarmTemplateCondition alarmTemplateCondition, AlarmTemplateDevice deviceLoop, String node, Object val) {
        AlarmVO alarmVO = null;
        if (conditionJudge) {
            //循环判断当前模板中的多个条件是否达到多个条件组合的判断
            if (template.getAchieve() > 0) {
                AlarmVO temp = new AlarmVO();
                // val must be non-null here because it is parsed without a null check.
                temp.setTemplateId(template.getTemplateId()).
                        setConditionId(alarmTemplateCondition.getConditionId()).
                        setLoopId(deviceLoop.getLoopId()).setJudgmentMode(template.getJudgmentMode()).
                        setNode(node).setVal(Double.parseDouble(val.toString()));
                this.alarmConditionRecording.put(deviceLoop.getLoopUrl() + node + alarmTemplateCondition.getConditionId(), temp);
                List<AlarmTemplateCondition> currentAlarmTemplateConditions = alarmTemplateConditionMap.get(template.getTemplateId());

                int conditionTriggerState = 0;
                for (AlarmTemplateCondition templateCondition : currentAlarmTemplateConditions) {
                    if (this.alarmConditionRecording.containsKey(deviceLoop.getLoopUrl() + templateCondition.getSource() + templateCondition.getConditionId())) {
                        conditionTriggerState += 1;
                    }
                }

                // Same all-conditions-recorded count as judge uses.
                if (conditionTriggerState == currentAlarmTemplateConditions.size()) {
                    alarmVO = new AlarmVO();
                    alarmVO.setTemplateId(template.getTemplateId()).
                            setConditionId(alarmTemplateCondition.getConditionId()).
                            setLoopId(deviceLoop.getLoopId()).
                            setNode(node).setJudgmentMode(template.getJudgmentMode()).
                            setVal(val != null ? Double.parseDouble(val.toString()) : null);
                    this.alarmRecording.add(deviceLoop.getLoopUrl() + node + template.getTemplateId() + alarmTemplateCondition.getConditionId());
                }

            } else {
                alarmVO = new AlarmVO();
                alarmVO.setTemplateId(template.getTemplateId()).setConditionId(alarmTemplateCondition.getConditionId()).setLoopId(deviceLoop.getLoopId()).setJudgmentMode(template.getJudgmentMode()).setNode(node).setVal(val != null ? Double.parseDouble(val.toString()) : null);
                this.alarmConditionRecording.put(deviceLoop.getLoopUrl() + node + alarmTemplateCondition.getConditionId(), alarmVO);
                this.alarmRecording.add(deviceLoop.getLoopUrl() + node + template.getTemplateId() + alarmTemplateCondition.getConditionId());
            }
        } else {
            // The false path clears records and returns an END stage message, tagged achieve 1 for
            // combination templates.
            this.alarmConditionRecording.remove(deviceLoop.getLoopUrl() + node + alarmTemplateCondition.getConditionId());
            this.alarmRecording.remove(deviceLoop.getLoopUrl() + node + template.getTemplateId() + alarmTemplateCondition.getConditionId());
            alarmVO = new AlarmVO();
            alarmVO.setTemplateId(template.getTemplateId()).setConditionId(alarmTemplateCondition.getConditionId()).setLoopId(deviceLoop.getLoopId()).setJudgmentMode(template.getJudgmentMode()).setNode(node).setVal(val != null ? Double.parseDouble(val.toString()) : null).setStage(AlarmVO.END);
            if (template.getAchieve() > 0) {
                alarmVO.setAchieve(1);
            }
        }
        return alarmVO;
    }

    /**
     * Publishes on the shared Paho v5 client; an MqttException is logged with topic and payload
     * and not rethrown, so the remaining alarms in a loop are still sent.
     */
    public void send(String topic, byte[] body, int qos, boolean retained) {
        try {
            this.lineMqttClient.publish(topic, body, qos, retained);
        } catch (MqttException e) {
            e.printStackTrace();
            log.error("消息推送失败！topic: {}, msg: {}", topic, new String(body));
        }
    }
}
