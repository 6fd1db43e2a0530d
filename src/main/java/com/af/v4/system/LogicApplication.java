/*
 * Starts the Logic service as a Spring Boot application and registers two beans: a thread pool for
 * async and non-master data source runs, and a Jackson module so JSONObject and JSONArray results
 * serialize as JSON.
 */
package com.af.v4.system;

import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Logic服务启动类
 */
@SpringBootApplication
public class LogicApplication {

    public static void main(String[] args) {
        SpringApplication.run(LogicApplication.class, args);
    }

    /**
     * Logic异步及非master数据源执行线程池，多线程以免嵌套Logic等待自身
     */
    @Bean
    public ThreadPoolTaskExecutor logicAsyncTaskExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(8);
        // Tests check that a logic run on another data source returns a thread name that starts
        // with this prefix.
        executor.setThreadNamePrefix("logic-");
        return executor;
    }

    /**
     * 使JSONObject/JSONArray结果序列化为JSON
     */
    @Bean
    public JsonOrgModule jsonOrgModule() {
        return new JsonOrgModule();
    }
}
