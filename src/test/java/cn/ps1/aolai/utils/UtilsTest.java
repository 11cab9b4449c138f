/*
 * Unit tests for the SM4 and SM2 helpers in Digest and for the JSON and parameter checks in
 * UtilsService. The static sm2Encrypt builds client-side SM2 ciphertext that the tests here
 * decrypt, and that WebTest uses for request bodies.
 */
package cn.ps1.aolai.utils;

import static org.junit.jupiter.api.Assertions.*;

import cn.ps1.aolai.service.UtilsService;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

public class UtilsTest {

	private UtilsService utils = new UtilsService();

	/** 客户端用公钥加密 */
	public static String sm2Encrypt(String text, String pubk) throws Exception {
		// Digest.sm2Decrypt has to read this same C1C3C2 layout, or the round trip below fails.
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
		// pubk is a hex-encoded point on the Digest.DOMAIN curve, so a string that is not such a
		// point fails here.
		ECPublicKeyParameters key = new ECPublicKeyParameters(Digest.DOMAIN.getCurve().decodePoint(Hex.decode(pubk)), Digest.DOMAIN);
		// true selects encryption, and the SecureRandom makes each ciphertext of the same text
		// differ.
		engine.init(true, new ParametersWithRandom(key, new SecureRandom()));
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		return Hex.toHexString(engine.processBlock(data, 0, data.length));
	}

	@Test
	public void sm4RoundTripAndWrongKey() {
		String enc = Digest.sm4Encrypt("{\"a\":\"中文\"}", "cert1");
		assertEquals("{\"a\":\"中文\"}", Digest.sm4Decrypt(enc, "cert1"));
		// Decrypting with another cert must not throw and must not yield the original text.
		assertNotEquals("{\"a\":\"中文\"}", Digest.sm4Decrypt(enc, "cert2"));
	}

	@Test
	public void sm2RoundTripAndWrongKey() throws Exception {
		Map<String, String> pair = Digest.genSm2Pair();
		String enc = sm2Encrypt("hello", pair.get("pubk"));
		assertEquals("hello", Digest.sm2Decrypt(enc, pair.get("prik")));
		// A private key from a fresh pair is expected to give null rather than an exception.
		assertNull(Digest.sm2Decrypt(enc, Digest.genSm2Pair().get("prik")));
		assertNotEquals(Digest.randStr("k"), Digest.randStr("k"));
	}

	@Test
	public void badJsonGivesEmptyMutable() {
		// The literal null, a malformed object and an array must each give an empty map that still
		// accepts put, so the size after one put is 1.
		for (String str : new String[] { null, "null", "{bad", "[1]" }) {
			Map<String, Object> map = utils.json2Map(str);
			map.put("a", "b");
			assertEquals(1, map.size());
		}
		// An object string passed to json2List likewise gives an empty, writable list.
		List<Object> list = utils.json2List("{}");
		list.add("a");
		assertEquals(1, list.size());
		assertEquals("b", utils.json2Map("{\"a\":\"b\"}").get("a"));
	}

	@Test
	public void availParams() {
		Map<String, Object> params = new HashMap<>();
		params.put("table", "T");
		params.put("default", "");
		// An empty-string value still counts as present, while the missing key sort makes the
		// check false.
		assertTrue(utils.availParams(params, new String[] { "table", "default" }));
		assertFalse(utils.availParams(params, new String[] { "table", "sort" }));
	}
}
