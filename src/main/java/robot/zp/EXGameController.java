/*
 * Holds shared static room state for robots and sends the join-room request 1002. The state is a
 * map from connection ID to robot plus each connection's last access time. Connection IDs have the
 * form roomId_robotId, which removeRobotRoomInfo relies on when it matches by suffix. The reply to
 * 1002 goes to RobotConnectionManager.reconnectToGameServer, together with the robot and the
 * client it was sent on.
 */
package robot.zp;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import robot.zp.info.RobotUser;
import taurus.client.TaurusClient;

/**
 * 机器人房间控制：连接ID（房间号_机器人id）到机器人的映射、房间信息，以及加入房间
 */
public class EXGameController {

    /**
     * 连接ID到机器人的映射
     */
    public static final Map<String, RobotUser> robotRoomMapping = new ConcurrentHashMap<>();

    /**
     * 房间信息：每个连接ID的最后访问时间
     */
    private static final Map<String, Long> lastAccessTime = new ConcurrentHashMap<>();

    private final RobotConnectionManager robotConnectionManager;

    public EXGameController(RobotConnectionManager robotConnectionManager) {
        this.robotConnectionManager = robotConnectionManager;
    }

    /**
     * 更新房间的最后访问时间
     */
    public static void updateLastAccessTime(String connecId) {
        lastAccessTime.put(connecId, System.currentTimeMillis());
    }

    /**
     * 清理机器人的房间信息；robotRoomMapping不动，之后的断连仍能关闭客户端
     */
    public static void removeRobotRoomInfo(String robotId) {
        // The match is on "_" plus the id, so robot 9201 drops "201_9201" but not "201_19201".
        lastAccessTime.keySet().removeIf(connecId -> connecId.endsWith("_" + robotId));
    }

    /**
     * 加入房间：发送1002，返回交给重连处理
     */
    public void webGroupJoinRoom(RobotUser robotUser) {
        TaurusClient client = robotUser.getClient();
        ITObject params = TObject.newInstance();
        params.putInt("room_id", robotUser.getCurrentRoomId());
        // The callback gets the client read before sending, even if the robot's client is replaced
        // before the reply comes.
        client.send("1002", params, response -> robotConnectionManager.reconnectToGameServer(response, robotUser, client));
    }
}
