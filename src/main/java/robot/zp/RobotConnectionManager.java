/*
 * Connects robot players to a card game server over Taurus TCP clients. Each server message
 * arrives through an "onevent" listener and is routed by its numeric command to a FangPaoFaHandler
 * kept per connection id, which makes the robot's play decisions. Connection ids have the form
 * roomId_robotId, and the same id keys the handler cache, the five per-connection tables of other
 * players' discards and melds, and EXGameController.robotRoomMapping, which handleProtocol needs
 * to find the robot. The usual order is login, then connectGame (creates the client, registers the
 * listener and the mapping), then protocol messages; disconnectFromGameServer removes the mapping,
 * the cached handler and the tables and closes the client. Robot availability flags live in Redis
 * hashes, and the handler state is saved to Redis after messages that change the robot's hand.
 */
package robot.zp;

import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TArray;
import com.taurus.core.entity.TObject;
import com.taurus.core.events.Event;
import com.taurus.core.events.IEventListener;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.ICallback;
import com.taurus.core.util.Logger;
import com.taurus.core.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import redis.clients.jedis.Jedis;

import robot.zp.business.AccountBusiness;
import robot.zp.handler.FangPaoFaHandler;
import robot.zp.info.RobotUser;
import robot.zp.thread.ThreadPoolConfig;

import taurus.client.Message;
import taurus.client.MessageResponse;
import taurus.client.SocketCode;
import taurus.client.TaurusClient;

/**
 * 机器人连接管理器
 * 负责游戏服务器连接管理，监听游戏协议并调用FangPaoFaHandler处理游戏消息
 */
public class RobotConnectionManager {

    private final Logger log = Logger.getLogger(RobotConnectionManager.class);



    /**
     * FangPaoFaHandler实例缓存 - 使用connecId作为key，确保同一个连接使用同一个handler实例
     */
    private static final Map<String, FangPaoFaHandler> fangpaofaHandlerInstances = new ConcurrentHashMap<>();

    /**
     * 当前活跃连接的连接ID集合，用于内存管理
     */
    private static final Set<String> activeConnections = ConcurrentHashMap.newKeySet();

    /**
     * 连接创建时间映射，用于内存清理判断
     */
    private static final Map<String, Long> connectionCreationTime = new ConcurrentHashMap<>();

    /**
     * 连接最大存活时间（毫秒）- 5分钟
     */
    private static final long MAX_CONNECTION_LIFETIME = 300000L;
    
    /**
     * Built by the constructor with this manager, and used by login to call webGroupJoinRoom when
     * a logged-in robot still has a room id.
     */
    private final EXGameController exGameController;


    // 服务器配置
    private final String host = System.getProperty("game.host", "203.0.113.10");
    /**
     * The port is parsed from a string when the manager is built, so a non-numeric value fails
     * construction. Only connectToGameServer uses this host and port (the game.host and game.port
     * settings). connectGame uses the robot's own game host and port.
     */
    private final int port = Integer.parseInt(System.getProperty("game.port", "28017"));

    

    //玩家出牌Map - 每个连接独立管理
    private final Map<String, Map<Integer, List<Integer>>> playerOutcardsMapByConn = new ConcurrentHashMap<>();
    //玩家出牌吃Map - 每个连接独立管理
    private final Map<String, Map<Integer, List<Integer>>> playerchisMapByConn = new ConcurrentHashMap<>();
    //玩家出牌碰Map - 每个连接独立管理
    private final Map<String, Map<Integer, List<Integer>>> playerpengsMapByConn = new ConcurrentHashMap<>();
    //玩家出牌明杠Map - 每个连接独立管理
    private final Map<String, Map<Integer, List<Integer>>> playermingsMapByConn = new ConcurrentHashMap<>();
    //玩家出牌自摸Map - 每个连接独立管理
    private final Map<String, Map<Integer, List<Integer>>> playerzisMapByConn = new ConcurrentHashMap<>();

    /**
     * 获取指定连接的playerOutcardsMap
     *
     * @param connecId 连接ID
     * @return playerOutcardsMap
     */
    private Map<Integer, List<Integer>> getPlayerOutcardsMap(String connecId) {
        // Each of the five getters creates an empty table the first time an id is seen, so callers
        // never get null. The inner keys are player ids filled by command 812, and the tables live
        // until disconnectFromGameServer removes the id.
        return playerOutcardsMapByConn.computeIfAbsent(connecId, k -> new ConcurrentHashMap<>());
    }

    private Map<Integer, List<Integer>> getPlayerchisMap(String connecId) {
        return playerchisMapByConn.computeIfAbsent(connecId, k -> new ConcurrentHashMap<>());    
    }

    private Map<Integer, List<Integer>> getPlayerpengsMap(String connecId) {
        return playerpengsMapByConn.computeIfAbsent(connecId, k -> new ConcurrentHashMap<>());  
    }

    private Map<Integer, List<Integer>> getPlayermingsMap(String connecId) {
        return playermingsMapByConn.computeIfAbsent(connecId, k -> new ConcurrentHashMap<>());  
    }

    private Map<Integer, List<Integer>> getPlayerzisMap(String connecId) {
        return playerzisMapByConn.computeIfAbsent(connecId, k -> new ConcurrentHashMap<>());  
    }


    /**
     * Nothing in this class assigns this field, so the 817 branch always looks up count under key
     * 0.
     */
    private int pid = 0;
    /**
     * Plain HashMap read and lowered by the 817 branch and by delayed 2009 tasks on the scheduler.
     * A value is lowered only while it is above 0, so it never goes negative here.
     */
    private Map<Integer, Integer> count = new HashMap<>();


    /**
     * 构造函数
     */
    public RobotConnectionManager() {
        this.exGameController = new EXGameController(this);
        
    }
    
