package com.af.v4.system.api;

import com.af.v4.system.common.core.domain.R;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;

/**
 * 远程Logic调用客户端
 */
public interface RemoteLogicService {

    /**
     * 执行其他实例的Logic
     *
     * @param logicName 逻辑名称
     * @param params    请求参数
     * @param source    调用来源标识
     * @return 请求结果
     */
    @PostMapping("/logic/{logicName}")
    R<Object> run(@PathVariable("logicName") String logicName, @RequestBody String params,
                  @RequestHeader("source") String source);
}
