/*
 * Checks two recoveries after the server drops a robot's link. Calling reconnectToGameServer
 * directly must reconnect the same client. Logging in again must give a new client that keeps
 * playing.
 */
package robot.zp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static robot.zp.Robots.MANAGER;

import org.junit.jupiter.api.Test;

import robot.zp.info.RobotUser;
import stubs.GameServer;
import taurus.client.TaurusClient;

class ReconnectTest {

    @Test
    void aDroppedRobotReconnectsThroughReconnectToGameServer() throws Exception {
        try (GameServer server = Robots.server()) {
            RobotUser robotUser = Robots.joined(server, "9301", 301);
            TaurusClient client = robotUser.getClient();
            server.dropConnections();
            Robots.until(() -> !client.isConnected(), "link not dropped");
            // A null response is passed, since no 1002 reply triggers this call.
            MANAGER.reconnectToGameServer(null, robotUser, client);
            assertTrue(client.isConnected());
        }
    }

    @Test
    void aRobotLoggedInAgainAfterItsLinkDroppedPlaysOnTheNewClient() throws Exception {
        try (GameServer server = Robots.server("{\"wait\":\"1002\"}",
                "{\"cmd\":\"811\",\"param\":{\"hand_card\":[101,110]}}", "{\"cmd\":\"813\",\"param\":{}}")) {
            RobotUser robotUser = Robots.joined(server, "9302", 302);
            // In hand 101, 110 both cards score 0, so the larger 110 is discarded first.
            Robots.request(server, "611", 1);
            TaurusClient dropped = robotUser.getClient();
            server.dropConnections();
            Robots.until(() -> !dropped.isConnected(), "link not dropped");
            MANAGER.login(robotUser);
            assertEquals(110, Robots.request(server, "611", 2).get("card").getAsInt());
            // Login must replace the client object rather than reconnect the dropped one.
            assertNotSame(dropped, robotUser.getClient());
        }
    }
}
