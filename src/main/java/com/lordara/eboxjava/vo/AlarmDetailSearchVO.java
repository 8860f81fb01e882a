/*
 * Carries alarm detail search filters; Lombok generates accessors, equals, hashCode and toString
 * over all fields.
 */
package com.lordara.eboxjava.vo;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString
@EqualsAndHashCode
public class AlarmDetailSearchVO implements Serializable {
    private static final long serialVersionUID = 6702828067593975156L;

    private String eventName;
    private String level;
    private String eventClass;
    private String templateGroup;
    @NotNull
    private Integer configured;
    @NotNull
    private Long projectId;

}
