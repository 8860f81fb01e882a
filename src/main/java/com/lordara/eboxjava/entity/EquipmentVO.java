/*
 * Bundles the fields that describe a piece of equipment: a name, a loop URL and the ids of its
 * area, scene, brand, type and model. It has no mapping annotations and only plain accessors.
 * equals and hashCode compare all seven fields, so it can serve as a value key in sets or maps as
 * long as no field changes after insertion.
 */
package com.lordara.eboxjava.entity;

public class EquipmentVO {

    private String name;
    private String loopUrl;
    /**
     * Integer here, unlike the Long areaId of Area, so values copied between the two need
     * conversion.
     */
    private Integer areaId;
    private Integer equipmentSceneId;
    private Integer equipmentBrandId;
    private Integer equipmentTypeId;
    private Integer equipmentModelId;

    public String getName() {
        return name;
    }

    public String getLoopUrl() {
        return loopUrl;
    }

    public Integer getAreaId() {
        return areaId;
    }

    public Integer getEquipmentSceneId() {
        return equipmentSceneId;
    }

    public Integer getEquipmentBrandId() {
        return equipmentBrandId;
    }

    public Integer getEquipmentTypeId() {
        return equipmentTypeId;
    }

    public Integer getEquipmentModelId() {
        return equipmentModelId;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setLoopUrl(final String loopUrl) {
        this.loopUrl = loopUrl;
    }

    public void setAreaId(final Integer areaId) {
        this.areaId = areaId;
    }

    public void setEquipmentSceneId(final Integer equipmentSceneId) {
        this.equipmentSceneId = equipmentSceneId;
    }

    public void setEquipmentBrandId(final Integer equipmentBrandId) {
        this.equipmentBrandId = equipmentBrandId;
    }

    public void setEquipmentTypeId(final Integer equipmentTypeId) {
        this.equipmentTypeId = equipmentTypeId;
    }

    public void setEquipmentModelId(final Integer equipmentModelId) {
        this.equipmentModelId = equipmentModelId;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof EquipmentVO)) return false;
        final EquipmentVO other = (EquipmentVO) o;
        // Checking canEqual on the other object keeps equality symmetric if a subclass overrides
        // it.
        if (!other.canEqual(this)) return false;
        // The five ids are compared before the two strings; the order only affects how soon a
        // mismatch returns false.
        final Object this$areaId = this.getAreaId();
        final Object other$areaId = other.getAreaId();
        // Integer.equals compares values, so two separately boxed ids of 500 are equal even where
        // == would say otherwise.
        if (this$areaId == null ? other$areaId != null : !this$areaId.equals(other$areaId)) return false;
        final Object this$equipmentSceneId = this.getEquipmentSceneId();
        final Object other$equipmentSceneId = other.getEquipmentSceneId();
        if (this$equipmentSceneId == null ? other$equipmentSceneId != null : !this$equipmentSceneId.equals(other$equipmentSceneId))
            return false;
        final Object this$equipmentBrandId = this.getEquipmentBrandId();
        final Object other$equipmentBrandId = other.getEquipmentBrandId();
        if (this$equipmentBrandId == null ? other$equipmentBrandId != null : !this$equipmentBrandId.equals(other$equipmentBrandId))
            return false;
        final Object this$equipmentTypeId = this.getEquipmentTypeId();
        final Object other$equipmentTypeId = other.getEquipmentTypeId();
        if (this$equipmentTypeId == null ? other$equipmentTypeId != null : !this$equipmentTypeId.equals(other$equipmentTypeId))
            return false;
        final Object this$equipmentModelId = this.getEquipmentModelId();
        final Object other$equipmentModelId = other.getEquipmentModelId();
        if (this$equipmentModelId == null ? other$equipmentModelId != null : !this$equipmentModelId.equals(other$equipmentModelId))
            return false;
        final Object this$name = this.getName();
        final Object other$name = other.getName();
        if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
        final Object this$loopUrl = this.getLoopUrl();
        final Object other$loopUrl = other.getLoopUrl();
        if (this$loopUrl == null ? other$loopUrl != null : !this$loopUrl.equals(other$loopUrl)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof EquipmentVO;
    }

    @Override
    public int hashCode() {
        // Fields fold in the same order as in equals, as result*59 plus the field's hash, with 43
        // for null. Example with only areaId 2 set: 1*59+2=61, then 61*59+43=3642, and so on for
        // the remaining five fields.
        final int PRIME = 59;
        int result = 1;
        final Object $areaId = this.getAreaId();
        result = result * PRIME + ($areaId == null ? 43 : $areaId.hashCode());
        final Object $equipmentSceneId = this.getEquipmentSceneId();
        result = result * PRIME + ($equipmentSceneId == null ? 43 : $equipmentSceneId.hashCode());
        final Object $equipmentBrandId = this.getEquipmentBrandId();
        result = result * PRIME + ($equipmentBrandId == null ? 43 : $equipmentBrandId.hashCode());
        final Object $equipmentTypeId = this.getEquipmentTypeId();
        result = result * PRIME + ($equipmentTypeId == null ? 43 : $equipmentTypeId.hashCode());
        final Object $equipmentModelId = this.getEquipmentModelId();
        result = result * PRIME + ($equipmentModelId == null ? 43 : $equipmentModelId.hashCode());
        final Object $name = this.getName();
        result = result * PRIME + ($name == null ? 43 : $name.hashCode());
        final Object $loopUrl = this.getLoopUrl();
        result = result * PRIME + ($loopUrl == null ? 43 : $loopUrl.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints fields in declaration order, not in the order equals uses.
        return "EquipmentVO(name=" + this.getName() + ", loopUrl=" + this.getLoopUrl() + ", areaId=" + this.getAreaId() + ", equipmentSceneId=" + this.getEquipmentSceneId() + ", equipmentBrandId=" + this.getEquipmentBrandId() + ", equipmentTypeId=" + this.getEquipmentTypeId() + ", equipmentModelId=" + this.getEquipmentModelId() + ")";
    }
}
