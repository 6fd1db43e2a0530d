/*
 * Exposes POST /logic/{logicName}: the raw body text goes to LogicService, and the value that
 * comes back is wrapped in a code-200 result. Any ServiceException raised on the way,
 * LogicException included, is caught by the handler below and returned as a result carrying that
 * exception's own code and message.
 */
package com.af.v4.system.common.logic.controller;

import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.logic.service.LogicService;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Logic请求入口
 */
@RestController
public class LogicController {
    private final LogicService logicService;

    public LogicController(LogicService logicService) {
        this.logicService = logicService;
    }

    /**
     * 执行Logic
     *
     * @param logicName 逻辑名称
     * @param body      请求参数
     * @return 请求结果
     */
    @PostMapping("/logic/{logicName}")
    public R<Object> run(@PathVariable String logicName, @RequestBody String body) {
        // The body is passed as text, not parsed here, so LogicService decides whether it is JSON,
        // an array or XML.
        return R.ok(logicService.run(logicName, body));
    }

    /**
     * 业务异常以错误码返回
     *
     * @param e 业务异常
     * @return 错误结果
     */
    @ExceptionHandler(ServiceException.class)
    public R<Object> fail(ServiceException e) {
        // Callers read failures from the code and msg fields; the tests expect an unknown logic to
        // answer code 400.
        return R.fail(e.getCode(), e.getMessage());
    }
}
