/*
 * Holds one row that links a template id to a loop by name and URL, with an auto-increment id, and
 * gives it value semantics. equals and hashCode compare all four fields, nulls included. Two
 * copies of the same row are therefore equal only while every field matches, including the id,
 * which stays null until the database assigns it.
 */
package com.lordara.eboxjava.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;

import java.io.Serializable;

public class AlarmTemplateDeviceN implements Serializable {
    /**
     * IdType.AUTO leaves the id to the database's auto-increment column.
     */
    @TableId(type = IdType.AUTO)
    private Long id;
    private Long templateId ;
    private String loopName;
    private String loopUrl;

    private static final long serialVersionUID = 1L;

    public Long getId() {
        return id;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public String getLoopName() {
        return loopName;
    }

    public String getLoopUrl() {
        return loopUrl;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setTemplateId(final Long templateId) {
        this.templateId = templateId;
    }

    public void setLoopName(final String loopName) {
        this.loopName = loopName;
    }

    public void setLoopUrl(final String loopUrl) {
        this.loopUrl = loopUrl;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof AlarmTemplateDeviceN)) return false;
        final AlarmTemplateDeviceN other = (AlarmTemplateDeviceN) o;
        // Asking the other object's canEqual keeps equality symmetric when a subclass narrows it.
        if (!other.canEqual(this)) return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        // Two null ids count as equal; a null id against a non-null one does not.
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        final Object this$templateId = this.getTemplateId();
        final Object other$templateId = other.getTemplateId();
        if (this$templateId == null ? other$templateId != null : !this$templateId.equals(other$templateId))
            return false;
        final Object this$loopName = this.getLoopName();
        final Object other$loopName = other.getLoopName();
        if (this$loopName == null ? other$loopName != null : !this$loopName.equals(other$loopName)) return false;
        final Object this$loopUrl = this.getLoopUrl();
        final Object other$loopUrl = other.getLoopUrl();
        if (this$loopUrl == null ? other$loopUrl != null : !this$loopUrl.equals(other$loopUrl)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof AlarmTemplateDeviceN;
    }

    @Override
    public int hashCode() {
        // Each field folds in as result*59 plus its hash, with 43 standing for null. With all four
        // fields null the result runs 1, 102, 6061, 357642, 21100921; larger products wrap on int
        // overflow.
        final int PRIME = 59;
        int result = 1;
        final Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final Object $templateId = this.getTemplateId();
        result = result * PRIME + ($templateId == null ? 43 : $templateId.hashCode());
        final Object $loopName = this.getLoopName();
        result = result * PRIME + ($loopName == null ? 43 : $loopName.hashCode());
        final Object $loopUrl = this.getLoopUrl();
        result = result * PRIME + ($loopUrl == null ? 43 : $loopUrl.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints every field, with a null shown as the text null.
        return "AlarmTemplateDeviceN(id=" + this.getId() + ", templateId=" + this.getTemplateId() + ", loopName=" + this.getLoopName() + ", loopUrl=" + this.getLoopUrl() + ")";
    }
}
