/*
 * Caches login tokens, user records, role action maps, per-address visit counters and key pairs in
 * a sharded Redis pool, on top of generic string and hash helpers. The helpers borrow a client
 * from the pool, run their command and return the client in finally. Most of them log exceptions
 * and report null, false or zero instead of throwing. Keys are prefixed by kind: "t." tokens, "k."
 * a user's current token or a key lookup, "r." roles, "u." users, "d." addresses, "a." tickets.
 * The token, role and user reads renew a 7200-second expiry on each successful check, so these
 * entries stay alive while they are in use.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Digest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;

@Service
public class RedisService {
    private static Logger LOG = LoggerFactory.getLogger(RedisService.class);

    /**
     * Every method takes one resource from this pool and hands it back through close in its
     * finally block.
     */
    @Autowired
    private ShardedJedisPool jedisPool;

    /**
     * True when multi-login is disabled; a user then keeps only one live token, tracked under
     * "k.<userId>".
     */
    private boolean singleUser() {
        return !ConfUtil.IS_MULTI_LOGIN;
    }

    /**
     * The token string is a fresh Digest.uuid8 value, and certId carries the spec that also keys
     * the SM4 encryption of the user id.
     */
    public Map<String, String> newToken(String userId, String spec) {
        String encUid = Digest.sm4Encrypt(userId, spec);
        Map<String, String> token = new HashMap<String, String>();
        token.put("certId", spec);
        token.put("userId", userId);
        token.put("token", Digest.uuid8());
        // The token is stored while userId is still plain, so setToken writes "k.<plain id>" and
        // verifyToken can later rebuild that key from the stored hash. Only after that is the
        // returned map's userId replaced by the encrypted id for the client.
        this.setToken(token);
        token.put("userId", encUid);
        return token;
    }

    /**
     * Writes the hash "t.<uuid>" for 7200 seconds. In single-login mode it also points
     * "k.<userId>" at this uuid, so a later login overwrites the pointer and the earlier token
     * then fails verifyToken.
     */
    public void setToken(Map<String, String> token) {
        String uuid = token.get("token");
        this.hmset("t." + uuid, token, 7200);
        if (singleUser()) {
            String userId = token.get("userId");
            this.set("k." + userId, uuid, 7200);
        }
    }

    /**
     * Removes only the token hash; a "k.<userId>" pointer is left to run out on its own.
     */
    public void clearToken(Map<String, String> token) {
        LOG.debug("> clearToken..." + token);
        del("t." + token.get("token"));
    }

    @Deprecated
    public Map<String, String> verifyToken(Map<String, String> cookies) {
        return this.verifyToken(cookies.get("token"));
    }

    /**
     * Returns the stored token hash while it is valid and renews its 7200-second expiry; otherwise
     * returns null. In single-login mode the uuid must also equal the user's current pointer, and
     * the && chain stops at a mismatch, so a superseded token renews nothing. expire reports false
     * if a key vanished between the read and the renewal.
     */
    public Map<String, String> verifyToken(String uuid) {
        String tid = "t." + uuid;
        Map<String, String> token = this.hmget(tid);
        if (token != null) {
            String uid = "k." + token.get("userId");
            if (singleUser()) {
                if (uuid.equals(this.get(uid)) && this.expire(uid) && this.expire(tid)) {
                    return token;
                }
            } else {
                if (this.expire(tid)) {
                    return token;
                }
            }
        }
        return null;
    }

    /**
     * Caches an action-to-value map under a role key, which ThirdService builds as
     * appCode.compId.dutyId, for 7200 seconds.
     */
    public void setActionRole(String key, Map<String, String> actMap) {
        this.hmset("r." + key, actMap, 7200);
    }

    public String getActionRole(String key, String act) {
        String rk = "r." + key;
        // expire doubles as an existence check: a missing role key gives null without a hget, and
        // a present one has its lifetime renewed.
        if (this.expire(rk)) {
            return this.hget(rk, act);
        }
        return null;
    }

    public void setUserInfo(Map<String, String> user) {
        String uid = "u." + user.get("userId");
        this.hmset(uid, user, 7200);
    }

    public Map<String, String> getUserInfo(Object userId) {
        String rdsKey = "u." + userId;
        // Renews the 7200-second lifetime first; a missing user key gives null without a read.
        return this.expire(rdsKey) ? this.hmget(rdsKey) : null;
    }

    public boolean set(String key, String val) {
        return set(key, val, 0);
    }

    /**
     * A positive sec uses SETEX, while zero or a negative value stores the key with no expiry.
     * Returns false only when the command throws.
     */
    public boolean set(String key, String val, int sec) {
        LOG.debug("> set..." + key);
        boolean result = true;
        ShardedJedis jedis = jedisPool.getResource();
        try {
            if (sec > 0) {
                jedis.setex(key, sec, val);
            } else {
                jedis.set(key, val);
            }
        } catch (Exception e) {
            result = false;
            LOG.error(e.getMessage());
        } finally {
            this.close(jedis);
        }
        return result;
    }

    public boolean hmset(String key, Map<String, String> map) {
        return hmset(key, map, 0);
    }

    /**
     * The expiry is set by a separate expire call that borrows a second client, so true only means
     * the HMSET itself did not throw.
     */
    public boolean hmset(String key, Map<String, String> map, int sec) {
        LOG.debug("> hmset..." + key);
        boolean result = true;
        ShardedJedis jedis = jedisPool.getResource();
        try {
            jedis.hmset(key, map);
            if (sec > 0) {
                this.expire(key, sec);
            }
        } catch (Exception e) {
            result = false;
            LOG.error("->hmset..." + e.getMessage());
        } finally {
            this.close(jedis);
        }
        return result;
    }

    public Map<String, String> hmget(String key) {
        LOG.debug("> hmget..." + key);
        Map<String, String> result = null;
        ShardedJedis jedis = jedisPool.getResource();
        try {
            result = jedis.hgetAll(key);
            // HGETALL gives an empty hash for a missing key, so it becomes null and callers can
            // test presence with a single null check.
            if (result != null && result.isEmpty()) {
                result = null;
            }
        } catch (Exception e) {
            LOG.error(e.getMessage());
        } finally {
            this.close(jedis);
        }
        return result;
    }

    public String hget(String key, String field) {
        LOG.debug("> hget..." + key);
        String result = null;
        ShardedJedis jedis = jedisPool.getResource();
        try {
            result = jedis.hget(key, field);
        } catch (Exception e) {
            LOG.error(e.getMessage());
        } finally {
            this.close(jedis);
        }
        return result;
    }

    public boolean hset(String key, String field, String val) {
        return this.hset(key, field, val, 0);
    }

    /**
     * As with hmset, a positive sec sets the expiry of the whole hash, not of the field.
     */
    public boolean hset(String key, String field, String val, int sec) {
        LOG.debug("> hset..." + key);
        boolean result = true;
        ShardedJedis jedis = jedisPool.getResource();
        try {
            jedis.hset(key, field, val);
            if (sec > 0) {
                this.expire(key, sec);
            }
        } catch (Exception e) {
            result = false;
            LOG.error(e.getMessage());
        } finally {
            this.close(jedis);
        }
        return result;
    }

    public String get(String key) {
        LOG.debug("> get..." + key);
        String result = null;
        ShardedJedis jedis = jedisPool.getResource();
        try {
            result = jedis.get(key);
        } catch (Exception e) {
            LOG.error(e.getMessage());
        } finally {
            this.close(jedis);
        }
        return result;
    }

    /**
     * Runs KEYS on every shard separately, because the sharded client routes by key and cannot
     * search all nodes at once. Exceptions are not caught; they reach the caller after the client
     * has been returned.
     */
    public List<String> getKeys(String pattern) {
        ShardedJedis jedis = jedisPool.getResource();
        Collection<Jedis> allShards = jedis.getAllShards();
        List<String> keyList = new ArrayList<String>();
        try {
            for (Jedis j : allShards) {
                Set<String> set = j.keys(pattern);
                keyList.addAll(set);
            }
        } finally {
            this.close(jedis);
        }
        return keyList;
    }

    /**
     * True only when a key was removed; an error leaves the count at 0.
     */
    public boolean del(String key) {
        Long count = 0L;
        ShardedJedis jedis = jedisPool.getResource();
        try {
            count = jedis.del(key);
        } catch (Exception e) {
            LOG.error(e.getMessage());
        } finally {
            this.close(jedis);
        }
        return count > 0;
    }

    /**
     * Keys are found per shard but deleted through the sharded client, which routes each key back
     * to its own shard. Returns true if at least one key was removed.
     */
    public boolean delKeys(String pattern) {
        ShardedJedis jedis = jedisPool.getResource();
        Collection<Jedis> allShards = jedis.getAllShards();
        Long count = 0L;
        try {
            for (Jedis j : allShards) {
                Set<String> set = j.keys(pattern);
                for (String key : set) {
                    count += jedis.del(key);
                }
            }
        } finally {
            this.close(jedis);
        }
        return count > 0;
    }

    /**
     * An empty list deletes nothing and gives false.
     */
    public boolean delKeys(List<String> keyList) {
        ShardedJedis jedis = jedisPool.getResource();
        Long count = 0L;
        try {
            for (String key : keyList) {
                count += jedis.del(key);
            }
        } finally {
            this.close(jedis);
        }
        return count > 0;
    }

    public boolean hdel(String key, String... fields) {
        Long count = 0L;
        ShardedJedis jedis = jedisPool.getResource();
        try {
            count = jedis.hdel(key, fields);
        } catch (Exception e) {
            LOG.error(e.getMessage());
        } finally {
            this.close(jedis);
        }
        return count > 0;
    }

    /**
     * An error is logged and reported as a missing key.
     */
    public boolean exists(String key) {
        ShardedJedis jedis = jedisPool.getResource();
        try {
            return jedis.exists(key);
        } catch (Exception e) {
            LOG.error(e.getMessage());
        } finally {
            this.close(jedis);
        }
        return false;
    }

    public boolean expire(String key) {
        return this.expire(key, 7200);
    }

    /**
     * Redis EXPIRE answers 1 when the timeout was set and 0 when the key does not exist, so
     * callers also use the result as an existence test.
     */
    public boolean expire(String key, int sec) {
        long result = 0;
        ShardedJedis jedis = jedisPool.getResource();
        try {
            result = jedis.expire(key, sec);
        } catch (Exception e) {
            LOG.error(e.getMessage());
            e.printStackTrace();
        } finally {
            this.close(jedis);
        }
        return result > 0;
    }

    /**
     * Returns the client to the pool; nothing is done for null.
     */
    private void close(ShardedJedis jedis) {
        if (jedis != null) {
            jedis.close();
        }
    }

    public boolean isBlocked(String ip) {
        // Defaults: lock after 10 visits within 60 seconds or 50 visits within 1800 seconds, and
        // keep the record for 1800 seconds.
        int[] num = { 60, 1800, 10, 50 };
        return isBlocked(ip, num);
    }

    // 记录地址的访问时间：num[n]秒内已访问num[n+loop]次时锁定，记录保留最长的num[loop-1]秒
    public boolean isBlocked(String ip, int[] num) {
        String rk = "d." + ip;
        Map<String, String> addr = this.hmget(rk);
        String time = String.valueOf(new Date().getTime());
        int loop = num.length / 2;
        // On a first visit, start an unlocked record that holds just this timestamp.
        if (addr == null) {
            addr = new HashMap<String, String>();
            addr.put("locked", "0");
        } else {
            // A lock lasts as long as the record does, which is num[loop-1] seconds from when it
            // was set.
            if ("1".equals(addr.get("locked"))) {
                return true;
            }
            // time holds ascending millisecond timestamps joined by commas, so for entry i, len -
            // i counts that entry and every later one.
            String[] arr = addr.get("time").split(",");
            int len = arr.length;
            int i = 0, n = 0, k = len;
            for (i = 0; i < len; i++) {
                long diff = new Date().getTime() - Long.parseLong(arr[i]);
                // Finds the shortest window that contains entry i. An older entry moves n on to
                // the next window; a newer one has its count tested once, then the loop breaks.
                // With the defaults, nine stored entries under 60 s old give 9 - 0 < 10, so the
                // visit is only stored; the next visit sees ten and locks.
                for (n = 0; n < loop;) {
                    if (diff < num[n] * 1000L) {
                        // k ends at the oldest entry still inside some window; entries older than
                        // every window are dropped when the list is rebuilt.
                        k = Math.min(k, i);
                        if (len - i >= num[n + loop]) {
                            addr.put("locked", "1");
                            this.hmset(rk, addr, num[loop - 1]);
                            return true;
                        }
                    } else {
                        n++;
                        continue;
                    }
                    break;
                }
            }
            // Rebuilds the list from k to the end, oldest first, with the current time last; arr =
            // [t1,t2,t3] with k = 1 gives "t2,t3,now".
            for (i = len - 1; i >= k; i--) {
                time = arr[i] + "," + time;
            }
        }
        addr.put("time", time);
        // Saving each visit restarts the record's expiry.
        this.hmset(rk, addr, num[loop - 1]);
        return false;
    }

    /**
     * Generates an SM2 pair and stores the private key twice for sec seconds, under "a.<ticket>"
     * and "k.<publicKey>", so getSm2PriKey can find it from either the ticket or the public key.
     * Only the public key is returned.
     */
    public String getSm2PubKey(Object ticket, int sec) {
        Map<String, String> keyPair = Digest.genSm2Pair();
        String pubk = keyPair.get("pubk");
        String prik = keyPair.get("prik");
        this.set("a." + ticket, prik, sec);
        this.set("k." + pubk, prik, sec);
        return pubk;
    }

    /**
     * Tries the ticket form first, then the public-key form.
     */
    public String getSm2PriKey(Object key) {
        String prik = this.get("a." + key);
        return (prik == null ? this.get("k." + key) : prik);
    }
}
