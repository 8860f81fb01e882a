/*
 * Carries one alarm template's full details as a plain serializable bean: event text, codes paired
 * with their display text, notification and enable switches, trigger conditions and linked
 * devices. It holds no logic, and all access goes through Lombok-generated accessors.
 */
package com.lordara.eboxjava.vo;

import com.lordara.eboxjava.entity.AlarmTemplateCondition;
import com.lordara.eboxjava.entity.AlarmTemplateDeviceNVO;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over every field, so equality
 * compares the condition and device lists element by element.
 */
@Data
public class AlarmTemplateDetailVO implements Serializable {

	/**
	 * Kept fixed so serialized instances stay readable as fields change; altering it breaks
	 * deserialization of data written earlier.
	 */
	private static final long serialVersionUID = 7492957353924736171L;
	
	// 告警类型，比如湿度告警
	private String templateGroup;
	// 主键id
	private Long templateId;
	// 事件名称，比如湿度大于某个值告警
	private String eventName;
	
	// 名称备注
	private String nameRemarks;
	
	private String eventDescription;
	
	// 告警级别，比如判断告警属于较重还是较轻
	private String level;
	// 告警级别含义
	private String levelText;
	
	// 告警分类
	private String eventClass;
	// 告警分类含义
	private String eventClassText;
	
	// 告警原因
	private String alamReason;
	// 建议
	private String suggest;
	
	// web通知
	private Integer webNotice;
	// 微信通知
	private Integer wechatNotice;
	// 短信通知
	private Integer messageNotice;
	
	// 判定机制,比如一次、两次等，每类型下标红为默认机制
	private String judgmentMode;
	
	// 触发条件，包含文本
	private List<AlarmTemplateCondition> conditions;
	
	// 是否达标，处理告警时判定，0未达标，1达标
	private Integer achieve;
	// 是否启用告警，0不启用，1启用
	private Integer enable;
	// 是否限制启用时间，0不限制，1限制
	// 未限制的话，默认截止时间为null
	private Integer enableEndTime;
	// 默认限制启用时间为当天23:59:59
	private Date defaultEndTime;
	
	// 是否已配置，默认0未配置，即没有设备处于启用状态
	// 配置时修改为1
	private Integer configured;
	
	// 告警设备数量
	private Integer deviceCount;
	// 所属区域
	private String areaName;
	// 消息订阅地址
	private String subUrl;
	
    
    // 内部校验用，处理增加告警完成后置为true，退出添加页面前重新校验下
    private Boolean finished;
    
    /**
     * Linked devices, typed as the entity-package class rather than AlarmTemplateDeviceVO.
     */
    private List<AlarmTemplateDeviceNVO> devices;
    
}
