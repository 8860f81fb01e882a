/*
 * Replays stored data from the Influx service to the message queue for a caller-given time window.
 * Each record returned for the window is published under a topic built from its own fields. For
 * windows longer than thirty minutes that returned records, one extra message is sent that carries
 * the window's start and end.
 */
package com.lordara.eboxjava.api;

import com.lordara.eboxjava.influx.InfluxService;
import com.lordara.eboxjava.influx.Message;
import com.lordara.eboxjava.modbus.MqPublisher;
import com.lordara.eboxjava.util.Response;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("resume")
public class ResumeController {
    private static final Logger log = LoggerFactory.getLogger(ResumeController.class);

    @Resource
    InfluxService influxService;

    @Resource
    MqPublisher mqPublisher;

    @PostMapping("/manual")
    public Response<?> manualUpload(@DateTimeFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'") Date start,@DateTimeFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'") Date end){
        List<Message> minlist = influxService.minlist(start,end);
        try {
            for(Message message : minlist){
                // Slashes in the loop become dots, so a loop of "a/b" yields the topic segment
                // "a.b".
                message.setTopic("RESUME."+message.getDb()+"."+message.getMac()+".PUBLISH."+message.getLoop().replaceAll("/",".")+"."+message.getNode()+"."+message.getTimestamp());
                mqPublisher.send(message.getTopic(),message.getValue().getStrValue());
            }
        }catch (Exception e){
            log.error(e.getMessage());
            return Response.failed("");
        }

        Long timeDiff = end.getTime()-start.getTime();
        // The limit is 1,800,000 ms, and the comparison is strict, so a window of exactly thirty
        // minutes gets no period message.
        boolean isBiggerThanOneHalfHour = timeDiff>30*60*1000;
        if(minlist.size()>0 && isBiggerThanOneHalfHour){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

            // The random UUID makes each period topic unique, and the db segment comes from the
            // first record only.
            mqPublisher.send("RESUME."+minlist.get(0).getDb()+".timePeriod."+ UUID.randomUUID().toString(),sdf.format(start)+"--"+sdf.format(end));
        }

        return Response.success();
    }
}
