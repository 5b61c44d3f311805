/*
 * Shared test helpers: one RobotConnectionManager for every test class, account setup and reads in
 * Redis db0 and group1_db2, scripted servers, and polling with a ten-second limit. joined logs a
 * robot in by token and waits for its 1002, so callers start after the robot has asked for its
 * room.
 */
package robot.zp;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.taurus.core.plugin.redis.Redis;

import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;

import redis.clients.jedis.Jedis;
import robot.zp.info.RobotUser;
import stubs.GameServer;

/** Test helpers: accounts in Redis, the game server stand-in and robots joined to it, as Main joins them. */
final class Robots {

    static final RobotConnectionManager MANAGER = new RobotConnectionManager();

    private Robots() {
    }

    static GameServer server(String... scenario) throws IOException {
        return new GameServer(0, List.of(scenario));
    }

    /** A fresh account {user}:id with these fields, its db2 robot keys removed. */
    static RobotUser account(GameServer server, String id, String password, String... fields) {
        // Clears the db0 account and db2 robot keys so state from earlier runs cannot leak in.
        try (Jedis db0 = Redis.use().getJedis(); Jedis db2 = Redis.use("group1_db2").getJedis()) {
            db0.del("{user}:" + id);
            db2.hdel("gallrobot", id);
            db2.del("{grobot}:" + id, "{robortInfo}:" + id);
            // fields are key/value pairs; an odd count indexes past the end and throws.
            for (int i = 0; i < fields.length; i += 2) {
                db0.hset("{user}:" + id, fields[i], fields[i + 1]);
            }
        }
        // Port 0 is used when there is no server, for login-only tests.
        return new RobotUser(id, password, System.getProperty("game.host"), server == null ? 0 : server.getPort());
    }

    /** A robot logged in with a token and joined to room roomId on the server (its 1002 sent). */
    static RobotUser joined(GameServer server, String id, int roomId) throws InterruptedException {
        // The stored token "t" + id lets login go by token; roomid is the room the robot joins.
        RobotUser robotUser = account(server, id, "123456", "token", "t" + id, "roomid", String.valueOf(roomId));
        try (Jedis jedis = Redis.use().getJedis()) {
            // Removes this robot's {fpf} snapshot for the room, so snapshot checks only see this
            // run's data.
            jedis.del("{fpf}:" + roomId + "_" + id);
        }
        MANAGER.login(robotUser);
        // Waits up to 5 seconds for the first 1002.
        assertNotNull(server.await("1002", 1, 5000), "robot never sent 1002");
        return robotUser;
    }

    static JsonObject request(GameServer server, String command, int n) throws InterruptedException {
        // Waits up to 10 seconds for the nth request of that command.
        JsonObject param = server.await(command, n, 10000);
        assertNotNull(param, "no request " + command);
        return param;
    }

    static void until(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Checks every 50 ms and fails with what once 10 seconds pass.
            assertTrue(System.currentTimeMillis() < end, what);
            Thread.sleep(50);
        }
    }

    static String db0(String key, String field) {
        try (Jedis jedis = Redis.use().getJedis()) {
            // Returns null when the key or field is missing.
            return jedis.hget(key, field);
        }
    }

    static String db2(String key, String field) {
        try (Jedis jedis = Redis.use("group1_db2").getJedis()) {
            return jedis.hget(key, field);
        }
    }
}
