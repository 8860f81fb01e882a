/*
 * Mutable data object for one device loop, mapped to a database table through MyBatis-Plus, with
 * Lombok generating accessors, equals, hashCode and toString. Most fields are plain columns. Two
 * fields are not columns: subLoopUrl, whose getter derives its value from loopUrl, and
 * childrenLoopList, which holds a tree of child loops.
 */
package com.lordara.eboxjava.deviceTimingControl.dto;

import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;

import java.util.List;

import lombok.Data;

import org.springframework.util.StringUtils;

@Data
public class DeviceLoop {
    /**
     * The database assigns this key on insert, so it stays null until the row is saved.
     */
    @TableId(type = IdType.AUTO)
    private Long loopId;

    private String loopName;

    private String loopUrl;

    private LoopType loopType;

    private Integer deviceId;

    // 额定电流或功率
    private String loopLoad;

    private String loadUnit;

    /**
     * The hand-written getter below ignores this field, so setting it never changes what is read.
     */
    @TableField(exist = false)
    private String subLoopUrl;

    private Integer pid;

    private Integer aid;

    private String modelId;

    // 是否支持谐波检测
    private Integer harmonic;

    // 是否支持三相
    private Integer uniaxial;

    private String switchOn;

    private String switchOff;

    private String switchStatus;

    private String distantStatus;

    private String errorStatus;

    // ai监控母线温度
    private Integer busbarTemperature;

    // ai监控断路器评估电流
    private Integer breakerRatedCurrent;

    // 接触磨损
    private Boolean contactWear;

    // 是否左侧控制栏 有值就是左侧控制，没值就是拓扑图控制
    private Boolean appControl;

    private Integer controlType;

    private Integer masterAreaId;

    private Integer masterProjectId;

    // 是否虚拟回路
    private Boolean isVirtual;

    private String img;

    private Integer projectId;

    // 对应变压器的高压侧回路id
    private Integer transformerHvs;

    // 对应变压器的低压侧回路id
    private Integer transformerLvs;

    private Integer buildingId;

    private Integer buildingFloorId;

    private Integer buildingRoomId;

    private Integer itemId;

    private Integer highVoltageParentId;

    /**
     * Not persisted; callers fill it to nest child loops under a parent.
     */
    @TableField(exist = false)
    private List<DeviceLoop> childrenLoopList;

    /**
     * With IGNORED, updates write this column even when it is null, so a null value clears the
     * stored link.
     */
    @TableField(updateStrategy = FieldStrategy.IGNORED)
    private Integer breakDeviceId;

    private Integer sort;

    // 去掉第一个 "/" 及其之前的部分
    public String getSubLoopUrl() {
        // Guards against both null and an empty string.
        if (!StringUtils.isEmpty(loopUrl)) {
            // "a/b/c" gives "b/c"; with no slash, indexOf returns -1, so the whole string is
            // returned.
            return loopUrl.substring(loopUrl.indexOf("/") + 1);
        } else {
            // Returns null or the empty string unchanged.
            return loopUrl;
        }
    }


    public enum LoopType {
        IN, // 1路输入
        OUT, // 1路输出
        GTI, // 多路输入
        GTO, // 多路输出
        BREAKER, // 断路器
        TRANSFORMER, // 变压器
        ARC, // 弧光
        RPC, // 无功
        SENSOR, // 传感器
        CAPCABINET, // 补偿柜
        INVERTER, // 逆变器
        WATER, // 水泵
        MIC_PC_PROTECTION, // 微机保护
        UPS
    }

}
