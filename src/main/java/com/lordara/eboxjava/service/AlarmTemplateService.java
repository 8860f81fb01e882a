/*
 * Manages alarm templates, their conditions and the loops bound to them, using MyBatis-Plus
 * mappers and services plus a remote platform reached over RestTemplate at baseUrl. The read
 * methods assemble templates into group trees, template details and station lists. pullTemplateAll
 * replaces local templates and conditions with the platform's full list, and pushTemplateDevices
 * uploads every condition-level device row. saveTemplateDetail writes one template with its
 * conditions and its template-level loop rows. Condition-level rows (AlarmTemplateDevice, keyed by
 * loop id) and template-level rows (AlarmTemplateDeviceN, keyed by loop URL) live in separate
 * tables, and queryDevicesV2 reads only the latter.
 */
package com.lordara.eboxjava.service;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.lordara.eboxjava.deviceTimingControl.dto.DeviceLoop;
import com.lordara.eboxjava.deviceTimingControl.dto.Result;
import com.lordara.eboxjava.entity.AlarmTemplate;
import com.lordara.eboxjava.entity.AlarmTemplateCondition;
import com.lordara.eboxjava.entity.AlarmTemplateDevice;
import com.lordara.eboxjava.entity.AlarmTemplateDeviceN;
import com.lordara.eboxjava.entity.AlarmTemplateDeviceNVO;
import com.lordara.eboxjava.entity.ComLookupValues;
import com.lordara.eboxjava.entity.Station;
import com.lordara.eboxjava.entity.SystemConfig;
import com.lordara.eboxjava.mapper.AlarmTemplateConditionMapper;
import com.lordara.eboxjava.mapper.AlarmTemplateDeviceMapper;
import com.lordara.eboxjava.mapper.AlarmTemplateDeviceNMapper;
import com.lordara.eboxjava.mapper.AlarmTemplateMapper;
import com.lordara.eboxjava.mapper.ComLookupValuesMapper;
import com.lordara.eboxjava.mapper.DeviceLoopMapper;
import com.lordara.eboxjava.mapper.StationMapper;
import com.lordara.eboxjava.mapper.SystemConfigMapper;
import com.lordara.eboxjava.vo.AlarmTemplateDetailVO;
import com.lordara.eboxjava.vo.AlarmTemplateDeviceVO;
import com.lordara.eboxjava.vo.TemplateTreeVO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * <p>
 * 报警模板 服务实现类
 * </p>
 *
 */
@Service
public class AlarmTemplateService extends ServiceImpl<AlarmTemplateMapper, AlarmTemplate> {

    private static final Logger log = LoggerFactory.getLogger(AlarmTemplateService.class);
    @Resource
    private AlarmTemplateConditionMapper alarmTemplateConditionMapper;
    @Resource
    private AlarmTemplateConditionService alarmTemplateConditionService;
    @Resource
    private ComLookupValuesMapper comLookupValuesMapper;
    @Resource
    private AlarmTemplateDeviceMapper alarmTemplateDeviceMapper;
    @Resource
    private AlarmTemplateDeviceNMapper alarmTemplateDeviceNMapper;
    @Resource
    private AlarmTemplateDeviceNService alarmTemplateDeviceNService;
    @Resource
    private StationMapper stationMapper;
    @Resource
    private DeviceLoopMapper deviceLoopMapper;
    @Resource
    private SystemConfigMapper systemConfigMapper;
    /**
     * Prefix for both remote endpoints: GET /alarm/template/all and POST
     * /alarm/template/loop/batch.
     */
    @Value("${platform.base_url}")
    private String baseUrl;

