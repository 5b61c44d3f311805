/*
 * Logs robots in against account hashes in Redis, with two methods that share one reply built by
 * loginResult. fastLogin succeeds on any stored token and never looks at the password.
 * idPasswordLogin checks the stored password and writes a fresh random token. Both return null on
 * failure.
 */
package robot.zp.business;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;

import java.util.Map;
import java.util.UUID;

import redis.clients.jedis.Jedis;

/**
 * 机器人账号登录，账号保存在 Redis db0 的 {user}:<id>（password、token、roomid）
 */
public class AccountBusiness {

    /**
     * 快速登录：账号已有token时成功
     *
     * @return {account:{id, roomid?}, token}，失败返回null
     */
    public ITObject fastLogin(int id) {
        try (Jedis jedis = Redis.use().getJedis()) {
            Map<String, String> user = jedis.hgetAll("{user}:" + id);
            // A missing key gives an empty map, so an unknown id also returns null.
            return user.get("token") == null ? null : loginResult(id, user);
        }
    }

    /**
     * 账号密码登录：密码正确时保存新token
     *
     * @return {account:{id, roomid?}, token}，失败返回null
     */
    public ITObject idPasswordLogin(int id, String password) {
        try (Jedis jedis = Redis.use().getJedis()) {
            Map<String, String> user = jedis.hgetAll("{user}:" + id);
            // An account hash with no password field also fails here, because equals(null) is
            // false.
            if (password == null || !password.equals(user.get("password"))) {
                return null;
            }
            String token = UUID.randomUUID().toString();
            jedis.hset("{user}:" + id, "token", token);
            // The token is also put into the map so loginResult returns the new token, not the old
            // one.
            user.put("token", token);
            return loginResult(id, user);
        }
    }

    private ITObject loginResult(int id, Map<String, String> user) {
        ITObject account = TObject.newInstance();
        account.putInt("id", id);
        // roomid stays a string and is left out of the reply when the account has none.
        if (user.get("roomid") != null) {
            account.putString("roomid", user.get("roomid"));
        }
        ITObject result = TObject.newInstance();
        result.putTObject("account", account);
        result.putString("token", user.get("token"));
        return result;
    }
}
