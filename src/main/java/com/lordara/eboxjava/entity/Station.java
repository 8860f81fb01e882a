/*
 * Station row mapped by MyBatis-Plus, with Lombok generating accessors, equals and hashCode; three
 * fields have no table column.
 */
package com.lordara.eboxjava.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.util.List;

@Data
public class Station {

    /**
     * Database-generated key on insert, kept apart from stationId.
     */
    @TableId(type = IdType.AUTO)
    private Integer id;

    private Integer stationId;

    private String loopUrl;

    private String name;

    private Integer areaId;

    private String serverName;

    private String nodeTab;

    private Integer enable;

    private Integer funcCode;

    /**
     * Held as text, defaulting to the string "false" rather than a Boolean.
     */
    private String reverse = "false";

    private Integer ctRatio;

    private Integer ptRatio;

    private Integer deviceSceneId;

    private Integer deviceTypeId;

    private Integer deviceModelId;

    private Integer deviceBrandId;

    private String placement;

    /**
     * Not persisted, so it reads false until set at runtime.
     */
    @TableField(exist = false)
    private Boolean online = false;

    private Long deviceProtocolId;

    @TableField(exist = false)
    private String templateName;

    /**
     * Not persisted, like templateName, so queries leave it null.
     */
    @TableField(exist = false)
    private List<RequestNode> templateNodes;

}
