// Stand-in for the taurus framework's Redis plugin, which cannot be had: lends Jedis connections
// from one JedisPool a database on redis.host:redis.port (default 127.0.0.1:6379).
package com.taurus.core.plugin.redis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

public final class Redis {

    private static final Map<Integer, Redis> BY_DATABASE = new ConcurrentHashMap<>();

    private final JedisPool pool;

    private Redis(int database) {
        String host = System.getProperty("redis.host", "127.0.0.1");
        int port = Integer.parseInt(System.getProperty("redis.port", "6379"));
        this.pool = new JedisPool(new JedisPoolConfig(), host, port, Protocol.DEFAULT_TIMEOUT, null, database);
    }

    /** Database 0. */
    public static Redis use() {
        return BY_DATABASE.computeIfAbsent(0, Redis::new);
    }

    /** The database named by the number after "_db", e.g. "group1_db2" is database 2. */
    public static Redis use(String name) {
        int database = Integer.parseInt(name.substring(name.lastIndexOf("_db") + 3));
        return BY_DATABASE.computeIfAbsent(database, Redis::new);
    }

    /** A pooled connection; the caller closes it to give it back. */
    public Jedis getJedis() {
        return pool.getResource();
    }
}
