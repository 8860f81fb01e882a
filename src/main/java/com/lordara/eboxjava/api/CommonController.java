/*
 * Provides lookup dictionary endpoints under /common. Two of them read ComLookupValues rows
 * through the mapper, and the class is annotated for the EBOX_SELF data source. The third builds a
 * list from the DataType enum and touches no database.
 */
package com.lordara.eboxjava.api;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.StringUtils;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.lordara.eboxjava.config.DataSource;
import com.lordara.eboxjava.config.DataSourcesType;
import com.lordara.eboxjava.entity.ComLookupValues;
import com.lordara.eboxjava.entity.DataType;
import com.lordara.eboxjava.mapper.ComLookupValuesMapper;
import com.lordara.eboxjava.util.JsonResult;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/common")
@DataSource(dataSource = DataSourcesType.EBOX_SELF)
public class CommonController {

    @Resource
    private ComLookupValuesMapper comLookupValuesMapper;

    @GetMapping("/lookup")
    public JsonResult lookup(ComLookupValues lookupValues){
        // Request parameters are bound to a ComLookupValues instance, and the entity-based wrapper
        // turns its non-null fields into equality conditions. For example, ?lookupType=X filters
        // on that column alone, and a request with no parameters returns every row.
        QueryWrapper<ComLookupValues> queryWrapper = new QueryWrapper<>(lookupValues);
        // The sort order uses the raw column name, so it must match the table column.
        List<ComLookupValues> comLookupValues = comLookupValuesMapper.selectList(queryWrapper.orderByAsc("sort"));
        return JsonResult.success().addData("result",comLookupValues);
    }

    @GetMapping("/alarm/dic")
    public JsonResult queryLookups(@RequestParam String lookupType, String meaning){
        LambdaQueryWrapper<ComLookupValues> lambdaQueryWrapper = Wrappers.lambdaQuery();
        lambdaQueryWrapper.eq(ComLookupValues::getLookupType, lookupType);
        // isNotBlank skips null, empty and whitespace-only values, so those add no meaning filter.
        if (StringUtils.isNotBlank(meaning)) {
            lambdaQueryWrapper.eq(ComLookupValues::getMeaning, meaning);
        }

        lambdaQueryWrapper.orderByAsc(ComLookupValues::getSort);

        return JsonResult.success().addData("result",comLookupValuesMapper.selectList(lambdaQueryWrapper));
    }

    /**
     * 数据类型字典
     */
    @GetMapping("/dataType/dic")
    public JsonResult queryDataType(){
        // Each entry sets only lookupValue, to the enum constant's name, and follows the enum's
        // declaration order. Every other field is left null.
        List<ComLookupValues> result = new ArrayList<>();
        //在此地方写入枚举数据
        for(DataType dataType : DataType.values()) {
            ComLookupValues lookup = new ComLookupValues();
            lookup.setLookupValue(dataType.name());
            result.add(lookup);
        }
        return JsonResult.success().addData("result",result);
    }
}
