/*
 * Pairs each outgoing request with its reply. send() registers a key in a WaitingRoom, writes the
 * request bytes through the transport, and blocks until a reply carrying the same key is handed to
 * the room by data() or the timeout passes. start() must run before send(): it sets the transport,
 * the key factory and the waiting room's factory, and registers this object as the transport's
 * consumer.
 */
package com.lordara.eboxjava.rtu;

import com.lordara.eboxjava.proto.Response;
import com.lordara.eboxjava.rtu.request.RtuRequestBody;
import com.lordara.eboxjava.rtu.response.RtuResponse;

import java.io.IOException;
import java.util.Arrays;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

/**
 * 用来管理串口消息
 */
@Slf4j
@Data
public class MessageControl{

    private static int DEFAULT_RETRIES = 2;
    private static int DEFAULT_TIMEOUT = 500;
    private int timeout = DEFAULT_TIMEOUT;
    private int retries = DEFAULT_RETRIES;
    private RtuTransport transport;
    private RtuMessageParser messageParser;
    private SerialWaitingRoomKeyFactory waitingRoomKeyFactory;
    private final WaitingRoom waitingRoom = new WaitingRoom();

    public MessageControl() {
    }

    public void data(byte[] buf, int readcount) {

        Response response = new RtuResponse(buf);

        // If no sender is waiting for the reply's key, the room throws a RuntimeException, and it
        // propagates to whoever called data().
        waitingRoom.response(response);

    }
    /**
     * 给串口服务器初始化
     */
    public void start(RtuTransport transport,  RtuMessageParser messageParser,
            SerialWaitingRoomKeyFactory waitingRoomKeyFactory){
        this.transport = transport;
        this.messageParser = messageParser;
        this.waitingRoomKeyFactory = waitingRoomKeyFactory;
        // The room derives keys from replies with the same factory that send() uses for requests,
        // so matching keys meet; without it, response() would dereference a null factory.
        this.waitingRoom.setKeyFactory(waitingRoomKeyFactory);
        transport.setConsumer(this);
    }

    public Response send(RtuRequestBody requestBody) throws IOException{
        return send(requestBody,timeout,retries);
    }

    private Response send(RtuRequestBody requestBody, int timeout, int retries) throws IOException {

        byte[] data = requestBody.getByte();
        log.info("展示请求： " + Arrays.toString(data));
        Response response = null;
        WaitingRoomKey key = waitingRoomKeyFactory.createWaitingRoomKey(requestBody);

        // Blocks while another send holds an equal key, so requests with equal keys run one at a
        // time.
        waitingRoom.entry(key);
        try {
            // With retries = 2: first pass null, 2 > 0 retries; second null, 1 > 0 retries; third
            // null, 0 > 0 stops, giving three writes and about 1500 ms at the default timeout
            // before returning null.
            do {
                write(data);
                // 超时处理
                response	= waitingRoom.getResponse(key, timeout);
            } while (response == null && retries-- > 0);

            return response;
        } finally {
            // 无论成功、超时还是异常都离开等候室，不影响接下来的请求
            waitingRoom.leave(key);
        }
    }

    private void write(byte[] data) throws IOException{
        // Locking on the shared transport keeps the byte arrays of concurrent sends from
        // interleaving.
        synchronized (transport){
            transport.write(data);
        }
    }





}