    /**
     * Produces one tree node per lookup row of type Alarm_Template_Group, in sort order, even when
     * the group has no templates; templates whose group matches no lookup value are left out of
     * the result.
     */
    public List<TemplateTreeVO> queryTemplateTree(String name) {
        // 查询模板组
        List<ComLookupValues> lookupList = comLookupValuesMapper.selectList(Wrappers.<ComLookupValues>lambdaQuery()
                .eq(ComLookupValues::getLookupType, "Alarm_Template_Group")
                .orderByAsc(ComLookupValues::getSort));
        // 查询报警模板详情
        List<AlarmTemplateDetailVO> list = baseMapper.selectGroupTree(name);
        // Collectors.groupingBy throws NullPointerException if any template has a null group, so
        // every row from selectGroupTree must carry one.
        Map<String, List<AlarmTemplateDetailVO>> map = list.stream().collect(
                Collectors.groupingBy(AlarmTemplateDetailVO::getTemplateGroup));
        // 组装结果
        ArrayList<TemplateTreeVO> result = new ArrayList<>();
        for (ComLookupValues lookup : lookupList) {
            TemplateTreeVO treeVO = new TemplateTreeVO();
            treeVO.setGroupName(lookup.getDescription());
            List<AlarmTemplateDetailVO> details = new ArrayList<>();
            // A group with no templates gets an empty list rather than null, so callers can always
            // iterate alarmDetails.
            if (!CollectionUtils.isEmpty(map.get(lookup.getLookupValue()))) {
                details = map.get(lookup.getLookupValue());
            }
            treeVO.setAlarmDetails(details);
            result.add(treeVO);
        }
        return result;
    }


    /**
     * 查询报警模板详情
     *
     * @param templateId 报警模板id
     * @return 报警模板详情
     */
    public AlarmTemplateDetailVO queryTemplateDetail(Long templateId) {
        AlarmTemplateDetailVO alarmTemplateDetailVO = baseMapper.selectDetails(templateId);
        // Conditions come from a separate query and are attached to the detail object before it is
        // returned.
        List<AlarmTemplateCondition> conditions = alarmTemplateConditionMapper.selectConditions(templateId);
        alarmTemplateDetailVO.setConditions(conditions);
        return alarmTemplateDetailVO;
    }

    @Transactional
    public AlarmTemplateDevice saveTemplateDevice(Long templateId, Long conditionId, Long deviceId) {
        DeviceLoop deviceLoop = deviceLoopMapper.selectById(deviceId);
        if (deviceLoop == null) {
            throw new RuntimeException("当前回路不存在！");
        }
        AlarmTemplateDevice templateDevice = new AlarmTemplateDevice();
        templateDevice.setTemplateId(templateId);
        templateDevice.setConditionId(conditionId);
        templateDevice.setLoopId(deviceId);
        templateDevice.setLoopName(deviceLoop.getLoopName());
        templateDevice.setLoopUrl(deviceLoop.getSubLoopUrl());
        // The project id goes through toString and parseLong, so any value whose string form is a
        // whole number works; a non-numeric form throws NumberFormatException and rolls back the
        // transaction.
        templateDevice.setProjectId(Long.parseLong(deviceLoop.getProjectId().toString()));
        templateDevice.setCreatedBy(-1L);
        templateDevice.setCreationDate(new Date());
        templateDevice.setLastUpdatedBy(-1L);
        templateDevice.setLastUpdatedDate(new Date());
        alarmTemplateDeviceMapper.insert(templateDevice);
        return templateDevice;
    }

    @Transactional
    public void deleteTemplateDevice(Long id) {
        alarmTemplateDeviceMapper.deleteById(id);
    }

    public List<AlarmTemplateDevice> queryTemplateDeviceList(Long templateId, Long conditionId) {
        // Both filters are equality tests, so only rows bound to this exact template and condition
        // pair are returned.
        return alarmTemplateDeviceMapper.selectList(Wrappers.<AlarmTemplateDevice>lambdaQuery()
                .eq(AlarmTemplateDevice::getTemplateId, templateId)
                .eq(AlarmTemplateDevice::getConditionId,conditionId));
    }

    public List<DeviceLoop> queryDeviceListExclude(Long templateId, Long conditionId, String deviceName) {
        return deviceLoopMapper.queryDeviceListExclude(templateId, conditionId, deviceName);
    }

