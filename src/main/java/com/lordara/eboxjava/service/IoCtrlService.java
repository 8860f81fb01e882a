/*
 * Finds the IO control row that matches a loop URL, node and published data, either from a
 * websocket control request or from plain strings.
 */
package com.lordara.eboxjava.service;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.lordara.eboxjava.ctrl.IoCtrl;
import com.lordara.eboxjava.mapper.IoCtrlMapper;
import com.lordara.eboxjava.ws.Message;

import org.springframework.stereotype.Service;

@Service
public class IoCtrlService extends ServiceImpl<IoCtrlMapper, IoCtrl> {

    /**
     * like wraps the value in %, and the appended underscore is a single-character LIKE wildcard,
     * so loop_url must contain loopUrl followed by at least one more character.
     */
    public IoCtrl getByIoCtrlRequest(Message.CtrlRequest request) {
        String loopUrl = request.getLoopUrl();
        String node = request.getNode();
        String publishData = request.getPublishData();
        return this.getOne(new QueryWrapper<IoCtrl>()
                .like("loop_url", loopUrl + "_")
                .eq("node", node)
                .eq("publish_data", publishData));
    }

    /**
     * Here loopUrl is matched as a plain substring, and no extra character is required after it.
     */
    public IoCtrl getByIoCtrlRequest(String loopUrl, String node, String publishData) {
        return this.getOne(new QueryWrapper<IoCtrl>()
                .like("loop_url", loopUrl)
                .eq("node", node)
                .eq("publish_data", publishData));
    }
}
