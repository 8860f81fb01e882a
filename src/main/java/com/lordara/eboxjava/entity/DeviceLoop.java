/*
 * Holds one device loop record mapped by MyBatis-Plus, with Bean Validation rules on the required
 * fields. subLoopUrl is not stored but derived from loopUrl on each read, and the nested enum
 * lists the loop kinds a record can take.
 */
package com.lordara.eboxjava.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Data;
import org.springframework.util.StringUtils;

@Data
public class DeviceLoop {
    /**
     * The database's auto-increment assigns the id, so it stays null until the record is inserted.
     */
    @TableId(type = IdType.AUTO)
    private Integer loopId;
    @NotBlank
    private String loopName;
    @NotBlank
    private String loopUrl;
    @NotNull
    private LoopType loopType;
    @NotNull
    private Integer deviceId;
    @NotBlank
    private String loopLoad;
    @NotBlank
    private String loadUnit;
    /**
     * This is not a table column, and the getter below ignores this field and recomputes the
     * value.
     */
    @TableField(exist = false)
    private String subLoopUrl;

    private Integer pid;
    private Integer aid;
    private Boolean appControl;
    private Integer controlType;
    private Integer masterAreaId;
    private Integer masterProjectId;
    private Boolean isVirtual;
    private Integer projectId;
    private Integer sort;

    // Part of loopUrl after the first "/"
    public String getSubLoopUrl() {
        // If there is no "/", indexOf gives -1, so substring(0) returns the whole URL; "a/b/c"
        // gives "b/c". Null or empty input is returned unchanged.
        if(!StringUtils.isEmpty(this.loopUrl)){
            return loopUrl.substring(loopUrl.indexOf("/")+1);
        }
        return this.loopUrl;
    }

    /**
     * Loop kinds stored in loopType.
     */
    public enum LoopType {
        IN,OUT,GTI,GTO,
        BREAKER,   //IEC61850断路器类型
        TRANSFORMER, //IEC61850变压器
        ARC,   //IEC61850电弧
        RPC,   //IEC61850电缆
        SENSOR,    //IEC61850传感器
        CAPCABINET, //IEC61850电容柜
        INVERTER,  //IEC61850逆变器
        WATER,  //水浸
        MIC_PC_PROTECTION,  //微型动环保护器
        UPS  //ups设备
    }

}
