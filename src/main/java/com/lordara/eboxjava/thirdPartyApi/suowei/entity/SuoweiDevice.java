/*
 * Gson target for one device in the equipment-list reply, with its id, name, model and attribute
 * and command lists; Lombok @Data generates the accessors.
 */
package com.lordara.eboxjava.thirdPartyApi.suowei.entity;

import lombok.Data;

import java.util.List;

@Data
public class SuoweiDevice {
    // 设备Id
    private String tableId;
    // 设备名
    private String tableName;
    // 设备型号id
    private String tableTypeId;
    // 设备型号名
    private String tableTypeName;
    // 属性数据
    private List<SuoweiAttribute> attributeList;
    // 命令数据
    private List<SuoweiCommand> commandList;
    
}
