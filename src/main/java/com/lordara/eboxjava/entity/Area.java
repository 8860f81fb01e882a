/*
 * Maps a hierarchical area row for MyBatis-Plus, with an auto-increment id, a parent id pointing
 * at another area, a type code and its description, audit timestamps and a logical-delete flag.
 * The description is held only in memory, and the timestamps are left to the library's fill
 * mechanism. Deletes go through the flag instead of removing the row. equals and hashCode cover
 * all nine fields, so two reads of the same area differ once lastUpdatedDate changes.
 */
package com.lordara.eboxjava.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableLogic;

import java.io.Serializable;
import java.util.Date;

public class Area implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * AUTO leaves the id to the database; it is null on a new object until the insert returns it.
     */
    @TableId(type = IdType.AUTO)
    private Long areaId;
    private String areaName; 		//名称
    private String areaAlias;
    private Long parentId; 		//父级ID
    private String areaType; 		//分区类型
    /**
     * exist = false keeps this field out of every generated SELECT, INSERT and UPDATE, so it is
     * null after a read unless code sets it.
     */
    @TableField(exist = false)
    private String areaTypeDesc; 		//分区类型,非数据库字段
    /**
     * Filled on insert only, so later updates keep the original creation time; this depends on a
     * fill handler being registered with the library.
     */
    @TableField(fill = FieldFill.INSERT)
    private Date creationDate; 		//创建时间
    /**
     * Filled on both insert and update, so it moves with every write made through the library.
     */
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private Date lastUpdatedDate; 		//最后更新时间
    /**
     * With TableLogic, library deletes become updates of this column and generated queries skip
     * rows marked deleted.
     */
    @TableLogic
    private Integer deleted; 	// 0：启用 ；1：删除

    public Long getAreaId() {
        return areaId;
    }

    public String getAreaName() {
        return areaName;
    }

    public String getAreaAlias() {
        return areaAlias;
    }

    public Long getParentId() {
        return parentId;
    }

    public String getAreaType() {
        return areaType;
    }

    public String getAreaTypeDesc() {
        return areaTypeDesc;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public Date getLastUpdatedDate() {
        return lastUpdatedDate;
    }

    public Integer getDeleted() {
        return deleted;
    }

    public void setAreaId(final Long areaId) {
        this.areaId = areaId;
    }

    public void setAreaName(final String areaName) {
        this.areaName = areaName;
    }

    public void setAreaAlias(final String areaAlias) {
        this.areaAlias = areaAlias;
    }

    public void setParentId(final Long parentId) {
        this.parentId = parentId;
    }

    public void setAreaType(final String areaType) {
        this.areaType = areaType;
    }

    public void setAreaTypeDesc(final String areaTypeDesc) {
        this.areaTypeDesc = areaTypeDesc;
    }

    public void setCreationDate(final Date creationDate) {
        this.creationDate = creationDate;
    }

    public void setLastUpdatedDate(final Date lastUpdatedDate) {
        this.lastUpdatedDate = lastUpdatedDate;
    }

    public void setDeleted(final Integer deleted) {
        this.deleted = deleted;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof Area)) return false;
        final Area other = (Area) o;
        // canEqual lets a subclass refuse equality, which keeps the relation symmetric.
        if (!other.canEqual(this)) return false;
        final Object this$areaId = this.getAreaId();
        final Object other$areaId = other.getAreaId();
        if (this$areaId == null ? other$areaId != null : !this$areaId.equals(other$areaId)) return false;
        final Object this$parentId = this.getParentId();
        final Object other$parentId = other.getParentId();
        if (this$parentId == null ? other$parentId != null : !this$parentId.equals(other$parentId)) return false;
        final Object this$deleted = this.getDeleted();
        final Object other$deleted = other.getDeleted();
        // deleted takes part, so an active copy and a deleted copy of an otherwise identical area
        // are unequal.
        if (this$deleted == null ? other$deleted != null : !this$deleted.equals(other$deleted)) return false;
        final Object this$areaName = this.getAreaName();
        final Object other$areaName = other.getAreaName();
        if (this$areaName == null ? other$areaName != null : !this$areaName.equals(other$areaName)) return false;
        final Object this$areaAlias = this.getAreaAlias();
        final Object other$areaAlias = other.getAreaAlias();
        if (this$areaAlias == null ? other$areaAlias != null : !this$areaAlias.equals(other$areaAlias)) return false;
        final Object this$areaType = this.getAreaType();
        final Object other$areaType = other.getAreaType();
        if (this$areaType == null ? other$areaType != null : !this$areaType.equals(other$areaType)) return false;
        // areaTypeDesc is compared too, although it never comes from the database.
        final Object this$areaTypeDesc = this.getAreaTypeDesc();
        final Object other$areaTypeDesc = other.getAreaTypeDesc();
        if (this$areaTypeDesc == null ? other$areaTypeDesc != null : !this$areaTypeDesc.equals(other$areaTypeDesc))
            return false;
        final Object this$creationDate = this.getCreationDate();
        final Object other$creationDate = other.getCreationDate();
        if (this$creationDate == null ? other$creationDate != null : !this$creationDate.equals(other$creationDate))
            return false;
        final Object this$lastUpdatedDate = this.getLastUpdatedDate();
        final Object other$lastUpdatedDate = other.getLastUpdatedDate();
        if (this$lastUpdatedDate == null ? other$lastUpdatedDate != null : !this$lastUpdatedDate.equals(other$lastUpdatedDate))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof Area;
    }

    @Override
    public int hashCode() {
        // The nine fields fold in the same order as in equals, each as result*59 plus its hash,
        // with 43 for null. Example with areaId 7 and the rest null: 1*59+7=66, then
        // 66*59+43=3937, and so on; the int result wraps on overflow.
        final int PRIME = 59;
        int result = 1;
        final Object $areaId = this.getAreaId();
        result = result * PRIME + ($areaId == null ? 43 : $areaId.hashCode());
        final Object $parentId = this.getParentId();
        result = result * PRIME + ($parentId == null ? 43 : $parentId.hashCode());
        final Object $deleted = this.getDeleted();
        result = result * PRIME + ($deleted == null ? 43 : $deleted.hashCode());
        final Object $areaName = this.getAreaName();
        result = result * PRIME + ($areaName == null ? 43 : $areaName.hashCode());
        final Object $areaAlias = this.getAreaAlias();
        result = result * PRIME + ($areaAlias == null ? 43 : $areaAlias.hashCode());
        final Object $areaType = this.getAreaType();
        result = result * PRIME + ($areaType == null ? 43 : $areaType.hashCode());
        final Object $areaTypeDesc = this.getAreaTypeDesc();
        result = result * PRIME + ($areaTypeDesc == null ? 43 : $areaTypeDesc.hashCode());
        final Object $creationDate = this.getCreationDate();
        result = result * PRIME + ($creationDate == null ? 43 : $creationDate.hashCode());
        final Object $lastUpdatedDate = this.getLastUpdatedDate();
        result = result * PRIME + ($lastUpdatedDate == null ? 43 : $lastUpdatedDate.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Lists every field, including the non-column areaTypeDesc and the deleted flag.
        return "Area(areaId=" + this.getAreaId() + ", areaName=" + this.getAreaName() + ", areaAlias=" + this.getAreaAlias() + ", parentId=" + this.getParentId() + ", areaType=" + this.getAreaType() + ", areaTypeDesc=" + this.getAreaTypeDesc() + ", creationDate=" + this.getCreationDate() + ", lastUpdatedDate=" + this.getLastUpdatedDate() + ", deleted=" + this.getDeleted() + ")";
    }
}