    /**
     * Runs in one transaction of up to 300 seconds, so the deletes below are rolled back if a
     * later batch save throws a runtime exception.
     */
    @Transactional(timeout = 300)
    public void pullTemplateAll() {
        RestTemplate restTemplate = new RestTemplate();
        HttpHeaders headers = new HttpHeaders();
        MediaType mediaType = MediaType.parseMediaType("application/json;charset=UTF-8");
        headers.setContentType(mediaType);
        HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<MultiValueMap<String, Object>>(null, headers);
        ParameterizedTypeReference<Result<List<AlarmTemplateDetailVO>>> responseType = new ParameterizedTypeReference<Result<List<AlarmTemplateDetailVO>>>() {};
        ResponseEntity<Result<List<AlarmTemplateDetailVO>>> response = restTemplate.exchange(baseUrl + "/alarm/template/all", HttpMethod.GET, request, responseType);
        // RestTemplate's default error handler already throws for 4xx and 5xx responses; this
        // check also rejects any other non-200 status.
        if (HttpStatus.OK.value() != response.getStatusCode().value()) {
            throw new RuntimeException("远程拉取失败");
        }
        Result<List<AlarmTemplateDetailVO>> result = response.getBody();
        List<AlarmTemplateDetailVO> list = result.getData();
        // A null or empty remote list leaves all local data untouched rather than deleting
        // everything.
        if (!CollectionUtils.isEmpty(list)) {
            Set<Long> ids = list.stream().map(AlarmTemplateDetailVO::getTemplateId).collect(Collectors.toSet()); //模板id
            //删除不存在的原始数据模板
            List<AlarmTemplate> removeList = this.list(Wrappers.<AlarmTemplate>lambdaQuery()
                    .notIn(AlarmTemplate::getTemplateId, ids)
                    .select(AlarmTemplate::getTemplateId));
            Set<Long> removeIds = removeList.stream().map(AlarmTemplate::getTemplateId).collect(Collectors.toSet());
            this.removeByIds(removeIds);

            //获取所有条件id
            Set<Long> conditionIds = list.stream()
                                    .map(AlarmTemplateDetailVO::getConditions)
                                    .filter(Objects::nonNull)
                                    .flatMap(Collection::stream)
                                    .map(AlarmTemplateCondition::getConditionId)
                                    .collect(Collectors.toSet());
            // When no remote template carries any condition, this cleanup is skipped, so local
            // conditions and their condition-level devices are kept.
            if (conditionIds.size() > 0) {
                //删除 与数据库 条件表不同的数据
                alarmTemplateConditionService.remove(Wrappers.<AlarmTemplateCondition>lambdaQuery()
                        .notIn(AlarmTemplateCondition::getConditionId, conditionIds));
                //删除条件设备列表表 数据
                alarmTemplateDeviceMapper.delete(Wrappers.<AlarmTemplateDevice>lambdaQuery()
                        .notIn(AlarmTemplateDevice::getConditionId, conditionIds));
            }
            //进行模板和条件的列表数据
            List<AlarmTemplate> alarmTemplateList = new ArrayList<>();
            List<AlarmTemplateCondition> alarmTemplateConditionList = new ArrayList<>();
            for (AlarmTemplateDetailVO item: list) {
                AlarmTemplate template = new AlarmTemplate();
                // copyProperties copies the properties whose names match from the remote VO onto
                // the entity; the conditions are collected separately.
                BeanUtils.copyProperties(item,template);
                alarmTemplateList.add(template);
                if(item.getConditions() == null){
                    continue;
                }
                alarmTemplateConditionList.addAll(item.getConditions());
            }
            //执行批量保存
            this.saveOrUpdateBatch(alarmTemplateList, 200);
            alarmTemplateConditionService.saveOrUpdateBatch(alarmTemplateConditionList, 200);
        }
    }

