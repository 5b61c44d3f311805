/*
 * Covers login by stored token and by password, a failed login, and room flows on a scripted
 * server. The room flows are rejoining with reload data, leaving when only the robot remains, and
 * a dissolved room. Robots.account resets each account in Redis first.
 */
package robot.zp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static robot.zp.Robots.MANAGER;

import com.taurus.core.plugin.redis.Redis;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import redis.clients.jedis.Jedis;
import robot.zp.info.RobotUser;
import stubs.GameServer;

class LoginAndRoomTest {

    @Test
    void logsInWithTheStoredToken() throws Exception {
        // The password is wrong, so only the stored token can log this robot in, and the token
        // must stay unchanged.
        RobotUser robotUser = Robots.account(null, "9101", "wrong", "token", "stored");
        MANAGER.login(robotUser);
        Robots.until(() -> robotUser.isLogin, "robot with a token not logged in");
        assertEquals("stored", Robots.db0("{user}:9101", "token"));
    }

    @Test
    void logsInWithThePasswordAndStoresAToken() throws Exception {
        RobotUser robotUser = Robots.account(null, "9102", "123456", "password", "123456");
        MANAGER.login(robotUser);
        Robots.until(() -> robotUser.isLogin, "robot with the right password not logged in");
        // A correct password must write a token field into the account hash.
        assertNotNull(Robots.db0("{user}:9102", "token"));
    }

    @Test
    void aWrongPasswordLeavesTheRobotLoggedOut() throws Exception {
        RobotUser robotUser = Robots.account(null, "9103", "654321", "password", "123456", "roomid", "7");
        MANAGER.login(robotUser);
        // A fixed wait instead of until, as there is no change to wait for.
        Thread.sleep(500);
        assertFalse(robotUser.isLogin);
        assertNull(robotUser.getClient());
        // No token may be written after a failed password check.
        assertNull(Robots.db0("{user}:9103", "token"));
    }

    @Test
    void rejoinDiscardsWhenTheReloadSaysItIsTheRobotsTurn() throws Exception {
        // The 1002 reply puts robot 9104 in seat 2, says seat 2 is to discard, and gives hand 101,
        // 102, 103, 110.
        try (GameServer server = Robots.server(
                "{\"reply\":\"1002\",\"param\":{\"tableInfo\":{\"playerData\":[{\"aid\":9002,\"seat\":1},{\"aid\":9104,\"seat\":2}]},"
                        + "\"reloadInfo\":{\"curren_outcard_seat\":2,\"hand_card\":[101,102,103,110],"
                        + "\"info_list\":[{\"playerid\":9104,\"outcard_list\":[205]}]}}}")) {
            RobotUser robotUser = Robots.joined(server, "9104", 104);
            // 110 scores 1 as the 2-7-10 partner of 102. 101, 102 and 103 score 3, 5 and 3,
            // because their run neighbours count.
            assertEquals(110, Robots.request(server, "611", 1).get("card").getAsInt());
            assertEquals(2, robotUser.getSeat());
        }
    }

    @ParameterizedTest
    @CsvSource({"2001, 9002, 105", "2009, 9107, 107"})
    void leavesWhenOnlyTheRobotIsLeftInTheRoom(String command, int aid, int roomId) throws Exception {
        // The robot id is "9" plus the room, e.g. room 105 gives robot 9105.
        String id = "9" + roomId;
        try (GameServer server = Robots.server("{\"wait\":\"1002\"}", "{\"cmd\":\"" + command + "\",\"param\":{\"aid\":" + aid + "}}");
             Jedis jedis = Redis.use().getJedis()) {
            // The room's player list holds only the robot, so another player's 2001 or 2009 leaves
            // it alone.
            jedis.hset("room:" + roomId, "players", "[" + id + "]");
            RobotUser robotUser = Robots.joined(server, id, roomId);
            // The robot must send 1005, then close its client and be marked free in db2.
            Robots.request(server, "1005", 1);
            Robots.until(() -> !robotUser.getClient().isConnected(), "client still open after leaving");
            Robots.until(() -> "0".equals(Robots.db2("{grobot}:" + id, "start")), "robot not freed in {grobot}");
            assertEquals("0", Robots.db2("gallrobot", id));
        }
    }

    @Test
    void aDissolvedRoomFreesAndDisconnectsTheRobot() throws Exception {
        try (GameServer server = Robots.server("{\"wait\":\"1002\"}", "{\"cmd\":\"2005\",\"param\":{}}")) {
            RobotUser robotUser = Robots.joined(server, "9106", 106);
            Robots.until(() -> !robotUser.getClient().isConnected(), "client still open after dissolve");
            assertEquals("0", Robots.db2("gallrobot", "9106"));
            assertEquals("0", Robots.db2("{grobot}:9106", "start"));
            // The mapping is keyed by the connection ID roomId_robotId.
            assertNull(EXGameController.robotRoomMapping.get("106_9106"));
        }
    }
}
