/*
 * Looks up one SingleIoCtrl row whose loop_url contains a given loop URL and whose node equals a
 * given node, either from a control request message or from the two strings directly.
 */
package com.lordara.eboxjava.service;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.lordara.eboxjava.ctrl.SingleIoCtrl;
import com.lordara.eboxjava.mapper.SingleIoCtrlMapper;
import com.lordara.eboxjava.ws.Message;

import org.springframework.stereotype.Service;

@Service
public class SingleIoCtrlService extends ServiceImpl<SingleIoCtrlMapper, SingleIoCtrl> {

    /**
     * Takes the loop URL and node from the request and runs the same query as the two-string
     * overload.
     */
    public SingleIoCtrl getBySingleIoCtrlRequest(Message.CtrlRequest request) {
        String loopUrl = request.getLoopUrl();
        String node = request.getNode();
        // like matches anywhere in loop_url, so "a/1" also matches "a/10"; getOne throws if
        // several rows match and returns null if none do.
        return getOne(
                new QueryWrapper<SingleIoCtrl>()
                        .like("loop_url", loopUrl)
                        .eq("node", node));
    }

    public SingleIoCtrl getBySingleIoCtrlRequest(String loopUrl,
                                                 String node) {
        return getOne(
                new QueryWrapper<SingleIoCtrl>()
                        .like("loop_url", loopUrl)
                        .eq("node", node));
    }

}
