/*
 * Looks up the single SimpleCtrl row that matches a control request's loop URL, node and publish
 * data, reading all three from the protobuf CtrlRequest.
 */
package com.lordara.eboxjava.service;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.lordara.eboxjava.ctrl.SimpleCtrl;
import com.lordara.eboxjava.mapper.SimpleCtrlMapper;
import com.lordara.eboxjava.ws.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 服务层接口
 *
 */
@Service
public class SimpleCtrlService extends ServiceImpl<SimpleCtrlMapper, SimpleCtrl> {
    private static final Logger log = LoggerFactory.getLogger(SimpleCtrlService.class);

    /**
     * 按 ctrl request 查询
     */
    public SimpleCtrl getBySimpleCtrlRequest(Message.CtrlRequest request) {
        String loopUrl = request.getLoopUrl();
        String node = request.getNode();
        String publish = request.getPublishData();
        // MyBatis-Plus like wraps the value in %, and _ matches any one character, so loopUrl "L1"
        // gives LIKE '%L1_%': it matches "L1a" or "xL12" but not "L1" itself.
        QueryWrapper<SimpleCtrl> queryWrapper = new QueryWrapper<SimpleCtrl>()
                .like("loop_url", loopUrl + "_").eq("node", node).eq("publish_data", publish);
        // getOne returns null when nothing matches and throws when more than one row matches.
        return this.getOne(queryWrapper);
    }
}
