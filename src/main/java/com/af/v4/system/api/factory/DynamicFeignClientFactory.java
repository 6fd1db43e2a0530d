/*
 * Builds Feign clients at runtime for a service name chosen per call, using a builder bound to the
 * Spring application context passed to the constructor.
 */
package com.af.v4.system.api.factory;

import org.springframework.cloud.openfeign.FeignClientBuilder;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * 按服务名称动态构建Feign客户端
 *
 * @param <T> 客户端类型
 */
@Component
public class DynamicFeignClientFactory<T> {
    private final FeignClientBuilder feignClientBuilder;

    public DynamicFeignClientFactory(ApplicationContext applicationContext) {
        this.feignClientBuilder = new FeignClientBuilder(applicationContext);
    }

    /**
     * 获取Feign客户端
     *
     * @param type        客户端类型
     * @param serviceName 服务名称
     * @return 客户端
     */
    public T getFeignClient(Class<T> type, String serviceName) {
        // Each call asks the builder for a new client for this type and service name; this class
        // keeps no clients.
        return feignClientBuilder.forType(type, serviceName).build();
    }
}
