package com.af.v4.system.common.core.domain;

import com.af.v4.system.common.core.exception.ServiceException;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import org.json.JSONObject;

import java.util.Map;

/**
 * 响应结果，code为200时成功
 *
 * @param <T> 数据类型
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class R<T> {
    private int code;
    private String msg;
    private T data;

    /**
     * 成功结果
     *
     * @param data 数据
     * @return 结果
     */
    public static <T> R<T> ok(T data) {
        R<T> r = new R<>();
        r.code = 200;
        r.data = data;
        return r;
    }

    /**
     * 失败结果
     *
     * @param code 错误码
     * @param msg  错误信息
     * @return 结果
     */
    public static <T> R<T> fail(int code, String msg) {
        R<T> r = new R<>();
        r.code = code;
        r.msg = msg;
        return r;
    }

    /**
     * 解析响应，失败时抛出ServiceException
     *
     * @return 数据
     */
    public JSONObject parseResponseJson() {
        if (code != 200) {
            throw new ServiceException(msg, code);
        }
        return new JSONObject((Map<?, ?>) data);
    }
}
