/*
 * Holds one record in the log table; its setters return the object itself, so several fields can
 * be set in one chained expression.
 */
package com.lordara.eboxjava.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;
import lombok.experimental.Accessors;

import java.util.Date;

import org.springframework.format.annotation.DateTimeFormat;

@Data
@TableName("log")
@Accessors(chain = true)
public class LogInfo {
    /**
     * With type AUTO, logId is left empty on insert and the database fills it in.
     */
    @TableId(type= IdType.AUTO)
    private Long logId;
    private String sourceIp;
    private String logContent;
    private String logType;//请求/响应 request/response
    private String logCategory;
    /**
     * Defaults to the time the object is created; form binding and JSON both use this pattern, and
     * JSON shows the time in Asia/Shanghai.
     */
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Asia/Shanghai")
    private Date logDate=new Date();
}
