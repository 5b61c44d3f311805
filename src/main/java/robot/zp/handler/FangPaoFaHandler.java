/*
 * Tracks one robot's cards through a round of a card game and answers the server's prompts. Deal
 * 811 resets every list and sets the hand. Draws and the robot's own chi and peng change the hand,
 * while broadcasts and passes feed the table and passed lists. discard picks the held card with
 * the lowest value score, sends it on 611 and moves it from hand to out cards. actionTip answers
 * 814 on 612, and daniao answers on 613.
 */
package robot.zp.handler;

import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.ICallback;
import com.taurus.core.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;

import robot.zp.info.RobotUser;
import taurus.client.Message;
import taurus.client.MessageResponse;
import taurus.client.TaurusClient;

/**
 * 放炮罚出牌逻辑：手牌、出牌、过牌和桌面弃牌，出牌决策和操作提示的应答
 * 牌值：101-110 小字一到十，201-210 大字壹到拾
 */
public class FangPaoFaHandler {

    private static final Logger log = Logger.getLogger(FangPaoFaHandler.class);

    /**
     * Replies to 611, 612 and 613 are dropped; nothing comes back to the handler.
     */
    private static final ICallback<MessageResponse> IGNORE_RESPONSE = response -> {
    };

    /**
     * Tip type codes, compared with each tip's type field in actionTip.
     */
    private static final int TYPE_CHI = 1;
    private static final int TYPE_PENG = 2;
    private static final int TYPE_HU = 3;

    // 二七十
    private static final List<Integer> ER_QI_SHI = List.of(2, 7, 10);

    public String session;

    public String token;

    // 手牌
    private final List<Integer> handCards = new ArrayList<>();
    // 自己打出的牌
    private final List<Integer> outCards = new ArrayList<>();
    // 过掉的牌，不再吃碰
    private final List<Integer> passedCards = new ArrayList<>();
    // 桌面弃牌
    private final List<Integer> tableDiscards = new ArrayList<>();

    /**
     * 811 发牌：hand_card 为手牌，其余清空
     */
    public void initHandCards(Message message) {
        // Out, passed and table lists are cleared too, so nothing from the last deal carries into
        // this one.
        clearAllData();
        ITArray handCard = message.param.getTArray("hand_card");
        for (int i = 0; i < handCard.size(); i++) {
            handCards.add(handCard.getInt(i));
        }
        log.info("初始化手牌：{}", handCards);
    }

    /**
     * 812 出牌广播：记入桌面弃牌
     */
    public void onDiscardBroadcast(Message message) {
        // Each copy counted here lowers that card's value by 1 in later discards.
        tableDiscards.add(message.param.getInt("card"));
    }

    /**
     * 819 摸牌
     */
    public void drawCard(Message message, RobotUser robotUser) {
        // Goes through bupai, so a draw by another player leaves the hand unchanged.
        bupai(message.param, robotUser);
    }

    /**
     * 821 补牌：自己的牌加入手牌
     */
    public void bupai(ITObject param, RobotUser robotUser) {
        if (isRobot(param, robotUser)) {
            handCards.add(param.getInt("card"));
        }
    }

    /**
     * 813 轮到机器人出牌，优先出其他玩家打过的牌
     */
    public void makeDiscardDecision(TaurusClient client, Map<Integer, List<Integer>> outcards, Map<Integer, List<Integer>> chis,
                                    Map<Integer, List<Integer>> pengs, Map<Integer, List<Integer>> mings,
                                    Map<Integer, List<Integer>> zis, int robotId) {
        // Discards by robotId itself are not treated as other players' discards in the tie-break.
        discard(client, outcards, robotId, List.of(chis, pengs, mings, zis));
    }

    /**
     * 断线重连后出牌，优先出任一玩家打过的牌
     */
    public void outCard(TaurusClient client, Map<Integer, List<Integer>> outcards, Map<Integer, List<Integer>> chis,
                        Map<Integer, List<Integer>> pengs, Map<Integer, List<Integer>> mings,
                        Map<Integer, List<Integer>> zis) {
        // A null robotId makes every player's discards, the robot's own included, win ties.
        discard(client, outcards, null, List.of(chis, pengs, mings, zis));
    }

