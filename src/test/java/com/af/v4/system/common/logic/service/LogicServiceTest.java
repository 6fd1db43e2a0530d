/*
 * Integration tests that start the whole application on port 18081 and run logics through
 * LogicService directly and over HTTP. The discovery entry self points back at this same server,
 * so remote calls loop back to it. The tests cover the response shape, how params reach scripts,
 * nested calls, how failures map to LogicException codes, pool runs for other data sources, async
 * runs, Redis caching with expiry and remote calls. They need the test logics named here and a
 * reachable Redis.
 */
package com.af.v4.system.common.logic.service;

import com.af.v4.system.common.core.exception.LogicException;
import com.af.v4.system.common.resource.constant.CacheKey;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 在启动的服务上测试Logic执行
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = {
        "server.port=18081", "spring.cloud.discovery.client.simple.instances.self[0].uri=http://localhost:18081"})
class LogicServiceTest {
    @Autowired
    private LogicService logicService;
    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private StringRedisTemplate redisTemplate;

    private JSONObject post(String name, String body) {
        // Parses the reply text, so tests read the code, msg and data fields of the controller's
        // result.
        return new JSONObject(rest.postForObject("/logic/" + name, body, String.class));
    }

    @Test
    void postAnswersCodeAndData() {
        // Besides the posted data, the echo reply also carries a standardData key.
        JSONObject ok = post("echo", "{\"data\":{\"a\":1}}");
        assertEquals(200, ok.getInt("code"));
        assertEquals(1, ok.getJSONObject("data").getInt("a"));
        assertTrue(ok.getJSONObject("data").has("standardData"));
        // An unknown name comes back as a result with code 400, not as an exception.
        JSONObject missing = post("none", "{}");
        assertEquals(400, missing.getInt("code"));
        assertEquals("Logic[none]未找到: ", missing.getString("msg"));
    }

    @Test
    void paramsReachScriptAsData() {
        // A JSON array arrives under arr, XML text arrives under xml with surrounding blanks
        // trimmed, and an object's data value is passed as it is.
        assertEquals(1, ((JSONObject) logicService.run("echo", "[1]")).getJSONArray("arr").getInt(0));
        assertEquals("<a/>", ((JSONObject) logicService.run("echo", " <a/> ")).getString("xml"));
        assertEquals(2, ((JSONObject) logicService.run("echo", "{\"data\":2}")).getInt("data"));
    }

    @Test
    void scriptRunsLogicAndKnowsModule() {
        // The nested script calls echo and reports its module name and its data source, which is
        // master here.
        JSONObject result = (JSONObject) logicService.run("nested", new JSONObject().put("a", 1));
        assertEquals("test", result.optString("module"));
        assertEquals("master", result.optString("dataSource"));
        assertEquals(1, result.getJSONObject("echo").getInt("a"));
        // runExpression evaluates plain script text; 1 + 2 gives the integer 3.
        assertEquals(3, logicService.runExpression("1 + 2", Map.of()));
    }

    @Test
    void failuresBecomeLogicExceptions() {
        // A script error gives code 500 and a message that starts with Logic[fail].
        LogicException fail = assertThrows(LogicException.class, () -> logicService.run("fail", "{}"));
        assertEquals(500, fail.getCode());
        assertTrue(fail.getMessage().startsWith("Logic[fail]"));
        LogicException none = assertThrows(LogicException.class, () -> logicService.run("callNone", "{}"));
        assertEquals(400, none.getCode());
        assertEquals("Logic[none]未找到: ", none.getMessage());
        // When callFail runs fail, the outer exception keeps the inner message as it is, not
        // wrapped a second time.
        LogicException inner = assertThrows(LogicException.class, () -> logicService.run("callFail", "{}"));
        assertEquals(500, inner.getCode());
        assertEquals(fail.getMessage(), inner.getMessage());
    }

    @Test
    void otherDataSourceRunsOnPool() {
        // The slave logic returns a thread name; without an override it runs on the logic- pool,
        // while passing master keeps it on the calling thread.
        assertTrue(logicService.run("slave", "{}").toString().startsWith("logic-"));
        assertFalse(logicService.run("slave", new JSONObject(), "master").toString().startsWith("logic-"));
        // Even on the pool, the nested script still sees module test and data source other.
        JSONObject nested = (JSONObject) logicService.run("slaveNested", new JSONObject());
        assertEquals("test", nested.optString("module"));
        assertEquals("other", nested.optString("dataSource"));
        // Failures on the pool still arrive as LogicException with code 500.
        assertEquals(500, assertThrows(LogicException.class, () -> logicService.run("slaveFail", "{}")).getCode());
    }

    @Test
    void runAsyncCompletesWithResultOrNull() throws Exception {
        assertEquals(1, ((JSONObject) logicService.runAsync("echo", "{\"a\":1}").get()).getInt("a"));
        // A failing async run completes with null, so get does not throw.
        assertNull(logicService.runAsync("fail", "{}").get());
    }

    @Test
    void cachedResultsComeFromRedis() {
        // nanoTime gives each test run new ids, so entries cached by earlier runs are not hit.
        String id = String.valueOf(System.nanoTime());
        JSONObject first = (JSONObject) logicService.run("cached", new JSONObject().put("id", id));
        JSONObject again = (JSONObject) logicService.run("cached", new JSONObject().put("id", id));
        JSONObject other = (JSONObject) logicService.run("cached", new JSONObject().put("id", id + "x"));
        // The same params reuse the cached runs count; a new id runs the script again and the
        // count rises by one.
        assertEquals(first.getInt("runs"), again.getInt("runs"));
        assertEquals(first.getInt("runs") + 1, other.getInt("runs"));
        logicService.run("ttl", new JSONObject().put("id", id));
        // The test expects the key to be built from name ttl and the bare id, with an expiry above
        // 0 and at most 5 seconds.
        long ttl = redisTemplate.getExpire(CacheKey.getLogicDataCacheKey("ttl", id));
        assertTrue(ttl > 0 && ttl <= 5);
    }

    @Test
    void remoteRunCallsAnotherInstance() {
        // The remote logic calls echo on another instance and gets the same data back.
        assertEquals(1, ((JSONObject) logicService.run("remote", new JSONObject().put("a", 1))).getInt("a"));
        // A remote failure arrives as a LogicException whose message contains the remote error
        // text; an unknown service name also ends in a LogicException.
        LogicException remote = assertThrows(LogicException.class, () -> logicService.remoteRun("self", "fail", "{}"));
        assertTrue(remote.getMessage().contains("Logic[fail]执行失败"));
        assertThrows(LogicException.class, () -> logicService.remoteRun("nobody", "echo", "{}"));
    }
}
