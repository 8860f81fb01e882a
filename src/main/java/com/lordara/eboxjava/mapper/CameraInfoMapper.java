/*
 * MyBatis-Plus mapper with only inherited BaseMapper operations for CameraInfo.
 */
package com.lordara.eboxjava.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.lordara.eboxjava.entity.CameraInfo;

public interface CameraInfoMapper extends BaseMapper<CameraInfo> {

}
