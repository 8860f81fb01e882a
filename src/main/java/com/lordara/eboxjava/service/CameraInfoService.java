/*
 * Spring service exposing the inherited MyBatis-Plus CRUD operations for CameraInfo records
 * through CameraInfoMapper, with no additions.
 */
package com.lordara.eboxjava.service;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.lordara.eboxjava.entity.CameraInfo;
import com.lordara.eboxjava.mapper.CameraInfoMapper;

import org.springframework.stereotype.Service;

@Service
public class CameraInfoService extends ServiceImpl<CameraInfoMapper, CameraInfo> {

}
