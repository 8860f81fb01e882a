/*
 * Holds one key/value mapping entry tied to a group by groupId; the database assigns its id
 * through auto-increment on insert.
 */
package com.lordara.eboxjava.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

@Data
public class JsonMappingValue {
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    private Long groupId; // 所属规则id
    private String mappingName; // 映射名称
    private String mappingKey; // 映射
    private String mappingValue; // 映射值
}
