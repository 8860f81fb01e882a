/*
 * MyBatis-Plus mapper for AlarmTemplate, adding a detail query by id and a group-tree query taking
 * a name search key.
 */
package com.lordara.eboxjava.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lordara.eboxjava.entity.AlarmTemplate;
import com.lordara.eboxjava.vo.AlarmTemplateDetailVO;

import java.util.List;

public interface AlarmTemplateMapper extends BaseMapper<AlarmTemplate> {
    AlarmTemplateDetailVO selectDetails(Long id);
    List<AlarmTemplateDetailVO> selectGroupTree(String nameSearchKey);
}
