/*
 * View object for one node of an area tree, with child nodes of the same type in children.
 */
package com.lordara.eboxjava.vo;

import java.util.List;

import lombok.Data;

/**
 * 区域树节点
 */
@Data
public class AreaVO {
    private Long areaId;
    private String areaName;
    private String areaAlias;
    private Long parentId;
    private String areaType;
    private String areaTypeDesc;
    private List<AreaVO> children;
}
