/*
 * Mutable per-robot state shared by the login, room and game code. The id, password and game
 * server address are fixed at construction. Token, session, connection ID, room, seat, status and
 * client are filled in later through setters.
 */
package robot.zp.info;

import taurus.client.TaurusClient;

/**
 * 机器人用户状态
 */
public class RobotUser {

    /**
     * Kept as a string; FangPaoFaHandler compares server player ids to it after String.valueOf.
     */
    private final String robotId;

    private final String password;

    private final String gameHost;

    private final int gamePort;

    private String token;

    private String loginsession;

    /**
     * Has the form roomId_robotId, e.g. "201_9201", matching EXGameController's keys and the {fpf}
     * Redis key.
     */
    private String connecId;

    private int currentRoomId;

    private int seat;

    private int status;

    private TaurusClient client;

    /**
     * Public and volatile, so other threads, such as test pollers, see the latest value without
     * locking.
     */
    public volatile boolean isLogin;

    private volatile boolean isconnect;

    public RobotUser(String robotId, String password, String gameHost, int gamePort) {
        this.robotId = robotId;
        this.password = password;
        this.gameHost = gameHost;
        this.gamePort = gamePort;
    }

    public String getRobotId() {
        return robotId;
    }

    public String getPassword() {
        return password;
    }

    public String getGameHost() {
        return gameHost;
    }

    public int getGamePort() {
        return gamePort;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getLoginsession() {
        return loginsession;
    }

    public void setLoginsession(String loginsession) {
        this.loginsession = loginsession;
    }

    public String getConnecId() {
        return connecId;
    }

    public void setConnecId(String connecId) {
        this.connecId = connecId;
    }

    public int getCurrentRoomId() {
        return currentRoomId;
    }

    public void setCurrentRoomId(int currentRoomId) {
        this.currentRoomId = currentRoomId;
    }

    public int getSeat() {
        return seat;
    }

    public void setSeat(int seat) {
        this.seat = seat;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public TaurusClient getClient() {
        return client;
    }

    public void setClient(TaurusClient client) {
        this.client = client;
    }

    public void setIsLogin(boolean isLogin) {
        this.isLogin = isLogin;
    }

    public void setIsconnect(boolean isconnect) {
        this.isconnect = isconnect;
    }
}
