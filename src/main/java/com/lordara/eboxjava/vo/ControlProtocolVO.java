package com.lordara.eboxjava.vo;

import lombok.Data;

import java.io.Serializable;

/**
 *  控制协议设置 VO
 */
@Data
public class ControlProtocolVO implements Serializable {
    /** 开启地址 */
    private String openAddress;
    /** 关闭地址 */
    private String closeAddress;
    /** 开启值 */
    private String openValue;
    /** 关闭值 */
    private String closeValue;
}
