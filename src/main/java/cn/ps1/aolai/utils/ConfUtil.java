/*
 * Exposes configuration values as static fields, each read once, trimmed and given a default. The
 * fields follow the static block, so CONF is already loaded when they are set.
 */
package cn.ps1.aolai.utils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.UUID;

/**
 * 配置参数，启动时读取 application.properties
 */
public class ConfUtil {

	private static final Properties CONF = new Properties();

	static {
		try (InputStream in = ConfUtil.class.getResourceAsStream("/application.properties")) {
			// A missing file makes getResourceAsStream return null, which fails here and is
			// caught, leaving every setting at its default.
			CONF.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (Exception e) {
			// 无配置文件时用缺省值
		}
	}

	/** 多语言字段的语言 */
	public static String[] I18N_LOCALES = get("aolai.locales", "ZH,EN").split(",");
	/** 允许同一用户多处登录 */
	public static boolean IS_MULTI_LOGIN = is("aolai.multiLogin");
	/** 应用密钥、加密密钥 */
	public static String APP_KEY = get("aolai.appKey", UUID.randomUUID().toString());
	/**
	 * Without configured values, APP_KEY and ENC_KEY each get a fresh random UUID at start, so
	 * they differ between restarts and between instances.
	 */
	public static String ENC_KEY = get("aolai.encKey", UUID.randomUUID().toString());
	/** 租户参数名、租户库名前缀及后缀 */
	public static String BASE_DBID = get("aolai.dbid", "dbid");
	public static String BASE_NAME = get("aolai.baseName", "aolai");
	public static String BASE_DOT = get("aolai.baseDot", ".");
	/** 本应用的代码 */
	public static String APP_CODE = get("aolai.appCode", "");
	/** 参数不加密 */
	public static boolean IS_ENC_OMIT = is("aolai.encOmit");
	/** 每个请求必须的参数，以“;”结尾 */
	public static String VALID_MUST = get("aolai.validMust", "");
	/** 开放票据接口 */
	public static boolean IS_API_OPEN = is("aolai.apiOpen");
	/** 租户自有扩展字段 */
	public static boolean IS_CUSTOM_COLS = is("aolai.customCols");

	/**
	 * 接口必须的参数
	 * @param uri - 不带“/”的接口名
	 * @return
	 */
	public static String getValid(String uri) {
		return get("valid." + uri, "");
	}

	private static String get(String key, String def) {
		return CONF.getProperty(key, def).trim();
	}

	private static boolean is(String key) {
		// Only the exact text true, after trimming, sets a flag; True or 1 does not.
		return "true".equals(get(key, ""));
	}
}
