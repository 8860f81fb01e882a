/*
 * Plain serializable record tying a template and condition to one loop in a project and ebox, with
 * creator and update audit fields; Lombok @Data supplies every accessor.
 */
package com.lordara.eboxjava.vo;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 告警模板关联设备
 */
@Data
public class AlarmTemplateDeviceVO implements Serializable {

	/**
	 * Fixed version id keeps serialized forms compatible across field changes.
	 */
	private static final long serialVersionUID = 1L;

    private Long id;
    
    private Long templateId;
    
    private Long projectId;

    private Long conditionId;

    private Long loopId;
    
    private String loopName;
    
    private String loopUrl;
    
    private Long createdBy;

    private Date creationDate;

    private Long lastUpdatedBy;

    private Date lastUpdatedDate;
    
    private String eboxId;
    
}
