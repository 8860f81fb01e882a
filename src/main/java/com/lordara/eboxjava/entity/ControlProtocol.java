package com.lordara.eboxjava.entity;

import lombok.Data;

/**
 * 遥控表(每个设备协议一张, 在 ebox_config 库)的一行
 */
@Data
public class ControlProtocol {

    private Integer id;

    /** 开启地址 */
    private String openAddress;

    /** 关闭地址 */
    private String closeAddress;

    /** 开启值 */
    private String openValue;

    /** 关闭值 */
    private String closeValue;
}
