/*
 * MyBatis-Plus mapper for AlarmTemplateCondition rows, adding selectConditions, which takes a
 * template id.
 */
package com.lordara.eboxjava.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lordara.eboxjava.entity.AlarmTemplateCondition;

import java.util.List;

public interface AlarmTemplateConditionMapper extends BaseMapper<AlarmTemplateCondition> {
    List<AlarmTemplateCondition> selectConditions(Long templateId);
}
