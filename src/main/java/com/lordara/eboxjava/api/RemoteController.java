/*
 * Exposes HTTP POST endpoints that run a stored control command by its numeric id through
 * CtrlService, using the current time in milliseconds as the control id.
 */
package com.lordara.eboxjava.api;

import com.lordara.eboxjava.ctrl.CtrlService;
import com.lordara.eboxjava.ws.Message;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/ctrl")
@RestController
public class RemoteController {
    private CtrlService ctrlService;

    public RemoteController(CtrlService ctrlService) {
        this.ctrlService = ctrlService;
    }

    @PostMapping("/io")
    public Message.MessageBody ioCtrl(Integer id) {
        // If no IO command exists for the id, ioCtrl throws instead of returning a FAIL body.
        return ctrlService.ioCtrl(id, System.currentTimeMillis() + "");
    }

    @PostMapping("/common")
    public Message.MessageBody common(Integer id) {
        // Unlike the IO path, an unknown id here yields a FAIL body.
        return ctrlService.simpleCtrl(id, System.currentTimeMillis() + "");
    }
}
