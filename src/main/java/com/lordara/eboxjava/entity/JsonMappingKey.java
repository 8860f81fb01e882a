package com.lordara.eboxjava.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.util.List;

/**
 * 映射组: id 即 json_mapping_value.group_id 与 json_mapping_rule 的 key/value_field_mapping_id
 */
@Data
public class JsonMappingKey {

    @TableId(type = IdType.AUTO)
    private Long id;

    private String name;

    /**
     * 本组的映射值, 不是表字段, 仅 list 查询填充
     */
    @TableField(exist = false)
    private List<JsonMappingValue> mappings;
}