    /**
     * Uploads the full AlarmTemplateDevice table with no filter. HTTP failures throw, a body code
     * other than 200 returns false, and a missing system config returns true without sending
     * anything.
     */
    public Boolean pushTemplateDevices() {
        RestTemplate restTemplate = new RestTemplate();
        HttpHeaders headers = new HttpHeaders();
        MediaType mediaType = MediaType.parseMediaType("application/json;charset=UTF-8");
        headers.setContentType(mediaType);
        // Uses the row with the highest id as the current system config.
        SystemConfig config = systemConfigMapper.selectOne(new LambdaQueryWrapper<SystemConfig>().orderByDesc(SystemConfig::getId).last("limit 1"));
        if(null==config){
            log.info("config未配置系统配置信息，无法推送设备信息");
            return true;
        }

        List<AlarmTemplateDevice> templateDevices  = alarmTemplateDeviceMapper.selectList(Wrappers.emptyWrapper());
        List<AlarmTemplateDeviceVO> params = new ArrayList<>();
        for (AlarmTemplateDevice item:templateDevices) {
            AlarmTemplateDeviceVO vo = new AlarmTemplateDeviceVO();
            BeanUtils.copyProperties(item,vo);
            // Every uploaded row is tagged with this box's eboxId so the platform can tell which
            // box sent it.
            vo.setEboxId(config.getEboxId());
            params.add(vo);
        }
        HttpEntity<List<AlarmTemplateDeviceVO>> request = new HttpEntity<>(params, headers);
        ParameterizedTypeReference<Result<?>> responseType = new ParameterizedTypeReference<Result<?>>() {};
        // An empty device list is still posted as an empty JSON array.
        ResponseEntity<Result<?>> response = restTemplate.exchange(baseUrl + "/alarm/template/loop/batch", HttpMethod.POST, request, responseType);
        if (HttpStatus.OK.value() != response.getStatusCode().value()) {
            throw new RuntimeException("远程上传失败");
        }
        Result<?> result = response.getBody();
        if(result.getCode() != HttpStatus.OK.value()){
            return false;
        }
        return true;
    }

