/*
 * Holds one meter row mapped by MyBatis-Plus, with Lombok generating the accessors; the setters
 * are chained and return the same object, so several fields can be set in one expression.
 */
package com.lordara.eboxjava.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 电能表
 */
@Data
@Accessors(chain = true)
public class Meter {

    /**
     * The database assigns the id by auto-increment when the row is inserted.
     */
    @TableId(type = IdType.AUTO)
    private Integer id;

    private String loopUrl;

    private String name;

    private Integer enable;

    private Integer ctRatio;

    private Integer ptRatio;

    private Integer dataSourceId;

    private String dataSourceType;

    private Integer deviceSceneId;

    private Integer deviceTypeId;

    private Integer deviceModelId;

    private Integer deviceBrandId;

    private String placement;

    private Integer areaId;

    @TableField(exist = false)  // mybatis-plus会自动判定,需要临时变量地方加此注解
    private Boolean online = false; // 默认离线

}
