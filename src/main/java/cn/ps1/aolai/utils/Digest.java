/*
 * Static SM2, SM3 and SM4 helpers through the Bouncy Castle provider: SM4 encryption keyed by an
 * SM3 hash, SM2 key generation and decryption on the sm2p256v1 curve, and random id strings. The
 * SM4, SM2 decryption and randStr helpers return null on failure instead of throwing, so callers
 * check for null.
 */
package cn.ps1.aolai.utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 国密算法：SM2（C1C3C2）、SM3、SM4（ECB），密文为十六进制
 */
public class Digest {

	private static Logger LOG = LoggerFactory.getLogger(Digest.class);

	private static final Provider BC = new BouncyCastleProvider();
	private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
	/**
	 * Key generation and decryption share DOMAIN, so both use the same curve, base point and
	 * order.
	 */
	public static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2.getCurve(), SM2.getG(), SM2.getN());

	public static String sm4Encrypt(String text, String key) {
		return sm4(Cipher.ENCRYPT_MODE, text, key);
	}

	public static String sm4Decrypt(String text, String key) {
		return sm4(Cipher.DECRYPT_MODE, text, key);
	}

	/**
	 * SM4加解密，密钥取 key 的SM3摘要前16字节
	 */
	private static String sm4(int mode, String text, String key) {
		try {
			Cipher cipher = Cipher.getInstance("SM4/ECB/PKCS5Padding", BC);
			// Any key text works, because its 32-byte SM3 digest is cut to the 16 bytes SM4 needs.
			cipher.init(mode, new SecretKeySpec(Arrays.copyOf(sm3(key), 16), "SM4"));
			if (mode == Cipher.ENCRYPT_MODE) {
				return Hex.toHexString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
			}
			// Expects hex text; bad hex, a wrong key or bad padding reaches the catch and yields
			// null.
			return new String(cipher.doFinal(Hex.decode(text)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			LOG.warn("> sm4..." + e.getMessage());
			return null;
		}
	}

	private static byte[] sm3(String text) throws Exception {
		// String.valueOf turns a null argument into the text null before hashing.
		return MessageDigest.getInstance("SM3", BC).digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * 生成SM2密钥对：pubk 公钥（04开头的未压缩点），prik 私钥
	 */
	public static Map<String, String> genSm2Pair() {
		ECKeyPairGenerator gen = new ECKeyPairGenerator();
		gen.init(new ECKeyGenerationParameters(DOMAIN, new SecureRandom()));
		AsymmetricCipherKeyPair pair = gen.generateKeyPair();
		Map<String, String> map = new HashMap<String, String>();
		map.put("pubk", Hex.toHexString(((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded(false)));
		// Hex without leading zeros, so the key can be shorter than 64 characters; sm2Decrypt's
		// BigInteger parse reads it back either way.
		map.put("prik", ((ECPrivateKeyParameters) pair.getPrivate()).getD().toString(16));
		return map;
	}

	public static String sm2Decrypt(String text, String priKey) {
		try {
			// Ciphertext has to be laid out in C1C3C2 order to decrypt here.
			SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
			engine.init(false, new ECPrivateKeyParameters(new BigInteger(priKey, 16), DOMAIN));
			byte[] data = Hex.decode(text);
			return new String(engine.processBlock(data, 0, data.length), StandardCharsets.UTF_8);
		} catch (Exception e) {
			LOG.warn("> sm2Decrypt..." + e.getMessage());
			return null;
		}
	}

	public static String uuid8() {
		// The first 8 characters of a random UUID, all hex digits.
		return UUID.randomUUID().toString().substring(0, 8);
	}

	/**
	 * 由 str 加随机数生成新的随机串
	 */
	public static String randStr(String str) {
		try {
			// A random UUID is appended before hashing, so the same str gives a different
			// 64-character hex string each time.
			return Hex.toHexString(sm3(str + UUID.randomUUID()));
		} catch (Exception e) {
			return null;
		}
	}
}
