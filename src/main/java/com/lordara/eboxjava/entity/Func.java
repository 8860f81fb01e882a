/*
 * Maps a record that pairs script function text with a JavaScript script, under an auto-increment
 * id.
 */
package com.lordara.eboxjava.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;

import lombok.Data;

@Data
public class Func {
    @TableId(type = IdType.AUTO)
    private Integer id;
    private String scriptFunc;
    private String jsScript;
}
