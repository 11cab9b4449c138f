/*
 * Integration tests that drive the application's HTTP endpoints through MockMvc inside a full
 * Spring Boot context. RedisService and AolaiService seed and remove state around each request.
 * Requests authenticate in one of three ways: the app key k with a plaintext jsonstr, an SM2
 * public key from Redis with an SM2-encrypted jsonstr, or a token cookie with an SM4 body keyed by
 * the token's cert. Most assertions read the status field, or the info and list payloads, of the
 * parsed JSON reply.
 */
package cn.ps1.aolai.web;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import cn.ps1.aolai.annotation.AolaiBody;
import cn.ps1.aolai.service.AolaiService;
import cn.ps1.aolai.service.RedisService;
import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Digest;
import cn.ps1.aolai.utils.UtilsTest;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import com.fasterxml.jackson.databind.ObjectMapper;

@SpringBootTest
@AutoConfigureMockMvc
@Import(WebTest.EchoController.class)
public class WebTest {

	@Autowired
	private MockMvc mvc;

	@Autowired
	private RedisService redis;

	@Autowired
	private AolaiService aolai;

	/** 基于本服务的控制器 */
	@RestController
	public static class EchoController {
		@RequestMapping("/echo")
		public Object echo(@AolaiBody Map<String, Object> params) {
			return params;
		}
	}

	private Map<?, ?> send(MockHttpServletRequestBuilder req) throws Exception {
		String rsp = mvc.perform(req).andReturn().getResponse().getContentAsString();
		// A top-level array reply such as [{..},{..}] is wrapped as {"list":[..]} so every reply
		// parses as a Map, and fieldItems reads its rows from list.
		return new ObjectMapper().readValue(rsp.startsWith("[") ? "{\"list\":" + rsp + "}" : rsp, Map.class);
	}

	/** 用应用密钥 k 请求 */
	private Map<?, ?> call(String uri, String json) throws Exception {
		return send(get("/" + uri).param("k", ConfUtil.APP_KEY).param("jsonstr", json));
	}

	@Test
	public void metaItems() throws Exception {
		String row = "\"table\":\"TWEB\",\"name\":\"n\",\"type\":\"INT\",\"null\":\"1\",\"i18n\":\"0\",\"pkey\":\"1\",\"width\":\"9\",\"default\":\"\",\"sort\":\"1\"";
		// Seeds a sentinel key; the assertion after the first successful setMetaItem expects it to
		// be gone.
		redis.set("m.test", "1");
		assertEquals("1", call("setMetaItem", "{" + row + ",\"field\":\"W_A\",\"alias\":\"wA\"}").get("status"));
		assertFalse(redis.exists("m.test"));
		assertEquals("1", call("setMetaItem", "{" + row + ",\"field\":\"W_B\",\"alias\":\"wB\"}").get("status"));
		// An item with only table and field is expected to be refused with status 2.
		assertEquals("2", call("setMetaItem", "{\"table\":\"TWEB\",\"field\":\"W_C\"}").get("status"));
		assertEquals(2, ((List<?>) call("getMetaList", "{\"table\":\"TWEB\"}").get("info")).size());
		assertEquals("2", call("getMetaList", "{}").get("status"));
		// The where value is a JSON string nested in JSON. An empty object is refused, one object
		// deletes a single item, and delMetaItems takes an array of such objects.
		assertEquals("2", call("delMetaItem", "{\"where\":\"{}\"}").get("status"));
		assertEquals("1", call("delMetaItem", "{\"where\":\"{\\\"table\\\":\\\"TWEB\\\",\\\"field\\\":\\\"W_A\\\"}\"}").get("status"));
		assertEquals("1", call("delMetaItems", "{\"where\":\"[{\\\"table\\\":\\\"TWEB\\\"}]\"}").get("status"));
		assertEquals(0, ((List<?>) call("getMetaList", "{\"table\":\"TWEB\"}").get("info")).size());
	}

	@Test
	public void fieldItems() throws Exception {
		String field = "\"fieldUri\":\"/getFieldList\",\"fieldAlias\":";
		// Without fieldCol the item is refused; adding it succeeds.
		assertEquals("2", call("setFieldItem", "{" + field + "\"wA\"}").get("status"));
		assertEquals("1", call("setFieldItem", "{" + field + "\"wA\",\"fieldCol\":\"W_A\"}").get("status"));
		assertEquals("1", call("setFieldItems", "{\"table\":\"FIELD\",\"items\":[{" + field + "\"wB\",\"fieldCol\":\"W_B\"}]}").get("status"));
		// wA and wB were added above, so the unwrapped array holds exactly two rows.
		assertEquals(2, ((List<?>) call("getFieldList", "{}").get("list")).size());
		assertEquals("2", call("delFieldInfo", "{}").get("status"));
		assertEquals("1", call("delFieldInfo", "{\"where\":\"[{\\\"fieldUri\\\":\\\"/getFieldList\\\"}]\"}").get("status"));
		assertEquals(0, ((List<?>) call("getFieldList", "{}").get("list")).size());
	}

