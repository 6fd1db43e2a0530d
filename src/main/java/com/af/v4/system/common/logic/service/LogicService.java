/*
 * Runs named Logic scripts. run looks up a LogicResource through LogicMapper, picks a data source,
 * and may serve the result from Redis; otherwise it calls action, which loads the script text,
 * builds its variable map and evaluates it with Expression. Each script run and each remote call
 * goes through logicMonitor, which times the work, logs it and turns any exception into a
 * LogicException via buildServiceException. The module name and data source live in per-thread
 * state that action sets before a script and restores after it, so nested calls from a script back
 * into this service see their own values. String parameters are normalised by buildLogicParams
 * before reaching the JSON overloads.
 */
package com.af.v4.system.common.logic.service;

import com.af.v4.system.api.RemoteLogicService;
import com.af.v4.system.api.factory.DynamicFeignClientFactory;
import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.exception.LogicException;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.expression.Expression;
import com.af.v4.system.common.redis.RedisService;
import com.af.v4.system.common.resource.constant.CacheKey;
import com.af.v4.system.common.resource.core.ResourceIndexer;
import com.af.v4.system.common.resource.enums.ResourceType;
import com.af.v4.system.common.resource.mapper.LogicMapper;
import com.af.v4.system.common.resource.mapper.PluginMapper;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 逻辑接口
 *
 */

@Service
@Transactional(rollbackFor = Exception.class)
public class LogicService {
    /**
     * Service-level logging. LOG4J_LOGGER below is a separate Log4j logger that is handed to
     * scripts as the variable "log".
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(LogicService.class);
    private static final org.apache.logging.log4j.Logger LOG4J_LOGGER = LogManager.getLogger(LogicService.class);

    /**
     * Holds the module name of the Logic running on this thread. action sets and restores it, and
     * thisModuleName reads it.
     */
    private static final ThreadLocal<String> MODULE_NAME_THREAD_LOCAL = new ThreadLocal<>();

    private final LogicNewTranService logicNewTranService;
    private final DynamicFeignClientFactory<RemoteLogicService> dynamicFeignClientFactory;
    private final LogicMapper logicMapper;
    /**
     * Used by runAsync, and by action for scripts whose data source is not master.
     */
    private final ThreadPoolTaskExecutor taskExecutor;
    private final RedisService redisService;

    public LogicService(LogicNewTranService logicNewTranService,
                        DynamicFeignClientFactory<RemoteLogicService> dynamicFeignClientFactory,
                        LogicMapper logicMapper,
                        @Qualifier("logicAsyncTaskExecutor") ThreadPoolTaskExecutor taskExecutor,
                        RedisService redisService) {
        this.logicNewTranService = logicNewTranService;
        this.dynamicFeignClientFactory = dynamicFeignClientFactory;
        this.logicMapper = logicMapper;
        this.taskExecutor = taskExecutor;
        this.redisService = redisService;
    }

    /**
     * 获取当前的模块名
     *
     * @return 模块名称
     */
    public static String thisModuleName() {
        // Reads only the calling thread's value. Inside a script this is the resource's module
        // name set by action.
        return MODULE_NAME_THREAD_LOCAL.get();
    }

