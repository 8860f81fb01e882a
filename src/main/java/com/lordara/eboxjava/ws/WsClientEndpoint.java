/*
 * Receives protobuf-encoded messages on a websocket client session, routes control requests by
 * data type and control type to the CtrlService bean, and sends each result back as bytes on the
 * same session. Opening and closing of the connection are recorded through LogService. On close it
 * keeps restarting the connection through the WsClient bean until a session reports open. Each
 * bean is fetched from the application context when the event fires rather than held in a field.
 */
package com.lordara.eboxjava.ws;

import com.google.protobuf.InvalidProtocolBufferException;
import com.lordara.eboxjava.ctrl.CtrlService;
import com.lordara.eboxjava.entity.LogInfo;
import com.lordara.eboxjava.service.LogService;
import com.lordara.eboxjava.util.ApplicationContextUtil;

import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpoint;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import lombok.extern.slf4j.Slf4j;

/**
 * websocket client.
 */
@ClientEndpoint
@Slf4j
public class WsClientEndpoint {

    @OnOpen
    public void onOpen(Session session) {
        log.info("websocket connected...");
        LogService bean = ApplicationContextUtil.getApplicationContext().getBean(LogService.class);
        // The log record always carries the loopback address as its source, not the remote peer's
        // address.
        bean.save(new LogInfo().setSourceIp("127.0.0.1").setLogType("WEBSOCKET").setLogContent("websocket连接成功"));
    }

    @OnMessage
    public void onMessage(byte[] bytes, Session session) {
        RemoteEndpoint.Basic basicRemote = session.getBasicRemote();
        try {
            // Bytes that are not a valid MessageBody throw here and are caught below, so no reply
            // is sent for them.
            Message.MessageBody messageBody = Message.MessageBody.parseFrom(bytes);

            switch (messageBody.getDataType()) {
                case CHCtrlRequest:
                    log.info("控制: {}", messageBody);
                    Message.CHCtrlRequest chCtrlRequest = messageBody.getCHCtrlRequest();
                    String chCtrlId = chCtrlRequest.getCtrlId();
                    CtrlService chCtrlService = ApplicationContextUtil.getApplicationContext()
                            .getBean(CtrlService.class);
                    // The value must equal "true" exactly, so "TRUE", "1" or an empty string all
                    // pass false.
                    basicRemote.sendObject(chCtrlService.chCtrl(chCtrlRequest, chCtrlId, "true".equals(chCtrlRequest.getValue())).toByteArray());
                    break;

                case CtrlRequest:
                    log.info("控制: {}", messageBody);
                    Message.CtrlRequest ctrlRequest = messageBody.getCtrlRequest();
                    String ctrlId = ctrlRequest.getCtrlId();
                    CtrlService ctrlService = ApplicationContextUtil.getApplicationContext()
                            .getBean(CtrlService.class);

                    // Only IO, SIMPLE and SINGLEIO produce a reply; any other type is logged and
                    // the sender gets nothing back.
                    switch (ctrlRequest.getType()) {
                        case IO:
                            basicRemote.sendObject(ctrlService.ioCtrl(ctrlRequest, ctrlId).toByteArray());
                            break;

                        case SIMPLE:
                            basicRemote.sendObject(ctrlService.simpleCtrl(ctrlRequest, ctrlId).toByteArray());
                            break;

                        case SINGLEIO:
                            basicRemote.sendObject(ctrlService.singleIOCtrl(ctrlRequest, ctrlId).toByteArray());
                            break;

                        default:
                            log.warn("未知的控制类型，{}, id, {}", ctrlRequest.getType(), ctrlId);
                            break;
                    }
                    break;

                // Messages that are not control requests are only logged and get no reply.
                default:
                    log.info("其他信息" + messageBody.toString());
                    log.warn("不是控制请求");
            }


        } catch (InvalidProtocolBufferException e) {
            log.error("无效的 protobuf 数据");
            e.printStackTrace();
        } catch (Throwable e) {
            // Failures from the control service or from sending are printed and swallowed, so one
            // bad message does not break the handler.
            e.printStackTrace();
        }
    }

    @OnClose
    public void onClose() throws InterruptedException {
        log.error("ws closed...");
        LogService bean = ApplicationContextUtil.getApplicationContext().getBean(LogService.class);
        bean.save(new LogInfo().setSourceIp("127.0.0.1").setLogType("WEBSOCKET").setLogContent("websocket连接断开，进行重连尝试"));

        // 每 5 秒尝试重连，直到会话打开
        while (true) {
            try {
                // Whether start() throws or returns a closed session, the loop waits and tries
                // again.
                Session session = ApplicationContextUtil.getApplicationContext().getBean(WsClient.class).start();
                if (session.isOpen()) {
                    break;
                }
            } catch (Throwable e) {
                log.warn("重连中...");
            } finally {
                // The finally block also runs on the break, so even a successful reconnect waits 5
                // seconds before onClose returns; an interrupt during this sleep throws and ends
                // the loop.
                TimeUnit.SECONDS.sleep(5);
            }
        }
    }

    @OnError
    public void onError(Throwable e) throws InterruptedException {
        e.printStackTrace();
        // No reconnect here: an error that ends the session is followed by the container's call
        // to onClose, which reconnects.
    }
}
