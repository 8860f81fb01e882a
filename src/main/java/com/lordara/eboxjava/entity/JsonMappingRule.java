/*
 * Holds one rule for mapping data found under a JSON path, saved as a table row. Rules nest
 * through the parentId field and the children list. The children list and the key and value
 * mapping lists are never written to the table, so they must be filled before a rule can be
 * matched.
 */
package com.lordara.eboxjava.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class JsonMappingRule {
    private Long id;
    private Integer subId; // 规则子id
    private String jsonPath; // 字段json路径，即json根节点下目标json数据目录路径，如：deviceData.alarm
    private String customName; // 路径别名
    private String keyField; // 待匹配映射的key顶级节点 id（如果是循环数据部分，则填写循环数据部分key的顶级节点id）
    private String valueField; // 待匹配映射的值顶级节点id（如果是循环数据部分，则填写循环数据部分key的顶级节点id）
    private String prefix; // 映射前缀 例如：deviceData.alarm.
    /**
     * The primitive boolean has an is prefix, so Lombok generates isArray() and setArray() rather
     * than getIsArray(); the same holds for isLoopData.
     */
    private boolean isArray; // 路径是否是数组类型
    private String parentPath; // 路径类型是否是循环数据,父路径 -非循环数据为空；例如：deviceData.alarm；那么此规则所指代数据 deviceData.alarm列表下所有数据
    private boolean isLoopData; // 路径类型是否是循环数据,
    private String loopField; // 路径类型是否是循环数据,循环字段例如：alarmType code 那么此规则所指代某条循环数据的code值
    private Long parentId; // 父规则id
    private Long keyFieldMappingId; // keyField 匹配用到的映射的组id
    private Long valueFieldMappingId; // valueField 匹配用到的映射的组id

    /**
     * With exist=false, MyBatis-Plus leaves these three lists out of every SQL statement, so they
     * are never read from or written to the table.
     */
    @TableField(exist = false)
    private List<JsonMappingRule> children;
    @TableField(exist = false)
    private List<JsonMappingValue> keyMapping; // 当前key值匹配列表 必须有序，不然匹配时会错乱
    @TableField(exist = false)
    private List<JsonMappingValue> valueMapping; // 当前值key值匹配列表 必须有序，不然匹配时会错乱

    public JsonMappingRule() {
        // Only children starts as an empty list; keyMapping and valueMapping stay null until they
        // are set.
        this.children = new ArrayList<>();
    }

}
