/*
 * Integration tests for RedisService against the configured Redis: plain get and set, login tokens
 * with and without multi-login, per-client call blocking, and hash and key helpers. Test keys use
 * the test. and d.test prefixes.
 */
package cn.ps1.aolai.service;

import static org.junit.jupiter.api.Assertions.*;

import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Digest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
@AutoConfigureMockMvc
public class RedisServiceTest {

	@Autowired
	private RedisService redis;

	@Test
	public void setWithoutTimeStays() {
		assertTrue(redis.set("test.set", "v"));
		assertEquals("v", redis.get("test.set"));
		assertTrue(redis.del("test.set"));
	}

	@Test
	public void tokensSingleLogin() {
		Map<String, String> t1 = redis.newToken("u1", "cert1");
		// The userId returned with a token is SM4 text under the given cert and decrypts back to
		// the user id.
		assertEquals("u1", Digest.sm4Decrypt(t1.get("userId"), "cert1"));
		assertEquals("u1", redis.verifyToken(t1.get("token")).get("userId"));
		Map<String, String> t2 = redis.newToken("u1", "cert1");
		// Without multi-login, a second token for the same user invalidates the first.
		assertNull(redis.verifyToken(t1.get("token")));
		assertNotNull(redis.verifyToken(t2.get("token")));
		redis.clearToken(t2);
		assertNull(redis.verifyToken(t2.get("token")));
	}

	@Test
	public void tokensMultiLogin() {
		// IS_MULTI_LOGIN is a shared static, so the finally block puts it back to false for the
		// other tests.
		ConfUtil.IS_MULTI_LOGIN = true;
		try {
			Map<String, String> t1 = redis.newToken("u2", "cert1");
			Map<String, String> t2 = redis.newToken("u2", "cert1");
			assertNotNull(redis.verifyToken(t1.get("token")));
			assertNotNull(redis.verifyToken(t2.get("token")));
		} finally {
			ConfUtil.IS_MULTI_LOGIN = false;
		}
	}

	/** 预置 n 个 sec 秒前的访问 */
	private void calls(String ip, int n, int sec) {
		String time = "";
		for (int i = 0; i < n; i++) {
			// Each entry is a millisecond timestamp sec seconds in the past, comma-joined and
			// appended to the existing time field of d.ip.
			time += "," + (System.currentTimeMillis() - sec * 1000L);
		}
		String old = redis.hget("d." + ip, "time");
		redis.hset("d." + ip, "time", old == null ? time.substring(1) : old + time);
	}

	@Test
	public void isBlocked() throws Exception {
		redis.delKeys("d.test*");
		for (int i = 0; i < 10; i++) {
			assertFalse(redis.isBlocked("test1"));
		}
		// Ten quick calls pass, the eleventh is blocked, and the block still holds 1.5 s later.
		assertTrue(redis.isBlocked("test1"));
		Thread.sleep(1500);
		assertTrue(redis.isBlocked("test1"));
		calls("test2", 30, 120);
		calls("test2", 9, 1);
		// Thirty calls two minutes old plus nine in the last second allow one more call, then
		// block.
		assertFalse(redis.isBlocked("test2"));
		assertTrue(redis.isBlocked("test2"));
		calls("test3", 50, 1000);
		assertTrue(redis.isBlocked("test3"));
		calls("test4", 60, 2000);
		calls("test4", 5, 100);
		assertFalse(redis.isBlocked("test4"));
		// Sixty calls 2000 s old and five at 100 s pass, after which six timestamps remain: the
		// five plus this call.
		assertEquals(6, redis.hget("d.test4", "time").split(",").length);
	}

	@Test
	public void cacheCalls() {
		Map<String, String> map = new HashMap<>();
		map.put("a", "1");
		assertTrue(redis.hmset("test.h", map, 60));
		assertTrue(redis.hset("test.h", "b", "2"));
		assertEquals("2", redis.hget("test.h", "b"));
		assertTrue(redis.hdel("test.h", "a"));
		assertEquals(Collections.singletonMap("b", "2"), redis.hmget("test.h"));
		assertTrue(redis.exists("test.h") && redis.expire("test.h", 60));
		assertEquals(Collections.singletonList("test.h"), redis.getKeys("test.h*"));
		assertTrue(redis.delKeys("test.h*"));
		assertFalse(redis.exists("test.h"));
	}
}
