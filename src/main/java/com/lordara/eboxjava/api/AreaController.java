/*
 * Serves the area tree and accepts create, update and delete requests for areas, passing each one
 * to AreaService and wrapping the result in Response.
 */
package com.lordara.eboxjava.api;

import com.lordara.eboxjava.entity.Area;
import com.lordara.eboxjava.service.AreaService;
import com.lordara.eboxjava.util.Response;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("area")
public class AreaController {

    @Resource
    private AreaService areaService;

    /**
     * 查询区域树
     */
    @GetMapping("/tree")
    public Response<?> queryAreaTree(){
        return Response.success(areaService.queryAreaTree());
    }

    @PostMapping("/saveOrUpdate")
    public Response<?> saveOrUpdateArea(@RequestBody Area area){
        // Whatever saveOrUpdate returns is sent back as the response payload.
        return Response.success(areaService.saveOrUpdate(area));
    }
    @PostMapping("/delete")
    public Response<?> deleteArea(@RequestBody Long areaId){
        areaService.deleteArea(areaId);
        return Response.success();
    }

}
