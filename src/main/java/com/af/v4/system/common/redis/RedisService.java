/*
 * Stores values in Redis as JSON text and parses them back, and runs a task while holding a lock
 * key. The lock is taken by set-if-absent on "lock:" plus the key, using a random holder id and an
 * expiry. It is released by a script that deletes the key only while it still holds that id.
 */
package com.af.v4.system.common.redis;

import com.af.v4.system.common.core.exception.ServiceException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.data.redis.core.script.RedisScript;
import org.springframework.stereotype.Service;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;

/**
 * Redis服务，值以JSON文本保存
 */
@Service
public class RedisService {
    /**
     * The compare and delete run as one step in Redis, so a lock that expired and was taken by
     * another holder is left alone; the script returns 1 when it deletes and 0 otherwise.
     */
    private static final RedisScript<Long> UNLOCK = new DefaultRedisScript<>(
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) end return 0", Long.class);

    private final StringRedisTemplate redisTemplate;

    public RedisService(StringRedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    /**
     * 获取值
     *
     * @param key 键
     * @return JSON值，不存在时为null
     */
    public Object get(String key) {
        String text = redisTemplate.opsForValue().get(key);
        // nextValue gives a JSONObject for object text, a JSONArray for array text, and a number,
        // boolean or string for plain values.
        return text == null ? null : new JSONTokener(text).nextValue();
    }

    /**
     * 设置值
     *
     * @param key     键
     * @param value   值
     * @param seconds 存活秒数
     */
    public void set(String key, Object value, long seconds) {
        // valueToString writes maps, collections and JSON types as JSON text.
        redisTemplate.opsForValue().set(key, JSONObject.valueToString(value), Duration.ofSeconds(seconds));
    }

    /**
     * 持有分布式锁时执行
     *
     * @param key       锁定的键
     * @param waitTime  等待秒数，超时抛出ServiceException
     * @param leaseTime 锁存活秒数
     * @param action    执行内容
     */
    public void lock(String key, long waitTime, long leaseTime, Runnable action) {
        String lockKey = "lock:" + key;
        String holder = UUID.randomUUID().toString();
        // Example: waitTime 3 sets the deadline 3000 ms ahead.
        long deadline = System.currentTimeMillis() + waitTime * 1000;
        // A null reply from setIfAbsent counts as not acquired.
        while (!Boolean.TRUE.equals(redisTemplate.opsForValue().setIfAbsent(lockKey, holder, Duration.ofSeconds(leaseTime)))) {
            if (System.currentTimeMillis() > deadline) {
                throw new ServiceException("获取锁[" + key + "]超时", 500);
            }
            // Waits 50 ms between tries, so a 3-second wait makes about 60 attempts.
            LockSupport.parkNanos(50_000_000);
        }
        try {
            action.run();
        } finally {
            // Runs in finally so the lock is released even when action throws.
            redisTemplate.execute(UNLOCK, List.of(lockKey), holder);
        }
    }
}
