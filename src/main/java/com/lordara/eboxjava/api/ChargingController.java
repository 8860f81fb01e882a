/*
 * Exposes a POST endpoint that asks the TCP handler to send one control command to a charging pile
 * and reports success or failure; when the handler bean is absent, it answers with an error
 * instead.
 */
package com.lordara.eboxjava.api;

import com.lordara.eboxjava.charging.nettyTcpServer.netty.TcpServerHandler;
import com.lordara.eboxjava.util.Response;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 充电桩控制
 */
@RestController
@RequestMapping("charging")
public class ChargingController {

    /**
     * Not required, so the field stays null when no handler bean exists, which the null check
     * below handles.
     */
    @Autowired(required = false)
    private TcpServerHandler tcpServerHandler;

    @PostMapping("control")
    public Response<?> control(Integer control){
        if (tcpServerHandler == null){
            return Response.failed("充电桩开关未开启！");
        }
        // All arguments except control are fixed here; a false return is reported as the pile not
        // being logged in.
        boolean sent = tcpServerHandler.chargingControl(control,0,2,0,"55555555555555555555", new BigDecimal(200), "561510014250N8G00308",1);
        return sent ? Response.success() : Response.failed("充电桩未登录！");
    }
}
