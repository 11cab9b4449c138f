/*
 * Shared helpers: reading values other code stored on the request, building status maps, JSON
 * conversion through one Jackson ObjectMapper, and small string checks.
 */
package cn.ps1.aolai.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 通用工具
 */
@Service("utils")
public class UtilsService {

	private static Logger LOG = LoggerFactory.getLogger(UtilsService.class);

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * 请求参数（ThirdService 校验后存入 json 属性）
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> jsonParams(HttpServletRequest req) {
		Object json = req.getAttribute("json");
		// A new empty map is returned when the attribute is absent, so entries put into it are not
		// kept on the request.
		return json == null ? new HashMap<String, Object>() : (Map<String, Object>) json;
	}

	/**
	 * 当前用户信息
	 */
	@SuppressWarnings("unchecked")
	public Map<String, String> userSelf(HttpServletRequest req) {
		Object user = req.getAttribute("user");
		return user == null ? new HashMap<String, String>() : (Map<String, String>) user;
	}

	public Map<String, String> success() {
		return result("1");
	}

	public Map<String, Object> success(Object obj) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("status", "1");
		map.put("info", obj);
		return map;
	}

	public Map<String, String> result(String status) {
		// Replies carry status as text: 1 for success, and 2 for rejected input elsewhere in this
		// code.
		Map<String, String> map = new HashMap<String, String>();
		map.put("status", status);
		return map;
	}

	/**
	 * 参数中是否有全部的 keys
	 */
	public boolean availParams(Map<?, ?> params, String[] keys) {
		for (String key : keys) {
			// Only presence counts: a key mapped to null or to empty text passes, and an empty
			// keys array passes.
			if (!params.containsKey(key)) {
				return false;
			}
		}
		return true;
	}

	public <T> Map<String, T> json2Map(String str) {
		return json(str, new HashMap<String, T>());
	}

	public <T> List<T> json2List(String str) {
		return json(str, new ArrayList<T>());
	}

	/**
	 * 解析JSON，失败时返回 def
	 */
	@SuppressWarnings("unchecked")
	private <T> T json(String str, T def) {
		try {
			// The class of def picks the target type, HashMap or ArrayList, so JSON objects inside
			// a list come back as maps. Null or malformed text, or JSON null, gives def.
			T obj = (T) MAPPER.readValue(str, def.getClass());
			return obj == null ? def : obj;
		} catch (Exception e) {
			LOG.debug("> json..." + str);
			return def;
		}
	}

	/**
	 * 非字符串的值转为JSON
	 */
	public Map<String, String> obj2Map(Map<String, Object> map) {
		Map<String, String> result = new HashMap<String, String>();
		for (String key : map.keySet()) {
			Object val = map.get(key);
			// String values are kept as they are, without JSON quotes.
			result.put(key, val instanceof String ? (String) val : obj2Str(val));
		}
		return result;
	}

	public String obj2Str(Object obj) {
		try {
			return MAPPER.writeValueAsString(obj);
		} catch (Exception e) {
			LOG.error(e.getMessage());
			return "";
		}
	}

	public Map<String, String> list2Map(List<Map<String, String>> list, String key, String val) {
		Map<String, String> map = new HashMap<String, String>();
		for (Map<String, String> item : list) {
			map.put(item.get(key), item.get(val));
		}
		return map;
	}

	/**
	 * 应用内的请求路径，以“/”开头
	 */
	public String getRequestURI(HttpServletRequest req) {
		// Context path /app and URI /app/getMetaList give /getMetaList.
		return req.getRequestURI().substring(req.getContextPath().length());
	}

	public String getLocale(HttpServletRequest req) {
		return req.getLocale().getLanguage();
	}

	public boolean isEmpty(Object obj) {
		return obj == null || obj.toString().isEmpty();
	}

	public boolean isMatch(String str, String regex) {
		return str != null && str.matches(regex);
	}

	public boolean isInteger(String str) {
		// At most nine digits keeps the value below Integer.MAX_VALUE, so parsing it as an int
		// cannot overflow; signs and empty text fail.
		return isMatch(str, "\\d{1,9}");
	}
}
