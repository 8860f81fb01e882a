/*
 * View object that pairs one alarm template group name with its template details.
 */
package com.lordara.eboxjava.vo;

import java.util.List;

import lombok.Data;

/**
 * 告警模板树: 一个模板组及其模板
 */
@Data
public class TemplateTreeVO {
    private String groupName;
    private List<AlarmTemplateDetailVO> alarmDetails;
}
