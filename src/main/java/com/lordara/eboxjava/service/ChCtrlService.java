/*
 * Spring service over ChCtrl records that adds a lookup by server name and PLC id to the inherited
 * MyBatis-Plus CRUD.
 */
package com.lordara.eboxjava.service;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.lordara.eboxjava.ctrl.ChCtrl;
import com.lordara.eboxjava.mapper.ChCtrlMapper;

import org.springframework.stereotype.Service;

@Service
public class ChCtrlService extends ServiceImpl<ChCtrlMapper, ChCtrl> {


    /**
     * Both columns must match; getOne returns null when no row matches and throws when more than
     * one does.
     */
    public ChCtrl getByChCtrlRequest(String serverName, String plcId) {
        return getOne(new QueryWrapper<ChCtrl>()
                .eq("server_name",serverName)
                .eq("plc_id",plcId));
    }
}