    /**
     * 获取FangPaoFaHandler实例
     * 每个connecId对应唯一的handler实例，确保状态一致性
     */
    private FangPaoFaHandler getFangPaoFaHandlerInstance(String connecId) {
        // 记录连接创建时间
        activeConnections.add(connecId);
        // Every lookup overwrites the time, so the stored value is the time of the latest lookup
        // for this id. An id counts as expired only after more than 300000 ms (5 minutes) pass
        // with no lookup for it, and the id being looked up now is never expired in this same
        // call.
        connectionCreationTime.put(connecId, System.currentTimeMillis());
        
        // 清理过期连接实例
        cleanupExpiredInstances();
        
        // 检查是否已存在该connecId的handler实例
        FangPaoFaHandler existingInstance = fangpaofaHandlerInstances.get(connecId);
        // A cached handler keeps its hand and discard state across messages; a new one is made
        // only after disconnect or expiry has removed the old one.
        if (existingInstance != null) {
            return existingInstance;
        }

        // 创建新的FangPaoFaHandler实例
        FangPaoFaHandler newInstance = new FangPaoFaHandler();
        log.info("创建新的 FangPaoFaHandler 实例：{}", connecId);
        
        // 存储到集合中
        fangpaofaHandlerInstances.put(connecId, newInstance);
        log.info("当前 FangPaoFaHandler 实例总数：{}", fangpaofaHandlerInstances.size());
        return newInstance;
    }
    

    
    /**
     * 设置FangPaoFaHandler实例的session和token
     */
    public void setSessionAndToken(String session, String token, String connecId) {
        // Goes through the cached lookup, so this also refreshes the id's time and can trigger
        // cleanup of other idle connections.
        FangPaoFaHandler handler = getFangPaoFaHandlerInstance(connecId);
        handler.session = session;
        handler.token = token;
    }

    /**
     * 连接到游戏服务器
     *
     * @return 连接成功返回 TaurusClient，失败返回 null
     */
    public TaurusClient connectToGameServer(String connecId) {
        // Uses the game.host/game.port settings and the fixed name "game", and attaches the
        // listeners before connect(). Any exception is logged and null is returned, so callers
        // must check the result.
        try {
            // 创建TCP连接
            TaurusClient client = new TaurusClient(host + ":" + port, "game", TaurusClient.ConnectionProtocol.Tcp);

            // 设置事件监听器
            setupEventListeners(client, connecId);

            // 连接到服务器
            client.connect();

            return client;
        } catch (Exception e) {
            log.error("连接到游戏服务器时发生异常", e);
            return null;
        }
    }

    /**
     * 主动断开连接
     */
    public void disconnectFromGameServer(String connecId) {
        // 添加详细清理日志
        log.info("开始主动断开连接：{}", connecId);
        // The mapping is removed first, so any message still arriving for this id is dropped by
        // handleProtocol's null check. The removed RobotUser is kept to close its client at the
        // end.
        RobotUser robotUser = EXGameController.robotRoomMapping.remove(connecId);
        
        // 从活跃连接集合中移除
        activeConnections.remove(connecId);
        // Once out of both tracking tables, the id is not selected again by
        // cleanupExpiredInstances.
        connectionCreationTime.remove(connecId);
        
        // 清理 connecId 相关的 FangPaoFaHandler 实例和其他数据
        if (connecId != null) {
            // 清空 FangPaoFaHandler 实例中的集合数据
            FangPaoFaHandler handler = fangpaofaHandlerInstances.get(connecId);
            // clearAllData runs before the handler is dropped, so its collections are emptied as
            // well as uncached.
            if (handler != null) {
                handler.clearAllData();
                log.info("清空 FangPaoFaHandler 集合数据：{}", connecId);
            }
            
            // 移除 FangPaoFaHandler 实例
            fangpaofaHandlerInstances.remove(connecId);
            
            // 清理 RobotConnectionManager 中的玩家行为记录
            playerOutcardsMapByConn.remove(connecId);
            // The table sets are removed whole; a later getter call for this id starts again with
            // empty tables.
            playerchisMapByConn.remove(connecId);
            playerpengsMapByConn.remove(connecId);
            playermingsMapByConn.remove(connecId);
            playerzisMapByConn.remove(connecId);
            
            log.info("清理完成，当前活跃连接数：{}, 实例数：{}", activeConnections.size(), fangpaofaHandlerInstances.size());
        }
        
        // 断开客户端连接
        if (robotUser != null) {
            TaurusClient client = robotUser.getClient();
            if (client != null) {
                // killConnection is called only on a connected client, and its exception is caught
                // so that the robot room cleanup below still runs.
                try {
                    if (client.isConnected()) {
                        client.killConnection();
                    }
                    log.info("客户端主动断开连接完成：{}", connecId);
                } catch (Exception e) {
                    log.error("断开客户端连接时发生异常：{}, 错误：{}", connecId, e.getMessage(), e);
                }
            } else {
                log.warn("客户端连接不存在：{}", connecId);
            }
            // 清理机器人房间信息
            EXGameController.removeRobotRoomInfo(robotUser.getRobotId());
        }

    }
    
    /**
     * 清理过期连接实例
     * 清理超过最大存活时间的连接实例，防止内存泄漏
     */
    private void cleanupExpiredInstances() {
        // Called only from getFangPaoFaHandlerInstance, so idle connections are removed only when
        // some connection's handler is looked up. Every tracked id is scanned each time.
        long currentTime = System.currentTimeMillis();
        List<String> expiredConnections = new ArrayList<>();

        // Expired ids are gathered first and disconnected in a second loop, because
        // disconnectFromGameServer removes entries from connectionCreationTime. Example: an id
        // last looked up at t, with a scan at t + 300001 ms, gives 300001 > 300000 and is
        // disconnected; at exactly t + 300000 it is kept.
        for (Map.Entry<String, Long> entry : connectionCreationTime.entrySet()) {
            if (currentTime - entry.getValue() > MAX_CONNECTION_LIFETIME) {
                expiredConnections.add(entry.getKey());
            }
        }
        
        // 清理过期连接
        for (String connecId : expiredConnections) {
            // Each expired id gets the full disconnect, including the Redis-free local cleanup and
            // closing its client.
            log.info("清理过期连接实例：{}", connecId);
            disconnectFromGameServer(connecId);
        }
        
        if (!expiredConnections.isEmpty()) {
            log.info("本次清理了 {} 个过期连接实例", expiredConnections.size());
        }
    }

