/*
 * Holds one simple control request as a MyBatis-Plus entity whose id the database generates, and
 * turns its space-separated hex string into raw bytes through values().
 */
package com.lordara.eboxjava.ctrl;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

/**
 * <p>
 * 简单控制请求表
 * </p>
 *
 */
@Data
public class SimpleCtrl {

    @TableId(type = IdType.AUTO)
    //唯一id
    private Integer id;

    //开始位点16进制字符串
    private String startHex;

    // 多个byte以空格隔开16进制字符串
    private String hexValues;

    // 控制对象名称
    private String serverName;

    //工作站id
    private Integer stationId;

    //下发数据
    private String publishData;

    //loop_url
    private String loopUrl;

    //node
    private String node;


    /**
     * Splits the trimmed hexValues on single spaces and parses each token in base 16, so "1A FF"
     * gives {26, -1}; null hexValues throws NullPointerException and a double space yields an
     * empty token that throws NumberFormatException.
     */
    public byte[] values(){
        String[] valList = hexValues.trim().split(" ");
        int length = valList.length;
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // byteValue keeps only the low 8 bits, so "FF" (255) and "1FF" (511) both become -1.
            bytes[i] = Integer.valueOf(valList[i],16).byteValue();
        }
        return bytes;
    }



}
