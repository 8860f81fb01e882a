/*
 * Wraps an outcome for callers as a status flag, a numeric code, a message or an error message,
 * and an optional list of CtrlGroup records. Static factories build every instance: the success
 * ones set status true and default to code 200, and the failed ones set status false and default
 * to 500. Fields a factory does not set keep Java defaults, so unset strings and the list stay
 * null.
 */
package com.lordara.eboxjava.deviceTimingControl.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class CtrlGroupResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final int COMMON_SUCCESS_CODE = 200;
    private static final int COMMON_FAILED_CODE = 500;

    private int code;
    private String msg;
    private String errMsg;
    private boolean status;
    private List<CtrlGroup> data;

    /**
     * Picks the branch by b: true yields code 200 with msg as the message, and false yields code
     * 500 with errMsg; the string for the other branch is dropped.
     */
    public static CtrlGroupResponse bool(boolean b, String msg, String errMsg) {
        return b ? CtrlGroupResponse.success(msg) : CtrlGroupResponse.failed(errMsg);
    }

    /**
     * Nulls data and msg explicitly; errMsg is also null because it is never set.
     */
    public static CtrlGroupResponse success() {
        CtrlGroupResponse response = new CtrlGroupResponse();
        response.setStatus(true);
        response.setCode(COMMON_SUCCESS_CODE);
        response.setData(null);
        response.setMsg(null);
        return response;
    }

    public static CtrlGroupResponse success(List<CtrlGroup> data) {
        return success(COMMON_SUCCESS_CODE, data);
    }

    public static CtrlGroupResponse success(String msg) {
        return success(COMMON_SUCCESS_CODE, msg);
    }

    /**
     * Leaves msg null, so a caller that needs both data and a message must set msg afterwards with
     * the Lombok setter.
     */
    public static CtrlGroupResponse success(int code, List<CtrlGroup> data) {
        CtrlGroupResponse response = new CtrlGroupResponse();
        response.setStatus(true);
        response.setCode(code);
        response.setData(data);
        return response;
    }

    public static CtrlGroupResponse success(int code, String msg) {
        CtrlGroupResponse response = new CtrlGroupResponse();
        response.setStatus(true);
        response.setCode(code);
        response.setData(null);
        response.setMsg(msg);
        return response;
    }

    /**
     * Data stays null here; use an overload that takes a list to return records alongside the
     * error.
     */
    public static CtrlGroupResponse failed(String errMsg) {
        CtrlGroupResponse response = new CtrlGroupResponse();
        response.setStatus(false);
        response.setCode(COMMON_FAILED_CODE);
        response.setErrMsg(errMsg);
        return response;
    }

    public static CtrlGroupResponse failed(List<CtrlGroup> data) {
        CtrlGroupResponse response = new CtrlGroupResponse();
        response.setStatus(false);
        response.setCode(COMMON_FAILED_CODE);
        response.setErrMsg(null);
        response.setData(data);
        return response;
    }

    public static CtrlGroupResponse failed(String errMsg, List<CtrlGroup> data) {
        CtrlGroupResponse response = new CtrlGroupResponse();
        response.setStatus(false);
        response.setCode(COMMON_FAILED_CODE);
        response.setErrMsg(errMsg);
        response.setData(data);
        return response;
    }

    /**
     * Lets a caller report a code other than 500; for example, failed(404, text) yields status
     * false and code 404.
     */
    public static CtrlGroupResponse failed(int code, String errMsg) {
        CtrlGroupResponse response = new CtrlGroupResponse();
        response.setStatus(false);
        response.setCode(code);
        response.setErrMsg(errMsg);
        return response;
    }

    public static CtrlGroupResponse failed(int code, String errMsg, List<CtrlGroup> data) {
        CtrlGroupResponse response = new CtrlGroupResponse();
        response.setStatus(false);
        response.setCode(code);
        response.setErrMsg(errMsg);
        response.setData(data);
        return response;
    }
}
