/*
 * Declares a Forest HTTP client that sends a GET to the given host and path and returns the whole
 * response.
 */
package com.lordara.eboxjava.http;

import com.dtflys.forest.annotation.GetRequest;
import com.dtflys.forest.annotation.Var;
import com.dtflys.forest.http.ForestResponse;

public interface CameraStatus {

    @GetRequest(url = "http://${url}")
    public ForestResponse<String> getCameraStatus(@Var("url")String url);
}