    /**
     * 逻辑接口 将执行逻辑方法中的异常转换为ServiceException
     *
     * @param logicName       逻辑名称
     * @param param           请求参数
     * @param dataSourceName 数据源名称，为空时使用Logic配置的数据源，未配置时使用master
     * @return 请求结果
     */
    public Object run(String logicName, JSONObject param, String dataSourceName) {
        // 获取Logic资源
        LogicMapper.LogicResource resource = logicMapper.getValue(logicName);
        // An unknown name fails at once with code 400, before any logging or data-source work.
        if (Optional.ofNullable(resource).isEmpty()) {
            throw new ServiceException("Logic[" + logicName + "]未找到: ", 400);
        }

        String name = resource.getAlias();
        // 获取useCache
        boolean cache = resource.isCache();
        // 获取设置的数据源
        String dataSource;
        if (dataSourceName == null) {
            // Precedence is an explicit dataSourceName, then the resource's configured source,
            // then master. For example, run(name, param) with no configured source resolves to
            // master, which action runs on the calling thread.
            dataSource = Objects.requireNonNullElse(resource.getDataSource(), "master");
        } else {
            dataSource = dataSourceName;
        }
        LOGGER.info("维护信息: 开始执行Logic[" + name + "]，useCache: " + cache + "，params: " + param + "，dataSource：" + dataSource);
        // 根据配置判断是否需要缓存数据
        if (cache) {
            // Copying into a TreeMap sorts the keys, so the same parameters in any order give one
            // key. For example, {b:2,a:1} becomes "{a=1, b=2}".
            Map<String, Object> params = new TreeMap<>(param.toMap());
            String resCacheKey = resource.getCacheKey();
            String paramsStr;
            if (Optional.ofNullable(resCacheKey).isPresent()) {
                // With a configured cacheKey, only that parameter's value names the entry:
                // cacheKey "id" with {id:7,x:1} gives "7". If the parameter is absent, the
                // cacheKey name itself is used, so all such calls share one entry.
                paramsStr = params.containsKey(resCacheKey) ? params.get(resCacheKey).toString() : resCacheKey;
            } else {
                paramsStr = params.toString();
            }

            String cacheKey = CacheKey.getLogicDataCacheKey(logicName, paramsStr);
            // 先从缓存中获取，如果缓存中有，直接返回结果
            Object result = redisService.get(cacheKey);
            if (result != null) {
                LOGGER.info("维护信息: Logic[" + name + "]命中缓存");
                return result;
            }
            // The lock callback is a lambda, so its result is passed out through this holder.
            AtomicReference<Object> returnResult = new AtomicReference<>();
            // 不存在缓存，加锁处理Logic，重复检查缓存，防止穿透
            redisService.lock(cacheKey, 60, 300, () -> {
                // 先从缓存中获取，如果缓存中有，直接返回结果
                Object newResult = redisService.get(cacheKey);
                if (newResult == null) {
                    newResult = action(resource, param, dataSource);
                    // 如果返回的是一个 JSON 对象，则从这个 JSON 对象中读取缓存时间
                    long time;
                    if (newResult instanceof JSONObject resultObj) {
                        // 直接从resultObj中获取缓存时间，如果不存在则使用配置的缓存时间
                        time = resultObj.optLong("cacheTime", resource.getTime());
                    } else {
                        // 不是 json 对象返回默认设置的缓存时间
                        time = resource.getTime();
                    }
                    // A time of zero or less means the result is returned but not stored.
                    if (time > 0) {
                        redisService.set(cacheKey, newResult, time);
                        LOGGER.info("维护信息: Logic[" + name + "]缓存成功，存活时间：" + time + "秒");
                    }
                } else {
                    LOGGER.info("维护信息: Logic[" + name + "]命中缓存");
                }
                returnResult.set(newResult);
            });
            // This is null if the callback never ran, because the holder starts empty.
            return returnResult.get();
        } else {
            // 不使用缓存，直接执行
            return action(resource, param, dataSource);
        }
    }

    /**
     * 执行逻辑接口
     *
     * @param name  逻辑名称
     * @param param 请求参数
     * @return 请求结果
     */
    public Object run(String name, JSONObject param) {
        return run(name, param, null);
    }

    /**
     * 执行逻辑接口
     *
     * @param name  逻辑名称
     * @param param 请求参数
     * @return 请求结果
     */
    public Object run(String name, String param) {
        // buildLogicParams may give a wrapped or extracted object rather than the raw JSON. Its
        // rules are in its comment.
        return run(name, buildLogicParams(param));
    }

    /**
     * 异步执行动态构建的Logic
     *
     * @param name          逻辑名称
     * @param paramsJsonObj 参数
     * @return CompletableFuture实例
     */
    public CompletableFuture<Object> runAsync(String name, JSONObject paramsJsonObj) {
        // Failures are logged and turned into a null result. The future completes normally, so
        // callers must check for null rather than catch.
        return CompletableFuture.supplyAsync(() -> run(name, paramsJsonObj), taskExecutor)
                .exceptionally(throwable -> {
                    LOGGER.error("异步请求发生异常.", throwable);
                    return null;
                });
    }

    /**
     * 异步执行逻辑接口
     *
     * @param name  逻辑名称
     * @param param 请求参数
     * @return CompletableFuture实例
     */
    public CompletableFuture<Object> runAsync(String name, String param) {
        return runAsync(name, buildLogicParams(param));
    }

    /**
     * 远程调用相同项目其他实例的Logic
     *
     * @param serviceName 实例服务名称
     * @param logicName   逻辑名称
     * @param params      请求参数
     * @return 请求结果
     */
    public JSONObject remoteRun(String serviceName, String logicName, String params) {
        LOGGER.info("维护信息: 开始远程调用" + serviceName + "的Logic[" + logicName + "]，参数：" + params);
        // The http URL only serves as the path for logging and LogicException details. The actual
        // call goes through a Feign client resolved by service name.
        return (JSONObject) this.logicMonitor(logicName, "http://" + serviceName + "/logic/" + logicName, params, () -> {
            RemoteLogicService remoteLogicService = dynamicFeignClientFactory.getFeignClient(RemoteLogicService.class, serviceName);
            // 远程调用其他模块Logic时带上inner标识
            R<Object> logicResult = remoteLogicService.run(logicName, params, "inner");
            return logicResult.parseResponseJson();
        });
    }

