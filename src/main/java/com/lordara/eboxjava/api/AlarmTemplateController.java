/*
 * Exposes REST endpoints under /alarm/template that delegate to AlarmTemplateService and wrap the
 * results in JsonResult. The controller extends java.util.Observable. Each endpoint that changes
 * template data (pull, device save, device delete and the v2 save) calls setChanged and then
 * notifyObservers. Push and the read-only queries notify no one. Because the controller is a
 * single Spring bean, its observer list is shared by every request.
 */
package com.lordara.eboxjava.api;

import com.lordara.eboxjava.entity.AlarmTemplateDevice;
import com.lordara.eboxjava.service.AlarmTemplateService;
import com.lordara.eboxjava.util.JsonResult;
import com.lordara.eboxjava.vo.AlarmTemplateDetailVO;

import java.util.Observable;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/alarm/template")
public class AlarmTemplateController extends Observable {
    private static final Logger log = LoggerFactory.getLogger(AlarmTemplateController.class);

    @Resource
    private AlarmTemplateService alarmTemplateService;

    /**
     * pull全量拉取模板
     */
    @PostMapping("/pull")
    public JsonResult pullTemplateAll(){
        alarmTemplateService.pullTemplateAll();
        // setChanged must come before notifyObservers, because Observable skips notification while
        // the changed flag is clear. Observers run synchronously on the request thread with a null
        // argument, before the response is returned.
        setChanged();
        notifyObservers();
        return JsonResult.success();
    }

    /**
     * push全量推送模板
     */
    @PostMapping("/push")
    public JsonResult pushTemplateAll(){
        // Push changes nothing locally, so observers are not notified. The Boolean outcome is
        // passed straight to JsonResult.result with no extra arguments.
        Boolean pushed = alarmTemplateService.pushTemplateDevices();
        return JsonResult.result(pushed,null,null);
    }

    /**
     * 查询模板树
     */
    @GetMapping("/tree")
    public JsonResult queryTemplateTree(String name){
        // name has no @RequestParam, so it is optional and reaches the service as null when it is
        // omitted.
        return JsonResult.success().addData("result", alarmTemplateService.queryTemplateTree(name));
    }

    @GetMapping("/detail")
    public JsonResult queryTemplateDetail(@RequestParam Long templateId){
        return JsonResult.success().addData("result",alarmTemplateService.queryTemplateDetail(templateId));
    }

    //新增或修改 模板配置
    @PostMapping("/device")
    public JsonResult saveTemplateDevice(@RequestParam Long templateId,@RequestParam Long conditionId,@RequestParam Long deviceId){
        // Whether the record is inserted or updated is decided by the service. The returned entity
        // is echoed back to the client after observers have been notified.
        AlarmTemplateDevice alarmTemplateDevice = alarmTemplateService.saveTemplateDevice(templateId,conditionId,deviceId);
        setChanged();
        notifyObservers();
        return JsonResult.success().addData("result",alarmTemplateDevice);
    }

    @DeleteMapping("/device")
    public JsonResult deleteTemplate(@RequestParam Long id){
        // Observers are notified after every call here, because nothing in the controller checks
        // whether a row was deleted.
        alarmTemplateService.deleteTemplateDevice(id);
        setChanged();
        notifyObservers();
        return JsonResult.success();
    }

    @GetMapping("/device/list")
    public JsonResult queryTemplateDeviceList(@RequestParam Long templateId,@RequestParam Long conditionId){
        return JsonResult.success().addData("result",alarmTemplateService.queryTemplateDeviceList(templateId,conditionId));
    }


    @GetMapping("/device/all")
    public JsonResult queryDeviceListExclude(@RequestParam Long templateId,@RequestParam Long conditionId,String deviceName){
        return JsonResult.success().addData("result",alarmTemplateService.queryDeviceListExclude(templateId,conditionId,deviceName));
    }

    /**
     * 查询告警模板设备（v2）
     */
    @GetMapping("/devices/v2")
    public JsonResult queryDeviceListV2(@RequestParam(defaultValue = "0") Long templateId){
        // When the templateId parameter is missing, it defaults to 0 rather than null.
        return JsonResult.success().addData("result",alarmTemplateService.queryDevicesV2(templateId));
    }

    /**
     * v2保存
     */
    @PostMapping("/saveOrUpdate/v2")
    public JsonResult saveOrUpdateV2(@RequestBody AlarmTemplateDetailVO templateDetailVO){
        // A failed save returns early with a failure message, so observers are notified only after
        // a successful save.
        boolean saved = alarmTemplateService.saveTemplateDetail(templateDetailVO);
        if (!saved){
            return JsonResult.fail("保存失败");
        }
        setChanged();
        notifyObservers();
        return JsonResult.success().addData("result",saved);
    }
}