    /**
     * 814 操作提示：胡 > 碰 > 不拆对子的吃，过掉的牌不吃不碰，否则过
     */
    public void actionTip(ITObject param, TaurusClient client, RobotUser robotUser) {
        ITArray tipList = param.getTArray("tip_list");
        ITObject hu = null;
        ITObject peng = null;
        ITObject chi = null;
        for (int i = 0; i < tipList.size(); i++) {
            ITObject tip = tipList.getTObject(i);
            int type = tip.getInt("type");
            boolean passed = passedCards.contains(tip.getInt("card"));
            // Only the first tip of each type is kept, and a hu is taken even on a passed card.
            if (type == TYPE_HU && hu == null) {
                hu = tip;
            } else if (type == TYPE_PENG && peng == null && !passed) {
                peng = tip;
            } else if (type == TYPE_CHI && chi == null && !passed && allSingle(tip.getTArray("opcard"))) {
                chi = tip;
            }
        }
        // Hu beats peng, and peng beats chi.
        ITObject choice = hu != null ? hu : peng != null ? peng : chi;
        log.info("机器人 {} 操作提示选择：{}", robotUser.getRobotId(), choice);
        // Id 0 is sent when no tip was chosen.
        answer(client, choice == null ? 0 : choice.getInt("id"));
    }

    /**
     * 815 玩家操作：自己吃碰用掉的牌离开手牌
     */
    public void onPlayerAction(ITObject param, RobotUser robotUser) {
        if (isRobot(param, robotUser)) {
            ITArray opcard = param.getTArray("opcard");
            for (int i = 0; i < opcard.size(); i++) {
                handCards.remove(opcard.getInt(i));
            }
        }
    }

    /**
     * 818 过牌：自己过掉的牌
     */
    public void guopai(ITObject param, TaurusClient client, RobotUser robotUser) {
        if (isRobot(param, robotUser)) {
            passedCards.add(param.getInt("card"));
        }
    }

    /**
     * 822 放炮提示：放炮必胡
     */
    public static void fangPaoTipEvent(Message message, TaurusClient client) {
        // Answers with the prompt's own id, accepting it without looking at any cards.
        answer(client, message.param.getInt("id"));
    }

    /**
     * 832 打鸟：选最小的，没有则0
     */
    public void daniao(ITObject param, TaurusClient client) {
        ITArray niaoList = param.getTArray("niao_list");
        int niao = 0;
        // A missing or empty list sends niao 0.
        if (niaoList != null && niaoList.size() > 0) {
            niao = niaoList.getInt(0);
            for (int i = 1; i < niaoList.size(); i++) {
                niao = Math.min(niao, niaoList.getInt(i));
            }
        }
        ITObject params = TObject.newInstance();
        params.putInt("niao", niao);
        client.send("613", params, IGNORE_RESPONSE);
    }

    /**
     * 833 飘鸟提示
     */
    public void piaoNiaoTip() {
        log.info("收到飘鸟提示");
    }

    /**
     * 手牌和出牌保存到 Redis db0 的 {fpf}:<connecId>
     */
    public void saveToRedis(String connecId) {
        try (Jedis jedis = Redis.use().getJedis()) {
            // Both lists are stored in their toString form, e.g. "[101, 102]", under the fields
            // hand and out.
            jedis.hset("{fpf}:" + connecId, Map.of("hand", handCards.toString(), "out", outCards.toString()));
        }
    }

    public void clearAllData() {
        handCards.clear();
        outCards.clear();
        passedCards.clear();
        tableDiscards.clear();
    }

    public List<Integer> getChangShaCardInhand() {
        // Returns the live list, not a copy; changing it changes the handler's hand.
        return handCards;
    }

    public void updateHandCard(List<Integer> cards) {
        // The argument must not be this handler's own hand list, since clear would empty it before
        // addAll.
        handCards.clear();
        handCards.addAll(cards);
    }

    public List<Integer> getChuGuoCardInhand() {
        // Returns the live list of out cards, not a copy.
        return outCards;
    }

    public void updateOutCard(List<Integer> cards) {
        outCards.clear();
        outCards.addAll(cards);
    }