    /**
     * 远程调用相同项目其他实例的Logic
     *
     * @param serviceName 实例服务名称
     * @param logicName   逻辑名称
     * @param params      请求参数
     * @return 请求结果
     */
    public JSONObject remoteRun(String serviceName, String logicName, JSONObject params) {
        // Serialises the object and delegates, so both overloads log and call in the same way.
        return this.remoteRun(serviceName, logicName, params.toString());
    }

    /**
     * 封装执行动态表达式逻辑接口
     *
     * @param resource        脚本资源
     * @param param           请求参数
     * @param dataSourceName 数据源名称，master时在当前线程执行，否则在线程池中执行
     * @return 执行结果
     */
    private Object action(LogicMapper.LogicResource resource, JSONObject param, String dataSourceName) {
        String name = resource.getAlias();
        String path = resource.getPath().toString();
        // The script text is fetched by alias and path on every call.
        String source = ResourceIndexer.getString(ResourceType.LOGIC, name, path);
        // Starts from a copy of the plugin map, so the per-call entries below do not go into
        // PluginMapper.pluginMap, and they shadow any plugin with the same key.
        Map<String, Object> params = new HashMap<>(PluginMapper.pluginMap);
        params.put("data", param);
        params.put("log", LOG4J_LOGGER);
        params.put("redis", redisService);
        // 提供给动态Logic使用递归查询
        params.put("logic", this);
        // Wrapped in a Supplier so the same body can run on the current thread or on the executor.
        Supplier<Object> doBusiness = () -> {
            // 嵌套调用时保存外层Logic的数据源和模块名，执行后恢复
            String outerDataSource = DynamicDataSource.getDataSource();
            String outerModuleName = MODULE_NAME_THREAD_LOCAL.get();
            DynamicDataSource.setDataSource(dataSourceName);
            MODULE_NAME_THREAD_LOCAL.set(resource.getModuleName());
            // The cleanup clears both thread-locals. It restores the outer values only when an
            // outer module name existed, so a top-level call leaves the thread clear and a nested
            // call gets back its caller's data source and module name.
            return logicMonitor(name, path, param.toString(), () -> runExpression(source, params), () -> {
                DynamicDataSource.clearDataSource();
                MODULE_NAME_THREAD_LOCAL.remove();
                if (outerModuleName != null) {
                    DynamicDataSource.setDataSource(outerDataSource);
                    MODULE_NAME_THREAD_LOCAL.set(outerModuleName);
                }
            });
        };
        // Master runs inline. Other sources run on a pool thread while the caller blocks on get,
        // so the thread-local data source is set on the worker and not on the caller.
        if (dataSourceName.equals("master")) {
            return doBusiness.get();
        } else {
            try {
                return CompletableFuture.supplyAsync(doBusiness, taskExecutor)
                        .exceptionally(throwable -> {
                            // The future wraps what logicMonitor throws. Taking the cause rethrows
                            // the exception itself, so callers see the same type as on the master
                            // path.
                            throw (ServiceException) throwable.getCause();
                        })
                        .get();
            } catch (InterruptedException | ExecutionException e) {
                throw (ServiceException) e.getCause();
            }
        }
    }

    public Object runExpression(String source, Map<String, Object> params) {
        // A null script result becomes an empty string, so a successful run never returns null.
        return Optional.ofNullable(Expression.run(source, params)).orElse("");
    }

    /**
     * Process and Finally are the lambdas passed to logicMonitor for the work and for the cleanup
     * step.
     */
    @FunctionalInterface
    interface Process {
        Object apply();
    }

    @FunctionalInterface
    interface Finally {
        void apply();
    }

