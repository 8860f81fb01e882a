/*
 * Holds one device record for MyBatis-Plus. Fields without @TableField(exist = false) map to table
 * columns. The four name fields carry display text that MyBatis-Plus leaves out of the SQL it
 * builds. There is no constructor logic and no validation, so callers fill and read a Device only
 * through the paired setters and getters. equals, hashCode and toString all walk every one of the
 * 28 fields, persistent and display-only alike, so a field added or removed has to be reflected in
 * all three methods to keep them in step.
 */
package com.lordara.eboxjava.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;

/**
 * A mutable bean with only the implicit no-argument constructor, which is what MyBatis-Plus and
 * other callers use. Every field, the Boolean flag included, stays null until something sets it,
 * so any getter can return null.
 */
public class Device {
    // 设备id
    @TableId(type = IdType.AUTO)
    private Integer deviceId;
    // 设备名称
    private String deviceName;
    // 设备分类id
    private Integer deviceCategoryId;
    // 设备类型id
    private Integer deviceClassId;
    // 设备种类id
    private Integer deviceTypeId;
    // 设备品牌id
    private Integer deviceBrandId;
    // 设备型号id
    private Integer deviceModelId;
    // 设备尺寸
    private String deviceSize;
    // 设备描述
    private String deviceDesc;
    // 设备图片
    private String deviceImg;
    // 设备详细信息
    private String deviceDetails;
    // 设备所属项目id
    private Integer projectId;
    // 设备所在区域id
    private Integer areaId;
    // 3d模型id
    private String modelId;
    // 部件标识
    private String code;
    // 设备平面图
    private String deviceSvg;
    // 设备编号
    private String deviceNumber;
    // 出产日期
    private String productionDate;
    // 投产时间
    private String commissioningDate;
    // 上次检修时间
    private String lastOverhaulDate;
    // 下次预检时间
    private String nextPreInspectionDate;
    // 位置坐标
    private String installationPosition;

    // 设备类型名称（非表字段）
    @TableField(exist = false)
    private String deviceClassName;
    // 设备型号名称（非表字段）
    @TableField(exist = false)
    private String deviceModelName;

    // 项目名称（非表字段）
    @TableField(exist = false)
    private String projectName;
    // 区域名称（非表字段）
    @TableField(exist = false)
    private String areaName;

    // 是否是首选摄像设备
    private Boolean preferredCameraDevice;
    // 关联的摄像头id
    private Integer lookupId;


    /**
     * Null until the record has been inserted, because the id uses IdType.AUTO and its value comes
     * from the database rather than from this class.
     */
    public Integer getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public Integer getDeviceCategoryId() {
        return deviceCategoryId;
    }

    public Integer getDeviceClassId() {
        return deviceClassId;
    }

    public Integer getDeviceTypeId() {
        return deviceTypeId;
    }

    public Integer getDeviceBrandId() {
        return deviceBrandId;
    }

    public Integer getDeviceModelId() {
        return deviceModelId;
    }

    public String getDeviceSize() {
        return deviceSize;
    }

    public String getDeviceDesc() {
        return deviceDesc;
    }

    public String getDeviceImg() {
        return deviceImg;
    }

    public String getDeviceDetails() {
        return deviceDetails;
    }

    /**
     * Holds only the id; the matching projectName is never derived from it here, so the two can
     * disagree unless the caller keeps them aligned.
     */
    public Integer getProjectId() {
        return projectId;
    }

    public Integer getAreaId() {
        return areaId;
    }

    /**
     * A String, unlike the Integer deviceModelId, so the two ids are separate values that this
     * class never converts into each other.
     */
    public String getModelId() {
        return modelId;
    }

    public String getCode() {
        return code;
    }

    public String getDeviceSvg() {
        return deviceSvg;
    }

    public String getDeviceNumber() {
        return deviceNumber;
    }

    /**
     * Dates are kept as plain strings with no parsing or checking, so whatever text was stored is
     * returned unchanged and later compared character by character in equals.
     */
    public String getProductionDate() {
        return productionDate;
    }

