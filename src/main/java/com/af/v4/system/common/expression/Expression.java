/*
 * Runs script text on one shared JEXL engine, using the given map as the script's variables, and
 * turns a Map result into a JSONObject.
 */
package com.af.v4.system.common.expression;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;
import org.json.JSONObject;

import java.util.Map;

/**
 * 表达式执行，将Logic脚本交给Apache Commons JEXL 3执行
 */
public class Expression {
    /**
     * Strict and not silent, so an undefined variable or a failing call throws instead of giving
     * null; unrestricted permissions let scripts call methods of any class.
     */
    private static final JexlEngine ENGINE = new JexlBuilder()
            .permissions(JexlPermissions.UNRESTRICTED).strict(true).silent(false).create();

    /**
     * 执行脚本
     *
     * @param source 脚本
     * @param params 脚本变量
     * @return 脚本的值，Map结果转为JSONObject
     */
    public static Object run(String source, Map<String, Object> params) {
        Object result = ENGINE.createScript(source).execute(new MapContext(params));
        // Other results, lists included, are returned unchanged.
        return result instanceof Map<?, ?> map ? new JSONObject(map) : result;
    }
}