    /**
     * 根据不同情况，将不同异常转换为ServiceException
     *
     * @param logicName   逻辑名称
     * @param logicPath   逻辑路径
     * @param logicParams 逻辑参数
     * @param ex          异常对象
     * @return 错误信息
     */
    private ServiceException buildServiceException(String logicName, String logicPath, String logicParams, Exception ex) {
        // 这里需要记录的是错误源头的异常信息，因此使用cause获取到错误源头异常具体信息
        Throwable cause = ex.getCause();
        // An InvocationTargetException is unwrapped once to reach the error raised in the invoked
        // method.
        if (cause instanceof InvocationTargetException targetException) {
            cause = targetException.getTargetException();
        }
        // cause为LogicException 则 Logic内部或嵌套中调用了Logic方法，内部出现了逻辑错误
        if (cause instanceof LogicException logicException) {
            // 保留内部LogicException，以便看到具体是哪个Logic出现了异常
            return new LogicException(logicException.getMessage(), logicException.getCode(), ex, logicName, logicParams, logicPath, logicException);
        }
        // A ServiceException keeps its message and code but has no inner Logic to chain. Any other
        // cause falls through to the generic constructor built from ex.
        if (cause instanceof ServiceException serviceException) {
            /*
             * cause为ServiceException 则 是Logic中某个方法出现了逻辑错误，
             * 沿用该异常的错误信息和错误码
             */
            return new LogicException(serviceException.getMessage(), serviceException.getCode(),
                    ex, logicName, logicParams, logicPath);
        }
        // 其他具体情况
        return new LogicException(ex, logicName, logicParams, logicPath);
    }

    /**
     * 构建参数
     * 1. 如果参数是xml字符串，直接返回JSONObject格式的{"xml": "参数（xml字符串）"}
     * 2. 非xml字符串，判断是否是json格式字符串
     * 3. 如果参数既不是json对象也不是json数组返回null
     * 4. 参数是json对象，提取具体数据data
     * - 1. 如果没有data或data不是json对象，返回原始json对象
     * - 2. 如果data是json对象，返回data的正文数据，此时原始参数放入标准数据"standardData"进行返回
     * 5. 参数是json数组，用"arr"为键进行封装返回
     *
     * @param str 参数
     * @return 标准参数
     */
    private JSONObject buildLogicParams(String str) {
        JSONObject param = null;
        // 只有首字符为"<"且末字符为">"，才视为xml字符串
        str = str.trim();
        // Trimming first means surrounding whitespace does not hide an XML body. For example, "
        // <a/>\n" becomes {xml:"<a/>"}.
        if (str.startsWith("<") && str.endsWith(">")) {
            param = new JSONObject();
            // 键"xml"的值就是原字符串
            param.put("xml", str);
        } else {
            // 尝试解析字符串，格式不正确时抛出异常
            Object json = new JSONTokener(str).nextValue();
            // 对参数内容的json进行转化为JSONObject或JSONArray
            if (json instanceof JSONObject jsonObject) {
                param = jsonObject;
                // isNull is true for both a missing key and a JSON null, so either one leaves the
                // object unchanged.
                if (!param.isNull("data")) {
                    if (param.get("data") instanceof JSONObject dataParam) {
                        // 提取data，将原始数据重新存入standardData
                        param = dataParam;
                        // Re-parses the trimmed input so standardData holds the whole original.
                        // For example, {"data":{"x":1},"y":2} gives {x:1, standardData:"..."},
                        // where y appears only inside standardData.
                        param.put("standardData", new JSONObject(str).toString());
                    }
                }
            } else if (json instanceof JSONArray jsonArray) {
                // 当json为数组时，用"arr"为键进行封装
                param = new JSONObject();
                param.put("arr", jsonArray);
            }
        }
        // This is null when the text is a scalar such as 5. Malformed text makes JSONTokener throw
        // before this point.
        return param;
    }

    /**
     * Logic监视器，包括日志输出、异常转换、计时统计
     *
     * @param name  Logic名称
     * @param path  Logic路径
     * @param params Logic参数
     * @param process Logic处理流程
     * @param finallyFun finally方法，如果存在则执行
     * @return 返回结果
     */
    private Object logicMonitor(String name, String path, String params, Process process, Finally finallyFun) {
        // 计时
        long begin = System.currentTimeMillis();
        try {
            return process.apply();
        } catch (Exception e) {
            // Each exception is passed to buildServiceException, which inspects its cause to
            // decide how to wrap it.
            throw buildServiceException(name, path, params, e);
        } finally {
            if (finallyFun != null) {
                // The cleanup runs before the timing log, on success and on failure alike.
                finallyFun.apply();
            }
            long time = System.currentTimeMillis() - begin;
            // 输出维护日志
            String logMessage = "维护信息: Logic[" + name + "]处理耗时:" + time;
            // A run of 8000 ms or more logs as error and 4000 to 7999 ms as warn; 5000 ms, for
            // example, logs at warn. Anything shorter logs at info.
            if (time >= 8000) {
                LOGGER.error(logMessage);
            } else if (time >= 4000) {
                LOGGER.warn(logMessage);
            } else {
                LOGGER.info(logMessage);
            }
        }
    }

    /**
     * Variant with no cleanup step, used by remoteRun.
     */
    private Object logicMonitor(String name, String path, String params, Process process) {
        return logicMonitor(name, path, params, process, null);
    }
}
