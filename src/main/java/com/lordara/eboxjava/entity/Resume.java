/*
 * A time range, from startTime to endTime, whose data is to be sent again.
 */
package com.lordara.eboxjava.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.util.Date;

/**
 * 数据续传记录: 一段补传的时间范围
 */
@Data
public class Resume {

    @TableId(type = IdType.AUTO)
    private Long id;

    private Date startTime;

    private Date endTime;
}
