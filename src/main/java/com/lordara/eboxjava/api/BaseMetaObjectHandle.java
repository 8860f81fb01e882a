package com.lordara.eboxjava.api;

import com.baomidou.mybatisplus.core.handlers.MetaObjectHandler;

import java.util.Date;

import org.apache.ibatis.reflection.MetaObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class BaseMetaObjectHandle implements MetaObjectHandler {
    private static final Logger log = LoggerFactory.getLogger(BaseMetaObjectHandle.class);
    @Override
    public void insertFill(MetaObject metaObject) {
        // strictInsertFill sets a field only when the entity declares it with type Date and its
        // value is still null, so explicitly set dates are kept.
        this.strictInsertFill(metaObject, "creationDate", Date.class, new Date());
        this.strictInsertFill(metaObject, "lastUpdatedDate", Date.class, new Date());
    }

    @Override
    public void updateFill(MetaObject metaObject) {
        // Updates touch only lastUpdatedDate, also when the entity already holds one (a strict fill
        // would skip it); creationDate keeps its insert value.
        this.setFieldValByName("lastUpdatedDate", new Date(), metaObject);
    }
}
