/*
 * Plain data record for one I/O control entry; Lombok generates accessors, equals, hashCode and
 * toString.
 */
package com.lordara.eboxjava.ctrl;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

@Data
public class IoCtrl {
    /**
     * MyBatis-Plus lets the database generate this key on insert.
     */
    @TableId(type = IdType.AUTO)
    private Integer id;
    private Integer stationId;
    private String serverName;
    private Integer statusIndex;
    private String loopUrl;
    private String node;
    private String publishData;
}