    private static boolean isRobot(ITObject param, RobotUser robotUser) {
        // Compares as strings, so playerid 9201 matches robot id "9201".
        return String.valueOf(param.getInt("playerid")).equals(robotUser.getRobotId());
    }

    private static void answer(TaurusClient client, int id) {
        ITObject params = TObject.newInstance();
        params.putInt("id", id);
        client.send("612", params, IGNORE_RESPONSE);
    }

    private boolean allSingle(ITArray cards) {
        for (int i = 0; i < cards.size(); i++) {
            // Each card must be in hand exactly once; zero copies or two or more fail.
            if (Collections.frequency(handCards, cards.getInt(i)) != 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * 出价值最低的牌（坎牌不拆，除非只剩坎）；同值先出 robotId 以外玩家打过的牌（robotId 为 null 时任一玩家），再出大牌
     */
    private void discard(TaurusClient client, Map<Integer, List<Integer>> outcards, Integer robotId,
                         List<Map<Integer, List<Integer>>> shown) {
        // With an empty hand nothing is sent and nothing changes.
        if (handCards.isEmpty()) {
            log.warn("手牌为空，无法出牌");
            return;
        }
        // Cards held three or more times (a kan) are left out, so 101, 101, 101, 102, 102, 102,
        // 102, 202 leaves only 202. Only when every card is in a kan, e.g. 101×3 and 102×3, do all
        // distinct cards compete.
        List<Integer> candidates = handCards.stream().filter(card -> Collections.frequency(handCards, card) < 3).distinct().toList();
        if (candidates.isEmpty()) {
            candidates = handCards.stream().distinct().toList();
        }
        Set<Integer> discardedByOthers = new HashSet<>();
        // Integer.equals(null) is false, so a null robotId takes every player's discards.
        outcards.forEach((playerId, cards) -> {
            if (!playerId.equals(robotId)) {
                discardedByOthers.addAll(cards);
            }
        });
        // The card with the lowest value goes first. On a tie a card another player discarded goes
        // first, since false sorts before true. After that the larger card goes first. For 104 and
        // 209, both score 0, so 209 goes unless another player discarded 104. orElseThrow cannot
        // fire, because candidates is not empty here.
        Integer card = candidates.stream().min(Comparator.<Integer>comparingInt(c -> value(c, shown))
                .thenComparing(c -> !discardedByOthers.contains(c))
                .thenComparing(Comparator.reverseOrder())).orElseThrow();
        ITObject params = TObject.newInstance();
        params.putInt("card", card);
        client.send("611", params, IGNORE_RESPONSE);
        // card is an Integer, so this removes one copy by value, not by index.
        handCards.remove(card);
        outCards.add(card);
        log.info("出牌：{}，手牌：{}", card, handCards);
    }

    /**
     * 牌的价值：对子3，同色相邻每张2，同色隔一每张1，大小同数1，二七十搭1，减去已见的张数
     */
    private int value(int card, List<Map<Integer, List<Integer>>> shown) {
        // Exactly two copies give 3; one or three give 0.
        int value = Collections.frequency(handCards, card) == 2 ? 3 : 0;
        // held counts presence only: a neighbour adds 2 if adjacent or 1 if one apart, however
        // many copies are held.
        value += 2 * (held(card - 1) + held(card + 1)) + held(card - 2) + held(card + 2);
        // Counts the same number in the other colour, e.g. 205 for 105.
        value += held(card < 200 ? card + 100 : card - 100);
        int number = card % 100;
        // For 110 with 102 in hand, the number is 10 and 110 − 10 + 2 = 102 is held, so 1 is
        // added.
        if (ER_QI_SHI.contains(number) && ER_QI_SHI.stream().anyMatch(n -> n != number && handCards.contains(card - number + n))) {
            value++;
        }
        // For example, 110 held with 102, and with one 110 on the table, drops from 1 to 0; copies
        // in shown groups count the same way.
        value -= Collections.frequency(tableDiscards, card);
        for (Map<Integer, List<Integer>> map : shown) {
            for (List<Integer> cards : map.values()) {
                value -= Collections.frequency(cards, card);
            }
        }
        return value;
    }

    private int held(int card) {
        return handCards.contains(card) ? 1 : 0;
    }
}
