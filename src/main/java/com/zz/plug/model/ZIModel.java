/*
 * Operations for opening, querying and finishing the single current plug model, by URL or by
 * plug-app class.
 */
package com.zz.plug.model;

import java.util.Map;

public interface ZIModel {

    //打开其他model
    public Boolean zOpenModel(String url, Map<String, Object> maps);

    //打开其他model
    public Boolean zOpenModelByPlugApp(String plugAppClassName, Map<String, Object> maps);

    public ZPlugModelUrl zPlugModelUrl();

    public void zFinish();
}