    /**
     * 设置事件监听器
     */
    public void setupEventListeners(TaurusClient client,String connecId) {
        // 创建消息事件监听器
        IEventListener messageListener = new IEventListener() {
            @Override
            public void handleEvent(Event event) {
                // Assumes every onevent carries a Message under "msg". The command is logged and
                // printed, empty commands are skipped, and the connecId is the one fixed when this
                // listener was built.
                Message message = (Message) event.getParameter("msg");
                ITObject param = message.param;
                String command = message.command;
                log.debug("fls OnEvent msg： {}", command);
                System.out.println("协议号"+command);
                // 处理游戏协议
                if (StringUtil.isNotEmpty(command)) {
                    handleProtocol(command, message, client, connecId);
                }
            }
        };

        // 创建连接事件监听器
        IEventListener connectListener = new IEventListener() {
            @Override
            public void handleEvent(Event event) {
                // Reads the message and socket code but takes no action on connect events.
                Message message = (Message) event.getParameter("msg");
                SocketCode code = (SocketCode) event.getParameter("code");

            }
        };
        // 添加事件监听器
        client.addEventListener("onevent", messageListener);
        client.addEventListener("connect", connectListener);

    }

    /**
     * 重连到游戏服务器
     */
    public void reconnectToGameServer(MessageResponse response,RobotUser robotUser , TaurusClient client) {

        // Built the same way as in connectGame, so it finds the same cached handler and
        // per-connection tables.
        String connecId = robotUser.getCurrentRoomId()+"_"+robotUser.getRobotId();
        // When the client is not connected, the response is not read at all and reconnect is
        // called instead.
        if (client.isConnected()) {
            try {
                // tableInfo supplies the seats; reloadInfo supplies the turn, hand and discards.
                // Without tableInfo nothing further is done.
                ITObject obj = response.messageData.param.getTObject("tableInfo");
                ITObject reloadInfo = response.messageData.param.getTObject("reloadInfo");
                if (obj != null) {
                    // The robot's seat comes from the entry whose aid equals its robot id. If
                    // several match, the last one wins; if none match, the seat keeps its previous
                    // value.
                    ITArray playerData = obj.getTArray("playerData");
                    // 获取玩家数据
                    for( int i = 0; i < playerData.size(); i++) {
                        ITObject tms = playerData.getTObject(i);
                        Integer tmuserid = tms.getInt("aid");
                        // 检查当前机器人是否在玩家数据中
                        if (tmuserid == Integer.parseInt(robotUser.getRobotId())) {
                            Integer seat = tms.getInt("seat");
                            // 更新机器人的座位信息
                            robotUser.setSeat(seat);
                        }
                    }
                    log.info("playerData: {}", playerData);
                    log.info("obj: {}", obj);
                    log.info("reloadInfo: {}", reloadInfo);

                    if (reloadInfo != null) {
                        // 检查当前是否是自己的回合，重连时要马上处理
                        int curren_outcard_seat = reloadInfo.getInt("curren_outcard_seat");
                        // Only when the seat to play is the robot's own does it rebuild state and
                        // play. Otherwise reconnecting only updates the seat.
                        if (curren_outcard_seat == robotUser.getSeat()) {
                        ITArray hand_card = reloadInfo.getTArray("hand_card");
                        ITArray info_list = reloadInfo.getTArray("info_list");

                        List<Integer> hcard = new ArrayList<>();
                        // 将hand_card转换为List<Integer>
                        if (hand_card != null) {
                            for (int i = 0; i < hand_card.size(); i++) {
                                hcard.add(hand_card.getInt(i));
                            }
                        }

                        // 初始化outcardList
                        ITArray outcardArray = new TArray();
                        // Takes outcard_list from the entry whose playerid is the robot's id. When
                        // no entry matches, the empty TArray stays and no discard sync is done.
                        if (info_list != null) {
                            for (int i = 0; i < info_list.size(); i++) {
                                ITObject tms = info_list.getTObject(i);
                                Integer playerid = tms.getInt("playerid");
                                if (playerid == Integer.parseInt(robotUser.getRobotId())) {
                                    outcardArray = tms.getTArray("outcard_list");
                                }
                            }
                        }


                        log.info("hcard>0{}", hcard);
                        // 如果数据不为空
                        if (hcard.size()>0) {
                            // 获取当前连接的FangPaoFaHandler实例
                            FangPaoFaHandler currentInstance = getFangPaoFaHandlerInstance(connecId);
                            
                            // 检查是否需要使用Redis恢复的数据
                            List<Integer> currentHand = currentInstance.getChangShaCardInhand();
                            // The server hand replaces local state only when the local hand is
                            // empty or the server has more cards. Example: local 0 cards, server
                            // used; local 10, server 11, server used; local 11, server 11 or 10,
                            // the hand restored from Redis is kept.
                            if (currentHand.isEmpty() || hcard.size() > currentHand.size()) {
                                // 使用服务器数据
                                currentInstance.updateHandCard(hcard);
                                log.info("断线重连：同步手牌数据，服务器手牌:{}", hcard);
                            } else {
                                // 使用Redis恢复的数据
                                log.info("断线重连：使用Redis恢复的手牌数据，数量:{}", currentHand.size());
                            }
                            
                            // 同样处理出牌数据
                            if(outcardArray.size()>0) {
                                List<Integer> outcards = new ArrayList<>();
                                for (int i = 0; i < outcardArray.size(); i++) {
                                    outcards.add(outcardArray.getInt(i));
                                }
                                
                                List<Integer> currentOutCards = currentInstance.getChuGuoCardInhand();
                                // Same rule for discards: server list used when the local list is
                                // empty or shorter than the server's.
                                if (currentOutCards.isEmpty() || outcards.size() > currentOutCards.size()) {
                                    // 使用服务器数据
                                    currentInstance.updateOutCard(outcards);
                                    log.info("断线重连：同步出牌数据，服务器出牌:{}", outcards);
                                } else {
                                    // 使用Redis恢复的数据
                                    log.info("断线重连：使用Redis恢复的出牌数据，数量:{}", currentOutCards.size());
                                }
                            }
                            // 经过两秒延时后执行出牌操作
                            ThreadPoolConfig.scheduleDelay(() -> {
                                // After the 2 second delay the handler is fetched again by id,
                                // which refreshes its time. If the connection was disconnected
                                // meanwhile, this creates a new empty handler.
                                try {
                                    // 重新获取FangPaoFaHandler实例（确保数据一致性）
                                    FangPaoFaHandler reconnectedInstance = getFangPaoFaHandlerInstance(connecId);
                                    
                                    // 使用connecId作为外层Map的key来获取对应的映射
                                    Map<Integer, List<Integer>> currentPlayerOutcardsMap = getPlayerOutcardsMap(connecId);
                                    Map<Integer, List<Integer>> currentPlayerchisMap = getPlayerchisMap(connecId);
                                    Map<Integer, List<Integer>> currentPlayerpengsMap = getPlayerpengsMap(connecId);
                                    Map<Integer, List<Integer>> currentPlayermingsMap = getPlayermingsMap(connecId);
                                    Map<Integer, List<Integer>> currentPlayerzisMap = getPlayerzisMap(connecId);
                                    
                                    // Plays using the tables last filled by command 812 for this
                                    // connection.
                                    reconnectedInstance.outCard(client, currentPlayerOutcardsMap, currentPlayerchisMap, currentPlayerpengsMap, currentPlayermingsMap, currentPlayerzisMap);
                                    log.info("断线重连后成功执行出牌操作");
                                } catch (Exception e) {
                                    // On failure the robot's status is set to 1; a failure there
                                    // is logged separately so the task ends quietly.
                                    log.error("断线重连后执行出牌操作时发生异常", e);
                                    try {
                                        if (robotUser != null) {
                                            robotUser.setStatus(1);
                                        }
                                    } catch (Exception ex) {
                                        log.error("更新机器人状态时发生异常", ex);
                                    }
                                }
                            }, 2, TimeUnit.SECONDS);

                        } else {
                            log.warn("警告：重连时未获取到手牌数据");
                        }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception while reading the reload data is caught here and logged with the
                // exception.
                log.error("机器人断线重连异常", e);
            }
            // 如果断线，尝试重新连接
        } else {
            reconnect(robotUser);
        }
    }

    /**
     * 处理游戏协议
     *
     * @param command 协议命令
     * @param message 消息对象
     */
    private void handleProtocol(String command, Message message, TaurusClient client, String connecId) {
        // 根据连接ID获取机器人对象
        RobotUser robotUser = EXGameController.robotRoomMapping.get(connecId);
        
        // 更新房间的最后访问时间
        EXGameController.updateLastAccessTime(connecId);
        
        // updateLastAccessTime runs before this check, so it is called even for ids with no robot.
        // An unknown id makes the whole message ignored.
        if (robotUser == null) {
            log.error("未找到机器人用户信息，连接ID: {}", connecId);
            return;
        }
        // Robot ids are stored as strings; a non-numeric id throws here, before the Redis
        // connections below are taken.
        int robotId = Integer.parseInt(robotUser.getRobotId());
        ITObject param = message.param;

        // 获取FangPaoFaHandler实例
        FangPaoFaHandler handler = getFangPaoFaHandlerInstance(connecId);

        // 添加连接管理
        Jedis jedis0 = Redis.use().getJedis();
        // Two pooled connections are borrowed for every command and returned in the finally block
        // whichever branch runs; jedis2 serves the robot-info and play hashes in the 811 branch.
        Jedis jedis2 = Redis.use("group1_db2").getJedis();
        try {
            // Commands are compared as strings one after another; an unknown command falls through
            // with no action.
            if ("811".equalsIgnoreCase(command)) {
                // 处理811协议
                robotUser.setStatus(2);
                
                // pid不为0时更新对局中的机器人状态
                String key = robotId + "";
                // Both circleId and pid must exist in the robot's info hash, and pid "0" skips the
                // write.
                if (jedis2.hget("{robortInfo}:" + key, "circleId") != null
                        && jedis2.hget("{robortInfo}:" + key, "pid") != null) {
                    String circleId = jedis2.hget("{robortInfo}:" + key, "circleId");
                    String pid = jedis2.hget("{robortInfo}:" + key, "pid");
                    // Example: circleId 7, pid 12 and robot 1001 write field "1001" = "2" into
                    // hash g{7}:play:12.
                    String getStart = "g{" + circleId + "}:play:" + pid;
                    if (!pid.equals("0")) {
                        jedis2.hset(getStart, key, "2");
                    }
                }
                
                // 处理手牌数据初始化
                handler.initHandCards(message);

                // 保存数据到Redis，防止重连操作异常
                FangPaoFaHandler currentInstance = fangpaofaHandlerInstances.get(connecId);
                // The instance is fetched again by id; it is the same one
                // getFangPaoFaHandlerInstance just cached. Saving after initHandCards makes the
                // stored snapshot include the new hand.
                currentInstance.saveToRedis(connecId);

            } else if ("812".equalsIgnoreCase(command)) {

                // 812协议处理
                ITArray outcard_map = param.getTArray("outcard_map");// 玩家出牌
                ITArray opchicards = param.getTArray("opchicards");// 玩家吃牌
                ITArray oppengcards = param.getTArray("oppengcards");// 玩家碰牌
                ITArray opmingcards = param.getTArray("opmingcards");// 玩家明杠
                ITArray opzicards = param.getTArray("opzicards");// 玩家自摸

                // 获取当前连接的玩家牌数据Map，每个connecId独立管理
                Map<Integer, List<Integer>> currentPlayerOutcardsMap = getPlayerOutcardsMap(connecId);
                Map<Integer, List<Integer>> currentPlayerchisMap = getPlayerchisMap(connecId);
                Map<Integer, List<Integer>> currentPlayerpengsMap = getPlayerpengsMap(connecId);
                Map<Integer, List<Integer>> currentPlayermingsMap = getPlayermingsMap(connecId);
                Map<Integer, List<Integer>> currentPlayerzisMap = getPlayerzisMap(connecId);

                // The five tables are cleared in place, so each 812 message is a full snapshot: a
                // player missing from it has no entry afterwards. The same map objects are later
                // read by the 813 branch and by the reconnect task.
                currentPlayerOutcardsMap.clear();
                currentPlayerchisMap.clear();
                currentPlayerpengsMap.clear();
                currentPlayermingsMap.clear();
                currentPlayerzisMap.clear();

                // 处理出牌数据 - 支持多个玩家
                if (outcard_map != null) {
                    // Each element carries a playerId and a list of card ints; a second element
                    // for the same playerId overwrites the first.
                    for (int i = 0; i < outcard_map.size(); i++) {
                        ITObject playerData = outcard_map.getTObject(i);
                        int playerId = playerData.getInt("playerId");
                        ITArray outcardsArray = playerData.getTArray("outcards");

                        List<Integer> outcardsList = new ArrayList<>();
                        for (int j = 0; j < outcardsArray.size(); j++) {
                            outcardsList.add(outcardsArray.getInt(j));
                        }
                        currentPlayerOutcardsMap.put(playerId, outcardsList);
                    }
                }

                // 处理吃牌数据 - 支持多个玩家
                if (opchicards != null) {
                    // The chi, peng, ming gang and self-drawn tables follow the same pattern, each
                    // reading an inner array named like the outer one.
                    for (int i = 0; i < opchicards.size(); i++) {
                        ITObject playerData = opchicards.getTObject(i);
                        int playerId = playerData.getInt("playerId");
                        ITArray outchiArray = playerData.getTArray("opchicards");

                        List<Integer> outchiList = new ArrayList<>();
                        for (int j = 0; j < outchiArray.size(); j++) {
                            outchiList.add(outchiArray.getInt(j));
                        }
                        currentPlayerchisMap.put(playerId, outchiList);
                    }
                }

                // 处理碰牌数据 - 支持多个玩家
                if (oppengcards != null) {
                    for (int i = 0; i < oppengcards.size(); i++) {
                        ITObject playerData = oppengcards.getTObject(i);
                        int playerId = playerData.getInt("playerId");
                        ITArray outpengArray = playerData.getTArray("oppengcards");

                        List<Integer> outpengList = new ArrayList<>();
                        for (int j = 0; j < outpengArray.size(); j++) {
                            outpengList.add(outpengArray.getInt(j));
                        }
                        currentPlayerpengsMap.put(playerId, outpengList);
                    }
                }

                // 处理明杠数据 - 支持多个玩家
                if (opmingcards != null) {
                    for (int i = 0; i < opmingcards.size(); i++) {
                        ITObject playerData = opmingcards.getTObject(i);
                        int playerId = playerData.getInt("playerId");
                        ITArray outmingArray = playerData.getTArray("opmingcards");

                        List<Integer> outmingList = new ArrayList<>();
                        for (int j = 0; j < outmingArray.size(); j++) {
                            outmingList.add(outmingArray.getInt(j));
                        }
                        currentPlayermingsMap.put(playerId, outmingList);
                    }
                }

                // 处理自摸数据 - 支持多个玩家
                if (opzicards != null) {
                    for (int i = 0; i < opzicards.size(); i++) {
                        ITObject playerData = opzicards.getTObject(i);
                        int playerId = playerData.getInt("playerId");
                        ITArray outziArray = playerData.getTArray("opzicards");

                        List<Integer> outziList = new ArrayList<>();
                        for (int j = 0; j < outziArray.size(); j++) {
                            outziList.add(outziArray.getInt(j));
                        }
                        currentPlayerzisMap.put(playerId, outziList);
                    }
                }

                // 处理出牌广播
                handler.onDiscardBroadcast(message);

            } else if ("819".equalsIgnoreCase(command)) {
                // 处理摸牌事件
                handler.drawCard(message,robotUser);
                // 保存数据到Redis，防止重连操作异常
                FangPaoFaHandler currentInstance = fangpaofaHandlerInstances.get(connecId);
                // Saved after drawCard so the stored snapshot includes the drawn card.
                currentInstance.saveToRedis(connecId);

            } else if ("813".equalsIgnoreCase(command)) {
                // 813协议 - 轮到机器人出牌时做出牌决策
                // 获取当前连接的玩家牌数据Map，每个connecId独立管理
                Map<Integer, List<Integer>> currentPlayerOutcardsMap = getPlayerOutcardsMap(connecId);
                Map<Integer, List<Integer>> currentPlayerchisMap = getPlayerchisMap(connecId);
                Map<Integer, List<Integer>> currentPlayerpengsMap = getPlayerpengsMap(connecId);
                Map<Integer, List<Integer>> currentPlayermingsMap = getPlayermingsMap(connecId);
                Map<Integer, List<Integer>> currentPlayerzisMap = getPlayerzisMap(connecId);

                // The decision reads the tables from the latest 812 plus the robot id; the state
                // is saved afterwards so a reconnect can restore it.
                handler.makeDiscardDecision(client, currentPlayerOutcardsMap, currentPlayerchisMap, currentPlayerpengsMap, currentPlayermingsMap, currentPlayerzisMap, robotId);
                // 保存数据到Redis，防止重连操作异常
                FangPaoFaHandler currentInstance = fangpaofaHandlerInstances.get(connecId);
                currentInstance.saveToRedis(connecId);

            } else if ("814".equalsIgnoreCase(command)) {
                // 814操作提示
                handler.actionTip(param, client, robotUser);

            } else if ("822".equalsIgnoreCase(command)) {
                // 放炮提示
                FangPaoFaHandler.fangPaoTipEvent(message, client);

            } else if ("832".equalsIgnoreCase(command)) {
                // 打鸟处理
                handler.daniao(param, client);

            } else if ("1015".equalsIgnoreCase(command)) {
                // 飘操作协议
                log.info("收到飘操作协议：{}", param);

            } else if ("2001".equalsIgnoreCase(command)) {
                // 玩家加入房间
                // 延迟6秒后检查房间内是否只剩机器人，是则发送1005退出房间
                ThreadPoolConfig.scheduleDelay(() -> {
                    // Runs on the scheduler after 6 seconds with its own Redis connection, since
                    // the ones borrowed by handleProtocol are closed by then.
                    Jedis jedis = Redis.use().getJedis();
                    try {
                        String rid = String.valueOf(robotUser.getCurrentRoomId());

                        // players is stored as a bracketed, comma-separated id list. Example:
                        // "[1001]" becomes "1001", one id, and if it equals this robot the robot
                        // leaves; "[1001,1002]" gives two ids and nothing happens; null or "[]"
                        // returns at once.
                        String playersStr = jedis.hget("room:" + rid, "players");
                        if (playersStr == null || playersStr.equals("[]")) {
                            return;
                        }

                        String players = playersStr.substring(1, playersStr.length() - 1);
                        String[] playerIds = players.split(",");
                        // 只有机器人玩家时退出房间
                        if (playerIds.length == 1) {
                            int playerId = Integer.parseInt(playerIds[0].trim());
                            if (playerId == robotId) {
                                ITObject params = TObject.newInstance();
                                // Cleanup waits for the server's reply to 1005: room info removed,
                                // Redis flags reset, then local state dropped.
                                client.send("1005", params, response -> {
                                    // 清理机器人信息
                                    EXGameController.removeRobotRoomInfo(String.valueOf(robotId));
                                    // 更新redis
                                    updateLeftoverRobot(robotId);
                                    // 断连
                                    disconnectFromGameServer(connecId);
                                    log.info("2001发送退出房间协议1005，robotId: {}", robotId);
                                });
                            }
                        }

                    } catch (Exception e) {
                        log.error("处理玩家加入房间检查时发生异常", e);
                    } finally {
                        if (jedis != null)
                            jedis.close();
                    }
                }, 6, TimeUnit.SECONDS);

                log.info("玩家{}加入房间:{}", robotUser.getCurrentRoomId(), param);

            } else if ("2002".equalsIgnoreCase(command)) {
                // 玩家退出房间
                // 延迟6秒后检查房间内是否只剩机器人，是则发送1005退出房间
                ThreadPoolConfig.scheduleDelay(() -> {
                    // Same six-second check and leave sequence as 2001, run when a player leaves
                    // the room.
                    Jedis jedis = Redis.use().getJedis();
                    try {
                        String rid = String.valueOf(robotUser.getCurrentRoomId());
                        String playersStr = jedis.hget("room:" + rid, "players");
                        if (playersStr == null || playersStr.equals("[]")) {
                            return;
                        }
                        String players = playersStr.substring(1, playersStr.length() - 1);
                        String[] playerIds = players.split(",");
                        // 只有机器人玩家时退出房间
                        if (playerIds.length == 1) {
                            int playerId = Integer.parseInt(playerIds[0].trim());
                            if (playerId == robotId) {
                                ITObject params = TObject.newInstance();
                                client.send("1005", params, response -> {
                                    // 清理机器人信息
                                    EXGameController.removeRobotRoomInfo(String.valueOf(robotId));
                                    // 更新redis
                                    updateLeftoverRobot(robotId);
                                    // 断连
                                    disconnectFromGameServer(connecId);
                                    log.info("2002发送退出房间协议1005，robotId: {}", robotId);
                                });
                            }
                        }
                    } catch (Exception e) {
                        log.error("处理玩家退出房间检查时发生异常", e);
                    } finally {
                        if (jedis != null)
                            jedis.close();
                    }
                }, 6, TimeUnit.SECONDS);

            } else if ("2005".equalsIgnoreCase(command)) {
                // 解散房间通知
                // 清理机器人和房间信息
                EXGameController.removeRobotRoomInfo(String.valueOf(robotId));
                // 更新redis
                updateLeftoverRobot(robotId);
                // 断连
                disconnectFromGameServer(connecId);
                log.info("2005玩家发送解散房间协议，robotId: {}", robotId);

            } else if ("2008".equalsIgnoreCase(command)) {
                // 更新redis设置0
                updateLeftoverRobot(Integer.parseInt(robotUser.getRobotId()));
                // 断连
                disconnectFromGameServer(connecId);

            } else if ("2009".equalsIgnoreCase(command)) {
                // 6秒后检查房间内是否只剩机器人
                ThreadPoolConfig.scheduleDelay(() -> {
                    // Unlike 2001 and 2002, this compares with the aid carried by the message
                    // rather than this robot's id, and returns without action when aid is missing.
                    Jedis jedis = null;
                    try {
                        jedis = Redis.use().getJedis();
                        // 获取机器人信息
                        Integer paramRobotId = param.getInt("aid");
                        if (robotUser == null || paramRobotId == null) {
                            return;
                        }

                        String rid = String.valueOf(robotUser.getCurrentRoomId());
                        String playersStr = jedis.hget("room:" + rid, "players");
                        
                        if (playersStr == null || playersStr.equals("[]")) {
                            return;
                        }

                        String players = playersStr.substring(1, playersStr.length() - 1);
                        String[] playerIds = players.split(",");
                        // 只有机器人玩家时退出房间
                        if (playerIds.length == 1) {
                            int playerId = Integer.parseInt(playerIds[0].trim());
                            // 只有机器人一个玩家时通知退出房间
                            if (playerId == paramRobotId) {

                                // 更新count计数
                                String gpid = jedis.hget(rid, "gpid");
                                // gpid is read from the hash named by the bare room id, without
                                // the "room:" prefix. A count entry is lowered by 1 only if it
                                // exists and is above 0; example: count {5: 2} with gpid "5"
                                // becomes {5: 1}.
                                if (gpid != null && count != null && count.containsKey(Integer.parseInt(gpid))) {
                                    Integer currentValue = count.get(Integer.parseInt(gpid));
                                    if (currentValue != null && currentValue > 0) {
                                        count.put(Integer.parseInt(gpid), currentValue - 1);
                                    }
                                }

                                ITObject params = TObject.newInstance();
                                // Here the local disconnect runs before the Redis flags are reset,
                                // the reverse of the 2001 and 2002 order.
                                client.send("1005", params, response -> {
                                    // 清理机器人信息
                                    EXGameController.removeRobotRoomInfo(String.valueOf(paramRobotId));
                                    // 断连
                                    disconnectFromGameServer(connecId);
                                    // 更新redis
                                    updateLeftoverRobot(paramRobotId);
                                    log.info("2009发送退出房间协议1005，robotId: {}", paramRobotId);
                                });
                            }
                        }

                    } catch (NumberFormatException e) {
                        // Number and null errors get their own log lines; the Redis connection is
                        // returned in finally in every case.
                        log.error("2009协议数字格式异常，robotId: {}, connecId: {}", param.get("aid"), connecId);
                    } catch (NullPointerException e) {
                        log.error("2009协议空指针异常，connecId: {}", connecId);
                    } catch (Exception e) {
                        log.error("2009协议处理异常: {}, connecId: {}", e.getMessage(), connecId, e);
                    } finally {
                        if (jedis != null) {
                            jedis.close();
                        }
                    }
                }, 6, TimeUnit.SECONDS);

            } else if ("817".equalsIgnoreCase(command)) {
                // 清空 FangPaoFaHandler 集合数据
                handler.clearAllData();
                
                // type为1或2时退出房间
                Integer type = param.getInt("type");
                // If type is null the comparison throws and the outer catch logs it. Only types 1
                // and 2 lower count, reset the Redis flags and disconnect.
                if (type == 1 || type == 2) {
                    // 更新count
                    if (count != null && count.containsKey(pid)) {
                        Integer currentValue = count.get(pid);
                        // count is keyed by the pid field here.
                        if (currentValue > 0) {
                            count.put(pid, currentValue - 1);
                        }
                    }
                    // 更新redis
                    updateLeftoverRobot(Integer.parseInt(robotUser.getRobotId()));
                    // 断连
                    disconnectFromGameServer(connecId);
                }
                
                // 发送1003协议
                ITObject params = TObject.newInstance();
                // 1003 is sent for every 817 message whatever the type, carrying the client's
                // session; the reply is ignored.
                params.putString("session", client.getSession());
                client.send("1003", params, new ICallback<MessageResponse>() {
                    @Override
                    public void action(MessageResponse t) {
                    }
                });

            } else if ("815".equalsIgnoreCase(command)) {
                // 玩家操作
                handler.onPlayerAction(param, robotUser);

            } else if ("821".equalsIgnoreCase(command)) {
                // 补牌协议
                handler.bupai(param, robotUser);

            } else if ("818".equalsIgnoreCase(command)) {
                // 过牌协议
                handler.guopai(param, client, robotUser);

            } else if ("833".equalsIgnoreCase(command)) {
                // 飘鸟提示协议
                handler.piaoNiaoTip();

            } else if ("2031".equalsIgnoreCase(command)) {
                // 飘鸟提示 reload
                log.info("收到飘鸟提示 reload: {}", param);

            } else if("2032".equalsIgnoreCase(command)) {
                // 飘鸟事件
                log.info("收到飘鸟事件：{}", param);

            }
        } catch (Exception e) {
            // Only the message and the command are logged, without the stack trace; the Redis
            // connections are still returned below.
            log.error("处理接收到的游戏协议异常：{}, command: {}", e.getMessage(), command);
        } finally {
            // 关闭 jedis0
            if (jedis0 != null)
                jedis0.close();
            // 关闭 jedis2
            if (jedis2 != null)
                jedis2.close();
        }
    }
    
    /**
     * 更新剩余机器人数据
     * @param robotId 机器人ID
     */
    private void updateLeftoverRobot(int robotId) {
        // Both writes mark the robot as free: field robotId in gallrobot and field start in
        // {grobot}:robotId become "0". The connection is returned even if a write throws, and the
        // exception still reaches the caller.
        Jedis jedis2 = Redis.use("group1_db2").getJedis();
        try {
            jedis2.hset("gallrobot", String.valueOf(robotId), "0");
            jedis2.hset("{grobot}:" + robotId, "start", "0");
            log.info("机器人 {} 退出房间，修改gallrobot为0", robotId);
        } finally {
            jedis2.close();
        }
    }

    /**
     * 登录方法 - 使用CompletableFuture异步处理登录和房间加入
     *
     * @param robotUser 机器人用户
     */
    public void login(RobotUser robotUser) {
        log.info("login:{}", robotUser.getRobotId());
        ITObject object = null;
        // 每次创建新的实例
        AccountBusiness accountBusiness = new AccountBusiness();
        try {
            // fastLogin is tried first; only a null result falls back to id-and-password login.
            object = accountBusiness.fastLogin(Integer.parseInt(robotUser.getRobotId()));
            // 登录结果含token，只记录是否成功
            log.info("object:{}", object != null);
            if (object == null) {
                // 快速登录失败，使用密码登录
                object = accountBusiness.idPasswordLogin(Integer.parseInt(robotUser.getRobotId()),
                        robotUser.getPassword());
            }
            // The result is copied to a final local for the lambda. The room join runs on the
            // business pool, so login returns without waiting for it.
            ITObject finalObject = object;
            // 异步执行登录后的房间加入操作，不影响后续登录流程
            CompletableFuture.runAsync(() -> {
                // Nothing more happens when both logins fail or the result has no account object.
                // The surrounding try/catch covers only the login calls, not this task.
                if (finalObject != null && finalObject.getTObject("account") != null) {
                    ITObject validate = TObject.newInstance();
                    validate.putString("token", finalObject.getString("token"));
                    robotUser.setToken(finalObject.getString("token"));
                    robotUser.setLoginsession("{user}:" + robotUser.getRobotId());
                    // connectGame below does nothing unless isLogin is true, so it must be set
                    // before that call.
                    if (robotUser.getLoginsession() != null)
                        robotUser.setIsLogin(true);
                    // 登录成功后，检查重启获取的机器人是否还有当前房间id，有的话要加入
                    if (finalObject.getTObject("account").get("roomid") != null) {
                        // roomid can be any object; its string form must parse as an int.
                        String roomid = finalObject.getTObject("account").get("roomid").toString();
                        robotUser.setCurrentRoomId(Integer.parseInt(roomid));
                        // connectGame runs before connecId is set and before the join, so the
                        // client and the robotRoomMapping entry exist when webGroupJoinRoom is
                        // called.
                        this.connectGame(robotUser);
                        robotUser.setConnecId(robotUser.getCurrentRoomId()+"_"+robotUser.getRobotId());
                        log.info("重启获取的机器人还有当前房间，准备加入: {}", robotUser.getConnecId());
                        exGameController.webGroupJoinRoom(robotUser);
                    }
                }
            }, ThreadPoolConfig.getBusinessThreadPool());
        } catch (Exception e) {
            log.error("机器人登录异常", e);
        }
    }

    /**
     * 连接游戏服务器
     */
    public void connectGame(RobotUser robotUser) {
        // Does nothing for a robot that is not logged in. A new client is built when none exists
        // or the existing one is disconnected; a connected client is only marked as connected.
        if (robotUser.isLogin) {
        if (robotUser.getClient() == null) {
            // The client name is "cm" plus the robot id, and the login session is set on the
            // client before connect().
            TaurusClient client = new TaurusClient(robotUser.getGameHost() + ":" + robotUser.getGamePort(),
                    "cm" + robotUser.getRobotId(), TaurusClient.ConnectionProtocol.Tcp);
            client.setSession(robotUser.getLoginsession());
            client.connect();
            // 连接ID格式为：房间号_机器人id
            setupEventListeners(client, robotUser.getCurrentRoomId()+"_"+robotUser.getRobotId());
            // isConnected is read right after connect(), before the 1 second pause, so the stored
            // flag reflects that moment.
            robotUser.setIsconnect(client.isConnected());
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                log.error("连接游戏服务器时发生异常", e);
            }
            // The client and mapping are stored only after the pause; if no mapping exists yet for
            // this id, handleProtocol ignores messages arriving during the pause.
            robotUser.setClient(client);
            EXGameController.robotRoomMapping.put(robotUser.getCurrentRoomId()+"_"+robotUser.getRobotId(), robotUser);
        } else {
            log.info("reconnect");
            log.info("client.isConnected(){}", robotUser.getClient().isConnected());
            if (robotUser.getClient().isConnected()) {
                robotUser.setIsconnect(true);
            } else {
                log.info("reconnect{}", robotUser.getClient().getGameID());

                // A disconnected client is replaced by a new one with a new listener, whereas
                // reconnect() calls connect() again on the same client.
                TaurusClient client = new TaurusClient(robotUser.getGameHost() + ":" + robotUser.getGamePort(),
                        "cm" + robotUser.getRobotId(), TaurusClient.ConnectionProtocol.Tcp);
                client.setSession(robotUser.getLoginsession());
                client.connect();
                setupEventListeners(client, robotUser.getCurrentRoomId()+"_"+robotUser.getRobotId());
                robotUser.setIsconnect(client.isConnected());
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    log.error("重新连接游戏服务器时发生异常", e);
                }
                robotUser.setClient(client);
                EXGameController.robotRoomMapping.put(robotUser.getCurrentRoomId()+"_"+robotUser.getRobotId(), robotUser);
            }
        }
        }
    }

    /**
     * Called by reconnectToGameServer when the client is not connected.
     */
    public void reconnect(RobotUser robotUser) {
        TaurusClient client = robotUser.getClient();
        // Nothing happens unless a client exists and is not connected. The stored state then
        // mirrors isConnected() after the call.
        if (client != null && !client.isConnected()) {
            client.connect();
            robotUser.setIsconnect(client.isConnected());
        }

    }

    /**
     * 根据连接ID获取游戏客户端
     * 
     * @param connecId 连接ID
     * @return 游戏客户端，如果不存在则返回null
     */
    public TaurusClient getGameClient(String connecId) {
        // Returns null when no robot is mapped to this id, and also when the mapped robot has no
        // client.
        return EXGameController.robotRoomMapping.get(connecId) != null ? EXGameController.robotRoomMapping.get(connecId).getClient() : null;
    }

    /**
     * 获取当前时间戳（秒）
     * 
     * @return 当前时间戳（秒）
     */
    public int getTime() {
        // Keeps the first 10 digits of the millisecond time string, which equals whole seconds
        // while the millisecond value has 13 digits.
        return Integer.parseInt((System.currentTimeMillis() + "").substring(0, 10));
    }

    /**
     * Sleeps for time milliseconds; an interruption ends the sleep early and is ignored.
     */
    public static void sleepTime(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
        }
    }

}
