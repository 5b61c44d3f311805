/*
 * Checks FangPaoFaHandler's discard and prompt rules in two ways. Some cases run end to end
 * through a scripted game server and the shared manager. Others run directly on a handler whose
 * hand is set by updateHandCard and whose choice is read from its out cards.
 */
package robot.zp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.taurus.core.entity.TObject;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import robot.zp.handler.FangPaoFaHandler;
import stubs.GameServer;
import taurus.client.Message;
import taurus.client.TaurusClient;

class FangPaoFaHandlerTest {

    /** A client never connected: what the handler sends is only logged, its choice shows in its out cards. */
    private static final TaurusClient OFFLINE = new TaurusClient("127.0.0.1:1", "test", TaurusClient.ConnectionProtocol.Tcp);

    @Test
    void playsAHandThroughTheManager() throws Exception {
        // The robot holds a kan of 204, sees player 9002 discard 110, then draws 206.
        try (GameServer server = Robots.server("{\"wait\":\"1002\"}",
                "{\"cmd\":\"811\",\"param\":{\"hand_card\":[101,101,102,103,105,110,204,204,204]}}",
                "{\"cmd\":\"812\",\"param\":{\"card\":110,\"playerid\":9002,\"outcard_map\":[{\"playerId\":9002,\"outcards\":[110]}]}}",
                "{\"cmd\":\"819\",\"param\":{\"playerid\":9201,\"card\":206}}",
                "{\"cmd\":\"813\",\"param\":{}}")) {
            Robots.joined(server, "9201", 201);
            // 110 scores 0: +1 as the 2-7-10 partner of 102 and −1 for the 110 on the table. 105
            // and 206 score 1, 101 scores 6, and the 204s are a kan.
            assertEquals(110, Robots.request(server, "611", 1).get("card").getAsInt());
            // Polled rather than read once; the hand then shows 110 gone and the drawn 206 added.
            Robots.until(() -> "[110]".equals(Robots.db0("{fpf}:201_9201", "out")), "snapshot not saved");
            assertEquals("[101, 101, 102, 103, 105, 204, 204, 204, 206]", Robots.db0("{fpf}:201_9201", "hand"));
        }
    }

    @Test
    void answersPrompts() throws Exception {
        try (GameServer server = Robots.server("{\"wait\":\"1002\"}",
                "{\"cmd\":\"811\",\"param\":{\"hand_card\":[101,101,102,105,105,203]}}",
                "{\"cmd\":\"814\",\"param\":{\"tip_list\":[{\"id\":1,\"type\":1,\"card\":103,\"opcard\":[101,102]},"
                        + "{\"id\":2,\"type\":2,\"card\":105,\"opcard\":[105,105]},{\"id\":3,\"type\":3,\"card\":105,\"opcard\":[]}]}}",
                "{\"wait\":\"612\"}",
                "{\"cmd\":\"814\",\"param\":{\"tip_list\":[{\"id\":4,\"type\":1,\"card\":103,\"opcard\":[101,102]}]}}",
                "{\"wait\":\"612\"}",
                "{\"cmd\":\"818\",\"param\":{\"playerid\":9202,\"card\":105}}",
                "{\"cmd\":\"814\",\"param\":{\"tip_list\":[{\"id\":5,\"type\":2,\"card\":105,\"opcard\":[105,105]}]}}")) {
            Robots.joined(server, "9202", 202);
            // Hu, id 3, wins over the peng and the chi in the same list.
            assertEquals(3, Robots.request(server, "612", 1).get("id").getAsInt(), "hu goes first");
            // The chi would use 101, which is held twice.
            assertEquals(0, Robots.request(server, "612", 2).get("id").getAsInt(), "a chi that breaks a pair is passed");
            // Player 9202's 818 on 105 does not mark it passed for this robot, yet the peng is
            // still answered with 0 here.
            assertEquals(0, Robots.request(server, "612", 3).get("id").getAsInt(), "a passed card is not penged");
        }
    }

    @Test
    void neverBreaksAKanWhileAnotherCardIsLeft() {
        // Only 202 is outside a kan, so it is the sole candidate.
        assertEquals(202, discard(List.of(101, 101, 101, 102, 102, 102, 102, 202), Map.of(), Map.of()));
        // Both are kans, so both compete; each scores 2 from the other as a neighbour, and the tie
        // goes to the larger 102.
        assertEquals(102, discard(List.of(101, 101, 101, 102, 102, 102), Map.of(), Map.of()));
    }

    @Test
    void aCardSeenOnTheTableGoesFirst() {
        // Both score 0, so the larger 110 goes.
        assertEquals(110, discard(List.of(105, 110), Map.of(), Map.of()));
        // Three 105s in a peng lower 105 to −3.
        assertEquals(105, discard(List.of(105, 110), Map.of(), Map.of(9002, List.of(105, 105, 105))));
        FangPaoFaHandler handler = handler(List.of(105, 110));
        Message broadcast = new Message();
        broadcast.param = TObject.newInstance();
        broadcast.param.putInt("card", 105);
        // One 105 on the table lowers it to −1, so 105 goes.
        handler.onDiscardBroadcast(broadcast);
        handler.makeDiscardDecision(OFFLINE, Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), 9000);
        assertEquals(List.of(105), handler.getChuGuoCardInhand());
    }

    @Test
    void tiesGoToAnotherPlayersDiscardThenToTheLargerCard() {
        // 104 and 209 tie at 0: 209 goes by default, 104 goes once 9002 has discarded it, and 209
        // goes again when the discard is by 9000, the robot itself.
        assertEquals(209, discard(List.of(104, 209), Map.of(), Map.of()));
        assertEquals(104, discard(List.of(104, 209), Map.of(9002, List.of(104)), Map.of()));
        assertEquals(209, discard(List.of(104, 209), Map.of(9000, List.of(104)), Map.of()));
        FangPaoFaHandler handler = handler(List.of(104, 209));
        // outCard counts every player, so 9000's own 104 now wins the tie.
        handler.outCard(OFFLINE, Map.of(9000, List.of(104)), Map.of(), Map.of(), Map.of(), Map.of());
        assertEquals(List.of(104), handler.getChuGuoCardInhand());
    }

    private static FangPaoFaHandler handler(List<Integer> hand) {
        FangPaoFaHandler handler = new FangPaoFaHandler();
        handler.updateHandCard(hand);
        return handler;
    }

    /** The card robot 9000 discards from this hand, with these discards and pengs on the table. */
    private static int discard(List<Integer> hand, Map<Integer, List<Integer>> outcards, Map<Integer, List<Integer>> pengs) {
        FangPaoFaHandler handler = handler(hand);
        handler.makeDiscardDecision(OFFLINE, outcards, Map.of(), pengs, Map.of(), Map.of(), 9000);
        // The hand held no out cards before, so the first out card is the one discarded.
        return handler.getChuGuoCardInhand().get(0);
    }
}
