/*
 * Starts one robot per argument, all sharing one RobotConnectionManager; host and port come from
 * system properties, with built-in defaults.
 */
package robot.zp;

import robot.zp.info.RobotUser;

/**
 * 启动：参数为 robotId:password ...，每个机器人登录游戏服务器 game.host:game.port
 */
public class Main {

    public static void main(String[] args) {
        String gameHost = System.getProperty("game.host", "203.0.113.10");
        int gamePort = Integer.parseInt(System.getProperty("game.port", "28017"));
        RobotConnectionManager manager = new RobotConnectionManager();
        for (String arg : args) {
            // Limit 2 splits on the first colon only, so "9201:a:b" gives password "a:b"; an
            // argument with no colon throws ArrayIndexOutOfBoundsException.
            String[] idAndPassword = arg.split(":", 2);
            manager.login(new RobotUser(idAndPassword[0], idAndPassword[1], gameHost, gamePort));
        }
    }
}