    /**
     * Saves one template as submitted. Conditions and condition-level devices are pruned only
     * within this template, while the template-level loop rows are fully replaced.
     */
    @Transactional(timeout = 300)
    public boolean saveTemplateDetail(AlarmTemplateDetailVO templateDetailVO) {
        if(null == templateDetailVO){
            return false;
        }
        Set<Long> conditionIds = templateDetailVO.getConditions().stream().map(AlarmTemplateCondition::getConditionId).collect(Collectors.toSet());
        // With an empty condition list the prune is skipped, so an empty submission keeps the
        // existing conditions instead of deleting them all.
        if (conditionIds.size() > 0) {
            //删除 本模板中 不在提交列表里的条件及其设备
            alarmTemplateConditionService.remove(Wrappers.<AlarmTemplateCondition>lambdaQuery()
                    .eq(AlarmTemplateCondition::getTemplateId, templateDetailVO.getTemplateId())
                    .notIn(AlarmTemplateCondition::getConditionId, conditionIds));
            //删除条件设备列表表 数据
            alarmTemplateDeviceMapper.delete(Wrappers.<AlarmTemplateDevice>lambdaQuery()
                    .eq(AlarmTemplateDevice::getTemplateId, templateDetailVO.getTemplateId())
                    .notIn(AlarmTemplateDevice::getConditionId, conditionIds));
        }

        //进行模板和条件的列表数据
        List<AlarmTemplate> alarmTemplateList = new ArrayList<>();
        List<AlarmTemplateCondition> alarmTemplateConditionList = new ArrayList<>();
        List<AlarmTemplateDeviceN> alarmTemplateDeviceList = new ArrayList<>();
        AlarmTemplate template = new AlarmTemplate();
        BeanUtils.copyProperties(templateDetailVO,template);
        // An update keeps the template's creation date; the last-updated date is now on every call.
        AlarmTemplate saved = this.getById(templateDetailVO.getTemplateId());
        template.setCreationDate(saved == null ? new Date() : saved.getCreationDate());
        template.setLastUpdatedDate(new Date());
        // Null numeric flags default to 0 and a null default end time defaults to now, so these
        // columns are never written as null.
        template.setEnableEndTime(templateDetailVO.getEnableEndTime()==null?0:templateDetailVO.getEnableEndTime().intValue());
        template.setDefaultEndTime(templateDetailVO.getDefaultEndTime()== null? new Date():templateDetailVO.getDefaultEndTime());
        template.setEnable(templateDetailVO.getEnable()==null?0:templateDetailVO.getEnable().intValue());
        template.setAchieve(templateDetailVO.getAchieve()==null?0:templateDetailVO.getAchieve().intValue());
        template.setCreatedBy(-1L);
        template.setLastUpdatedBy(-1L);
        alarmTemplateList.add(template);
        // Unlike the template, every submitted condition gets a fresh creation date, even when it
        // already exists and is only updated.
        for (int i = 0; i < templateDetailVO.getConditions().size(); i++) {
            templateDetailVO.getConditions().get(i).setCreatedBy(-1L);
            templateDetailVO.getConditions().get(i).setLastUpdatedBy(-1L);
            templateDetailVO.getConditions().get(i).setCreationDate(new Date());
            templateDetailVO.getConditions().get(i).setLastUpdatedDate(new Date());
        }
        alarmTemplateConditionList.addAll(templateDetailVO.getConditions());
        // Only the template id, loop name and loop URL are copied from each submitted device; any
        // other submitted fields are dropped.
        for (int i = 0; i < templateDetailVO.getDevices().size(); i++) {
            AlarmTemplateDeviceN item = new AlarmTemplateDeviceN();
            item.setTemplateId(template.getTemplateId());
            item.setLoopName(templateDetailVO.getDevices().get(i).getLoopName());
            item.setLoopUrl(templateDetailVO.getDevices().get(i).getLoopUrl());
            alarmTemplateDeviceList.add(item);
        }
        //执行批量保存
        this.saveOrUpdateBatch(alarmTemplateList, 200);
        // Conditions are saved after the template, both in batches of 200.
        alarmTemplateConditionService.saveOrUpdateBatch(alarmTemplateConditionList, 200);
        //新保存内容之前都清空 避免 旧内容影响
        alarmTemplateDeviceNMapper.delete(new LambdaQueryWrapper<AlarmTemplateDeviceN>()
                .eq(AlarmTemplateDeviceN::getTemplateId,template.getTemplateId()));
        // Because the delete and the insert share the transaction, a failed insert restores the
        // previous loop rows.
        alarmTemplateDeviceNService.saveBatch(alarmTemplateDeviceList);
        return true;
    }

    /**
     * Lists every station and flags isUse when its loop URL is among this template's
     * template-level loop URLs. For example, with URLs {a, b} stored and stations whose URLs are a
     * and c, the result flags true and false. A null templateId yields every station with isUse
     * false.
     */
    public List<AlarmTemplateDeviceNVO> queryDevicesV2(Long templateId) {
        List<AlarmTemplateDeviceN> templateDevices = new ArrayList<>();
        if (null != templateId) {
            templateDevices = alarmTemplateDeviceNMapper.selectList(Wrappers.<AlarmTemplateDeviceN>lambdaQuery()
                    .eq(AlarmTemplateDeviceN::getTemplateId, templateId));
        }
        Set<String> templateDeviceSet = templateDevices.stream().map(AlarmTemplateDeviceN::getLoopUrl).collect(Collectors.toSet());

        List<Station> stations = stationMapper.selectList(Wrappers.lambdaQuery());
        List<AlarmTemplateDeviceNVO> templateDeviceNVOList = new ArrayList<>();
        for (Station item:stations) {
            AlarmTemplateDeviceNVO deviceVO = new AlarmTemplateDeviceNVO();
            BeanUtils.copyProperties(item,deviceVO);
            if(templateDeviceSet.contains(item.getLoopUrl())){
                deviceVO.setIsUse(true);
            }else{
                deviceVO.setIsUse(false);
            }
            templateDeviceNVOList.add(deviceVO);
        }
        return templateDeviceNVOList;
    }
}