    public String getCommissioningDate() {
        return commissioningDate;
    }

    public String getLastOverhaulDate() {
        return lastOverhaulDate;
    }

    public String getNextPreInspectionDate() {
        return nextPreInspectionDate;
    }

    /**
     * Returned as stored, with no parsing into coordinates, so the format is whatever the writer
     * of the row chose.
     */
    public String getInstallationPosition() {
        return installationPosition;
    }

    /**
     * Display-only value excluded from MyBatis-Plus SQL; it stays null unless the caller or a
     * query result fills it, and saving the object never persists it.
     */
    public String getDeviceClassName() {
        return deviceClassName;
    }

    public String getDeviceModelName() {
        return deviceModelName;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getAreaName() {
        return areaName;
    }

    /**
     * Returns the wrapper Boolean, so callers must handle null as a third state beside true and
     * false; unboxing it straight into a boolean throws NullPointerException when it is unset.
     */
    public Boolean getPreferredCameraDevice() {
        return preferredCameraDevice;
    }

    /**
     * Plain integer id with no object resolved from it here; looking up the linked record is left
     * to the caller.
     */
    public Integer getLookupId() {
        return lookupId;
    }

    /**
     * Every setter changes a value that equals and hashCode read, so a Device must not be changed
     * while it sits in a hash-based set or serves as a map key, or later lookups will miss it.
     */
    public void setDeviceId(final Integer deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceName(final String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceCategoryId(final Integer deviceCategoryId) {
        this.deviceCategoryId = deviceCategoryId;
    }

    public void setDeviceClassId(final Integer deviceClassId) {
        this.deviceClassId = deviceClassId;
    }

    public void setDeviceTypeId(final Integer deviceTypeId) {
        this.deviceTypeId = deviceTypeId;
    }

    public void setDeviceBrandId(final Integer deviceBrandId) {
        this.deviceBrandId = deviceBrandId;
    }

    public void setDeviceModelId(final Integer deviceModelId) {
        this.deviceModelId = deviceModelId;
    }

    public void setDeviceSize(final String deviceSize) {
        this.deviceSize = deviceSize;
    }

    public void setDeviceDesc(final String deviceDesc) {
        this.deviceDesc = deviceDesc;
    }

    public void setDeviceImg(final String deviceImg) {
        this.deviceImg = deviceImg;
    }

    public void setDeviceDetails(final String deviceDetails) {
        this.deviceDetails = deviceDetails;
    }

    public void setProjectId(final Integer projectId) {
        this.projectId = projectId;
    }

    public void setAreaId(final Integer areaId) {
        this.areaId = areaId;
    }

    public void setModelId(final String modelId) {
        this.modelId = modelId;
    }

    public void setCode(final String code) {
        this.code = code;
    }

    public void setDeviceSvg(final String deviceSvg) {
        this.deviceSvg = deviceSvg;
    }

    public void setDeviceNumber(final String deviceNumber) {
        this.deviceNumber = deviceNumber;
    }

    public void setProductionDate(final String productionDate) {
        this.productionDate = productionDate;
    }

    public void setCommissioningDate(final String commissioningDate) {
        this.commissioningDate = commissioningDate;
    }

    public void setLastOverhaulDate(final String lastOverhaulDate) {
        this.lastOverhaulDate = lastOverhaulDate;
    }

    public void setNextPreInspectionDate(final String nextPreInspectionDate) {
        this.nextPreInspectionDate = nextPreInspectionDate;
    }

    public void setInstallationPosition(final String installationPosition) {
        this.installationPosition = installationPosition;
    }

    /**
     * Sets display-only text; because equals includes it, two objects for the same stored row stop
     * being equal when only one of them has its names filled.
     */
    public void setDeviceClassName(final String deviceClassName) {
        this.deviceClassName = deviceClassName;
    }

    public void setDeviceModelName(final String deviceModelName) {
        this.deviceModelName = deviceModelName;
    }

    public void setProjectName(final String projectName) {
        this.projectName = projectName;
    }

    public void setAreaName(final String areaName) {
        this.areaName = areaName;
    }

    /**
     * Accepts null, which equals and hashCode treat as a value distinct from both true and false.
     */
    public void setPreferredCameraDevice(final Boolean preferredCameraDevice) {
        this.preferredCameraDevice = preferredCameraDevice;
    }

    public void setLookupId(final Integer lookupId) {
        this.lookupId = lookupId;
    }

    /**
     * Value equality over all 28 fields, the four display-only names included, so a matching
     * deviceId alone is not enough. Two unsaved objects with null ids and identical contents
     * compare equal.
     */
    @Override
    public boolean equals(final Object o) {
        // The same-reference check returns before any field is read.
        if (o == this) {
            return true;
        }
        // Rejects null as well as any non-Device object, since instanceof is false for null.
        if (!(o instanceof Device)) {
            return false;
        }
        final Device other = (Device)o;
        // Asks the other object whether it accepts this one. A subclass that overrides canEqual
        // can then refuse equality from both sides and keep the relation symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        // Each field is read through its getter rather than directly, so a subclass that overrides
        // a getter also changes what is compared here and in hashCode.
        final Object this$deviceId = this.getDeviceId();
        final Object other$deviceId = other.getDeviceId();
        // Every field uses the same null-safe pattern: two nulls match, a single null fails, and
        // otherwise the field's own equals decides. Integer fields therefore compare by value, not
        // by reference.
        if (this$deviceId == null ? other$deviceId != null : !this$deviceId.equals(other$deviceId)) {
            return false;
        }
        final Object this$deviceCategoryId = this.getDeviceCategoryId();
        final Object other$deviceCategoryId = other.getDeviceCategoryId();
        if (this$deviceCategoryId == null ? other$deviceCategoryId != null
            : !this$deviceCategoryId.equals(other$deviceCategoryId)) {
            return false;
        }
        final Object this$deviceClassId = this.getDeviceClassId();
        final Object other$deviceClassId = other.getDeviceClassId();
        if (this$deviceClassId == null ? other$deviceClassId != null
            : !this$deviceClassId.equals(other$deviceClassId)) {
            return false;
        }
        final Object this$deviceTypeId = this.getDeviceTypeId();
        final Object other$deviceTypeId = other.getDeviceTypeId();
        if (this$deviceTypeId == null ? other$deviceTypeId != null : !this$deviceTypeId.equals(other$deviceTypeId)) {
            return false;
        }
        final Object this$deviceBrandId = this.getDeviceBrandId();
        final Object other$deviceBrandId = other.getDeviceBrandId();
        if (this$deviceBrandId == null ? other$deviceBrandId != null
            : !this$deviceBrandId.equals(other$deviceBrandId)) {
            return false;
        }
        final Object this$deviceModelId = this.getDeviceModelId();
        final Object other$deviceModelId = other.getDeviceModelId();
        if (this$deviceModelId == null ? other$deviceModelId != null
            : !this$deviceModelId.equals(other$deviceModelId)) {
            return false;
        }
        final Object this$projectId = this.getProjectId();
        final Object other$projectId = other.getProjectId();
        if (this$projectId == null ? other$projectId != null : !this$projectId.equals(other$projectId)) {
            return false;
        }
        final Object this$areaId = this.getAreaId();
        final Object other$areaId = other.getAreaId();
        if (this$areaId == null ? other$areaId != null : !this$areaId.equals(other$areaId)) {
            return false;
        }
        // Boolean.equals treats TRUE and FALSE as different, and the null branch keeps an unset
        // flag from ever matching false.
        final Object this$preferredCameraDevice = this.getPreferredCameraDevice();
        final Object other$preferredCameraDevice = other.getPreferredCameraDevice();
        if (this$preferredCameraDevice == null ? other$preferredCameraDevice != null
            : !this$preferredCameraDevice.equals(other$preferredCameraDevice)) {
            return false;
        }
        final Object this$lookupId = this.getLookupId();
        final Object other$lookupId = other.getLookupId();
        if (this$lookupId == null ? other$lookupId != null : !this$lookupId.equals(other$lookupId)) {
            return false;
        }
        // String fields compare exactly and case-sensitively, so an empty string and null are
        // different values and trailing spaces matter.
        final Object this$deviceName = this.getDeviceName();
        final Object other$deviceName = other.getDeviceName();
        if (this$deviceName == null ? other$deviceName != null : !this$deviceName.equals(other$deviceName)) {
            return false;
        }
        final Object this$deviceSize = this.getDeviceSize();
        final Object other$deviceSize = other.getDeviceSize();
        if (this$deviceSize == null ? other$deviceSize != null : !this$deviceSize.equals(other$deviceSize)) {
            return false;
        }
        final Object this$deviceDesc = this.getDeviceDesc();
        final Object other$deviceDesc = other.getDeviceDesc();
        if (this$deviceDesc == null ? other$deviceDesc != null : !this$deviceDesc.equals(other$deviceDesc)) {
            return false;
        }
        final Object this$deviceImg = this.getDeviceImg();
        final Object other$deviceImg = other.getDeviceImg();
        if (this$deviceImg == null ? other$deviceImg != null : !this$deviceImg.equals(other$deviceImg)) {
            return false;
        }
        final Object this$deviceDetails = this.getDeviceDetails();
        final Object other$deviceDetails = other.getDeviceDetails();
        if (this$deviceDetails == null ? other$deviceDetails != null
            : !this$deviceDetails.equals(other$deviceDetails)) {
            return false;
        }
        final Object this$modelId = this.getModelId();
        final Object other$modelId = other.getModelId();
        if (this$modelId == null ? other$modelId != null : !this$modelId.equals(other$modelId)) {
            return false;
        }
        final Object this$code = this.getCode();
        final Object other$code = other.getCode();
        if (this$code == null ? other$code != null : !this$code.equals(other$code)) {
            return false;
        }
        final Object this$deviceSvg = this.getDeviceSvg();
        final Object other$deviceSvg = other.getDeviceSvg();
        if (this$deviceSvg == null ? other$deviceSvg != null : !this$deviceSvg.equals(other$deviceSvg)) {
            return false;
        }
        final Object this$deviceNumber = this.getDeviceNumber();
        final Object other$deviceNumber = other.getDeviceNumber();
        if (this$deviceNumber == null ? other$deviceNumber != null : !this$deviceNumber.equals(other$deviceNumber)) {
            return false;
        }
        // Date strings compare as text, so the same day written in two formats counts as a
        // difference.
        final Object this$productionDate = this.getProductionDate();
        final Object other$productionDate = other.getProductionDate();
        if (this$productionDate == null ? other$productionDate != null
            : !this$productionDate.equals(other$productionDate)) {
            return false;
        }
        final Object this$commissioningDate = this.getCommissioningDate();
        final Object other$commissioningDate = other.getCommissioningDate();
        if (this$commissioningDate == null ? other$commissioningDate != null
            : !this$commissioningDate.equals(other$commissioningDate)) {
            return false;
        }
        final Object this$lastOverhaulDate = this.getLastOverhaulDate();
        final Object other$lastOverhaulDate = other.getLastOverhaulDate();
        if (this$lastOverhaulDate == null ? other$lastOverhaulDate != null
            : !this$lastOverhaulDate.equals(other$lastOverhaulDate)) {
            return false;
        }
        final Object this$nextPreInspectionDate = this.getNextPreInspectionDate();
        final Object other$nextPreInspectionDate = other.getNextPreInspectionDate();
        if (this$nextPreInspectionDate == null ? other$nextPreInspectionDate != null
            : !this$nextPreInspectionDate.equals(other$nextPreInspectionDate)) {
            return false;
        }
        final Object this$installationPosition = this.getInstallationPosition();
        final Object other$installationPosition = other.getInstallationPosition();
        if (this$installationPosition == null ? other$installationPosition != null
            : !this$installationPosition.equals(other$installationPosition)) {
            return false;
        }
        // The display-only names take part too, so a Device with joined names and one without are
        // unequal even when every column value matches.
        final Object this$deviceClassName = this.getDeviceClassName();
        final Object other$deviceClassName = other.getDeviceClassName();
        if (this$deviceClassName == null ? other$deviceClassName != null
            : !this$deviceClassName.equals(other$deviceClassName)) {
            return false;
        }
        final Object this$deviceModelName = this.getDeviceModelName();
        final Object other$deviceModelName = other.getDeviceModelName();
        if (this$deviceModelName == null ? other$deviceModelName != null
            : !this$deviceModelName.equals(other$deviceModelName)) {
            return false;
        }
        final Object this$projectName = this.getProjectName();
        final Object other$projectName = other.getProjectName();
        if (this$projectName == null ? other$projectName != null : !this$projectName.equals(other$projectName)) {
            return false;
        }
        final Object this$areaName = this.getAreaName();
        final Object other$areaName = other.getAreaName();
        if (this$areaName == null ? other$areaName != null : !this$areaName.equals(other$areaName)) {
            return false;
        }
        // Reached only when all 28 checks have passed; the first mismatching field in the order
        // above ends the method early.
        return true;
    }

    /**
     * Hook that equals calls on the other object. It accepts any Device, subclasses included,
     * unless a subclass overrides it.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof Device;
    }

    /**
     * Combines the same 28 fields in the same order that equals compares them, so objects that are
     * equal always produce equal hashes.
     */
    @Override
    public int hashCode() {
        // Each step multiplies the running result by 59 and adds one field's hash, and int
        // arithmetic silently wraps on overflow, so negative results are normal.
        final int PRIME = 59;
        int result = 1;
        final Object $deviceId = this.getDeviceId();
        // A null field contributes 43 rather than 0. With every field null, the first two steps
        // give 1 * 59 + 43 = 102 and then 102 * 59 + 43 = 6061. An Integer contributes its own
        // value, so deviceId = 5 makes the first step 64 instead of 102.
        result = result * PRIME + ($deviceId == null ? 43 : $deviceId.hashCode());
        final Object $deviceCategoryId = this.getDeviceCategoryId();
        result = result * PRIME + ($deviceCategoryId == null ? 43 : $deviceCategoryId.hashCode());
        final Object $deviceClassId = this.getDeviceClassId();
        result = result * PRIME + ($deviceClassId == null ? 43 : $deviceClassId.hashCode());
        final Object $deviceTypeId = this.getDeviceTypeId();
        result = result * PRIME + ($deviceTypeId == null ? 43 : $deviceTypeId.hashCode());
        final Object $deviceBrandId = this.getDeviceBrandId();
        result = result * PRIME + ($deviceBrandId == null ? 43 : $deviceBrandId.hashCode());
        final Object $deviceModelId = this.getDeviceModelId();
        result = result * PRIME + ($deviceModelId == null ? 43 : $deviceModelId.hashCode());
        final Object $projectId = this.getProjectId();
        result = result * PRIME + ($projectId == null ? 43 : $projectId.hashCode());
        final Object $areaId = this.getAreaId();
        result = result * PRIME + ($areaId == null ? 43 : $areaId.hashCode());
        final Object $preferredCameraDevice = this.getPreferredCameraDevice();
        // Boolean hashes are 1231 for true and 1237 for false, and null adds 43, so the three
        // states give three different contributions.
        result = result * PRIME + ($preferredCameraDevice == null ? 43 : $preferredCameraDevice.hashCode());
        final Object $lookupId = this.getLookupId();
        result = result * PRIME + ($lookupId == null ? 43 : $lookupId.hashCode());
        final Object $deviceName = this.getDeviceName();
        result = result * PRIME + ($deviceName == null ? 43 : $deviceName.hashCode());
        final Object $deviceSize = this.getDeviceSize();
        result = result * PRIME + ($deviceSize == null ? 43 : $deviceSize.hashCode());
        final Object $deviceDesc = this.getDeviceDesc();
        result = result * PRIME + ($deviceDesc == null ? 43 : $deviceDesc.hashCode());
        final Object $deviceImg = this.getDeviceImg();
        result = result * PRIME + ($deviceImg == null ? 43 : $deviceImg.hashCode());
        final Object $deviceDetails = this.getDeviceDetails();
        result = result * PRIME + ($deviceDetails == null ? 43 : $deviceDetails.hashCode());
        final Object $modelId = this.getModelId();
        result = result * PRIME + ($modelId == null ? 43 : $modelId.hashCode());
        final Object $code = this.getCode();
        result = result * PRIME + ($code == null ? 43 : $code.hashCode());
        final Object $deviceSvg = this.getDeviceSvg();
        result = result * PRIME + ($deviceSvg == null ? 43 : $deviceSvg.hashCode());
        final Object $deviceNumber = this.getDeviceNumber();
        result = result * PRIME + ($deviceNumber == null ? 43 : $deviceNumber.hashCode());
        final Object $productionDate = this.getProductionDate();
        result = result * PRIME + ($productionDate == null ? 43 : $productionDate.hashCode());
        final Object $commissioningDate = this.getCommissioningDate();
        result = result * PRIME + ($commissioningDate == null ? 43 : $commissioningDate.hashCode());
        final Object $lastOverhaulDate = this.getLastOverhaulDate();
        result = result * PRIME + ($lastOverhaulDate == null ? 43 : $lastOverhaulDate.hashCode());
        final Object $nextPreInspectionDate = this.getNextPreInspectionDate();
        result = result * PRIME + ($nextPreInspectionDate == null ? 43 : $nextPreInspectionDate.hashCode());
        final Object $installationPosition = this.getInstallationPosition();
        result = result * PRIME + ($installationPosition == null ? 43 : $installationPosition.hashCode());
        final Object $deviceClassName = this.getDeviceClassName();
        result = result * PRIME + ($deviceClassName == null ? 43 : $deviceClassName.hashCode());
        final Object $deviceModelName = this.getDeviceModelName();
        result = result * PRIME + ($deviceModelName == null ? 43 : $deviceModelName.hashCode());
        final Object $projectName = this.getProjectName();
        result = result * PRIME + ($projectName == null ? 43 : $projectName.hashCode());
        final Object $areaName = this.getAreaName();
        result = result * PRIME + ($areaName == null ? 43 : $areaName.hashCode());
        // The result depends only on the current field values, so it is stable between calls but
        // changes as soon as any field is set to something different.
        return result;
    }

    @Override
    public String toString() {
        // Lists every field in declaration order, display-only names included. Null fields print
        // as the text null through string concatenation, and text fields are printed in full with
        // no truncation.
        return "Device(deviceId=" + this.getDeviceId() + ", deviceName=" + this.getDeviceName() + ", deviceCategoryId="
            + this.getDeviceCategoryId() + ", deviceClassId=" + this.getDeviceClassId() + ", deviceTypeId="
            + this.getDeviceTypeId() + ", deviceBrandId=" + this.getDeviceBrandId() + ", deviceModelId="
            + this.getDeviceModelId() + ", deviceSize=" + this.getDeviceSize() + ", deviceDesc=" + this.getDeviceDesc()
            + ", deviceImg=" + this.getDeviceImg() + ", deviceDetails=" + this.getDeviceDetails() + ", projectId="
            + this.getProjectId() + ", areaId=" + this.getAreaId() + ", modelId=" + this.getModelId() + ", code="
            + this.getCode() + ", deviceSvg=" + this.getDeviceSvg() + ", deviceNumber=" + this.getDeviceNumber()
            + ", productionDate=" + this.getProductionDate() + ", commissioningDate=" + this.getCommissioningDate()
            + ", lastOverhaulDate=" + this.getLastOverhaulDate() + ", nextPreInspectionDate="
            + this.getNextPreInspectionDate() + ", installationPosition=" + this.getInstallationPosition()
            + ", deviceClassName=" + this.getDeviceClassName() + ", deviceModelName=" + this.getDeviceModelName()
            + ", projectName=" + this.getProjectName() + ", areaName=" + this.getAreaName() + ", preferredCameraDevice="
            + this.getPreferredCameraDevice() + ", lookupId=" + this.getLookupId() + ")";
    }
}