	@Test
	public void getCertKey() throws Exception {
		Map<String, Object> cert = new HashMap<>();
		cert.put("certId", "T1");
		cert.put("certKey", "seed");
		aolai.addRecord(null, "CERT", cert, true);
		// Ticket T1 matches the seeded certId. The issued certKey is expected under a.T1, with the
		// reverse mapping k.<certKey> pointing back to T1.
		Map<?, ?> info = (Map<?, ?>) send(get("/getCertKey").param("ticket", "T1").param("msec", "0")).get("info");
		String key = (String) info.get("certKey");
		assertEquals(key, redis.get("a.T1"));
		assertEquals("T1", redis.get("k." + key));
		assertEquals("2", send(get("/getCertKey").param("ticket", "T2")).get("status"));
		// IS_API_OPEN is static, so turning it off affects the whole context; with it off, even
		// the known ticket is refused, and it is set back before cleanup.
		ConfUtil.IS_API_OPEN = false;
		assertEquals("2", send(get("/getCertKey").param("ticket", "T1")).get("status"));
		ConfUtil.IS_API_OPEN = true;
		aolai.batchDelete(null, "CERT", List.of(new HashMap<>(cert)));
	}

	@Test
	public void secretKeys() throws Exception {
		// Requests with no k or an unknown k are both expected to get status 3.
		assertEquals("3", send(get("/getMetaList").param("jsonstr", "{\"table\":\"ACTION\"}")).get("status"));
		assertEquals("3", send(get("/getMetaList").param("k", "bad")).get("status"));
		// The public key Redis issues for ticket tk2 serves as k, and the body is encrypted with
		// that same key.
		String pubk = redis.getSm2PubKey("tk2", 60);
		String enc = UtilsTest.sm2Encrypt("{\"table\":\"ACTION\"}", pubk);
		assertEquals(4, ((List<?>) send(get("/getMetaList").param("k", pubk).param("jsonstr", enc)).get("info")).size());
		assertEquals("b", call("echo", "{\"a\":\"b\"}").get("a"));
		// A base parameter sent with the request must not show up among the echoed params.
		assertFalse(send(get("/echo").param("k", ConfUtil.APP_KEY).param("jsonstr", "{}").param("base", "x.")).containsKey("base"));
	}

	@Test
	public void tokenAccess() throws Exception {
		// The token is bound to cert9, so each body below is SM4-encrypted with cert9 to match it.
		String token = redis.newToken("u9", "cert9").get("token");
		Map<String, String> user = new HashMap<>();
		user.put("userId", "u9");
		user.put("compId", "c9");
		user.put("dutyId", "d9");
		user.put("userBase", "{\"AOLAI\":\"7\"}");
		redis.setUserInfo(user);
		// Grants /getMetaList to the role key AOLAI.c9.d9, which Redis stores as r.AOLAI.c9.d9, as
		// the delete below shows.
		redis.setActionRole("AOLAI.c9.d9", Collections.singletonMap("/getMetaList", "1"));
		Cookie cookie = new Cookie("token", token);
		// The array holds pairs of plaintext body and expected status, hence the loop's step of 2.
		String[] cases = { "{\"table\":\"ACTION\"}", "1", "{}", "2", "{\"table\":\"ACTION\",\"dbid\":\"8\"}", "2" };
		for (int i = 0; i < cases.length; i += 2) {
			String enc = Digest.sm4Encrypt(cases[i], "cert9");
			assertEquals(cases[i + 1], send(get("/getMetaList").cookie(cookie).param("jsonstr", enc)).get("status"));
		}
		// Once the role entry is removed, the same request is expected to get status 5.
		redis.del("r.AOLAI.c9.d9");
		String enc = Digest.sm4Encrypt("{\"table\":\"ACTION\"}", "cert9");
		assertEquals("5", send(get("/getMetaList").cookie(cookie).param("jsonstr", enc)).get("status"));

		Map<String, Object> act = new HashMap<>();
		act.put("actApp", "AOLAI");
		act.put("actUri", "/getMetaList");
		act.put("actMark", "0");
		act.put("actState", "1");
		// Seeds an ACTION row for /getMetaList, after which a request carrying appCode X succeeds
		// even though the role entry is gone.
		aolai.addRecord(null, "ACTION", act, true);
		String app = Digest.sm4Encrypt("{\"table\":\"ACTION\",\"appCode\":\"X\"}", "cert9");
		assertEquals("1", send(get("/getMetaList").cookie(cookie).param("jsonstr", app)).get("status"));
		aolai.batchDelete(null, "ACTION", List.of(act));
		// Removes the a.AOLAI entry from Redis along with the seeded row.
		redis.del("a.AOLAI");

		// Once the u.u9 user entry is deleted, the still-valid token is refused with status 3.
		redis.del("u.u9");
		assertEquals("3", send(get("/getMetaList").cookie(cookie).param("jsonstr", enc)).get("status"));
	}
}
