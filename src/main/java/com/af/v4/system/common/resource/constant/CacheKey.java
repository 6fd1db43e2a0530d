package com.af.v4.system.common.resource.constant;

/**
 * 缓存键
 */
public class CacheKey {

    /**
     * Logic结果缓存键
     *
     * @param logicName 逻辑名称
     * @param params    参数
     * @return 缓存键
     */
    public static String getLogicDataCacheKey(String logicName, String params) {
        // params is used verbatim, so any textual difference makes a separate key.
        return "LogicData:" + logicName + ":" + params;
    }
}
