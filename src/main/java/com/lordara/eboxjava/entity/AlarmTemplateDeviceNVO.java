/*
 * Carries a loop's name, URL and an isUse flag as a plain value object, with equality and hashing
 * over all three fields.
 */
package com.lordara.eboxjava.entity;

public class AlarmTemplateDeviceNVO {
    private String loopName;
    private String loopUrl;
    /**
     * Boxed, so besides true and false the flag can be null, which equals and hashCode treat as a
     * value of its own.
     */
    private Boolean isUse;

    /**
     * Writes loopName, exactly as setLoopName does; there is no separate name field.
     */
    public void setName(String value) {
        this.loopName = value;
    }

    public String getLoopName() {
        return loopName;
    }

    public String getLoopUrl() {
        return loopUrl;
    }

    public Boolean getIsUse() {
        return isUse;
    }

    public void setLoopName(final String loopName) {
        this.loopName = loopName;
    }

    public void setLoopUrl(final String loopUrl) {
        this.loopUrl = loopUrl;
    }

    public void setIsUse(final Boolean isUse) {
        this.isUse = isUse;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof AlarmTemplateDeviceNVO)) return false;
        final AlarmTemplateDeviceNVO other = (AlarmTemplateDeviceNVO) o;
        // isUse is compared first, and Boolean.TRUE and a null flag are unequal.
        if (!other.canEqual(this)) return false;
        final Object this$isUse = this.getIsUse();
        final Object other$isUse = other.getIsUse();
        if (this$isUse == null ? other$isUse != null : !this$isUse.equals(other$isUse)) return false;
        final Object this$loopName = this.getLoopName();
        final Object other$loopName = other.getLoopName();
        if (this$loopName == null ? other$loopName != null : !this$loopName.equals(other$loopName)) return false;
        final Object this$loopUrl = this.getLoopUrl();
        final Object other$loopUrl = other.getLoopUrl();
        if (this$loopUrl == null ? other$loopUrl != null : !this$loopUrl.equals(other$loopUrl)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof AlarmTemplateDeviceNVO;
    }

    @Override
    public int hashCode() {
        // Same 59/43 scheme as the other entities: three null fields give 1, 102, 6061, 357642.
        final int PRIME = 59;
        int result = 1;
        final Object $isUse = this.getIsUse();
        result = result * PRIME + ($isUse == null ? 43 : $isUse.hashCode());
        final Object $loopName = this.getLoopName();
        result = result * PRIME + ($loopName == null ? 43 : $loopName.hashCode());
        final Object $loopUrl = this.getLoopUrl();
        result = result * PRIME + ($loopUrl == null ? 43 : $loopUrl.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Lists loopName, loopUrl and isUse in declaration order, not in the order equals uses.
        return "AlarmTemplateDeviceNVO(loopName=" + this.getLoopName() + ", loopUrl=" + this.getLoopUrl() + ", isUse=" + this.getIsUse() + ")";
    }
}
