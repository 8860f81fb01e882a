/*
 * Camera record, probed at ip and netPort.
 */
package com.lordara.eboxjava.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

/**
 * 摄像头信息, CameraScan 按 ip:netPort 探测在线状态
 */
@Data
public class CameraInfo {

    /**
     * INPUT id type: the caller must set cameraId before inserting, because nothing is generated.
     */
    @TableId(type = IdType.INPUT)
    private String cameraId;

    private String ip;

    private Integer netPort;
}
