/*
 * Checks incoming requests before handlers run and stores their parameters as the request
 * attribute "json". isSecretKey admits requests whose "k" is an app key or a Redis key reference.
 * authAccess admits token-bearing requests: it loads the cached user, SM4-decrypts "jsonstr" with
 * the token's certId, then checks role or action permission, required parameters and the database
 * id. Rejections write a JSON status (2 bad parameters, 3 bad token, 5 denied) to the response and
 * return false. getCertKey issues a time-limited key for an active certificate ticket and stores
 * it in Redis in both directions.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Digest;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ThirdService {

	private static final String TICKET = "ticket";
	private static final String COMPID = "compId";
	private static final String DUTYID = "dutyId";
	private static final String BINDID = "bindId";
	private static final String APPCODE = "appCode";

	private static Logger LOG = LoggerFactory.getLogger(ThirdService.class);

	@Autowired
	private AolaiService aolai;

	@Autowired
	private RedisService redis;

	@Autowired
	private UtilsService utils;

	/**
	 * Accepts k when it equals either configured key.
	 */
	private boolean verifyAppKey(Object k) {
		return (ConfUtil.APP_KEY.equals(k) || ConfUtil.ENC_KEY.equals(k));
	}

	public boolean thirdLogin(HttpServletRequest req, HttpServletResponse rsp, Map<String, String> cookies) {
		if (cookies.containsKey("bindId") && cookies.containsKey("userId")) {

		}
		return false;
	}

	/**
	 * With a configured key, jsonstr is plain JSON, and a missing jsonstr still passes but sets no
	 * attribute. Any other k is looked up through getSm2PriKey, and jsonstr is SM2-decrypted with
	 * the value found. A missing k, or a missing jsonstr or key in the second case, returns false.
	 */
	public boolean isSecretKey(HttpServletRequest req) {
		Object k = req.getParameter("k");
		if (k == null) {
			return false;
		} else {
			String jsonStr = req.getParameter("jsonstr");
			if (verifyAppKey(k)) {
				LOG.debug("-> verifyAppKey..." + jsonStr);
				if (jsonStr == null) {
					return true;
				} else {
					return setAttrib(req, utils.json2Map(jsonStr));
				}
			} else {
				String priKey = redis.getSm2PriKey(k);
				if (priKey != null && jsonStr != null) {
					jsonStr = Digest.sm2Decrypt(jsonStr, priKey);
					return setAttrib(req, utils.json2Map(jsonStr));
				}
			}
		}
		return false;
	}

	/**
	 * An empty parsed map falls back to every raw request parameter. Any client-sent "base" is
	 * removed and rebuilt only from the database id, as BASE_NAME + dbid + BASE_DOT. The method
	 * always returns true.
	 */
	private boolean setAttrib(HttpServletRequest req, Map<String, Object> params) {
		if (params.isEmpty()) {
			Enumeration<String> names = req.getParameterNames();
			while (names.hasMoreElements()) {
				String key = names.nextElement();
				params.put(key, req.getParameter(key));
			}
		}
		params.remove("base");
		Object dbid = params.get(ConfUtil.BASE_DBID);
		if (dbid != null) {
			params.put("base", ConfUtil.BASE_NAME + dbid + ConfUtil.BASE_DOT);
		}
		if (!params.containsKey("i18n")) {
			params.put("i18n", getUserLang(req));
		}
		req.setAttribute("json", params);
		LOG.info("> setAttrib(jsonParams)..." + params);
		return true;
	}

	/**
	 * Prefers the user's saved language, otherwise the request locale in upper case.
	 */
	private String getUserLang(HttpServletRequest req) {
		String lang = utils.userSelf(req).get("userLang");
		return (utils.isEmpty(lang) ? utils.getLocale(req).toUpperCase() : lang);
	}

	public boolean authAccess(HttpServletRequest req, HttpServletResponse rsp, Map<String, String> token)
			throws Exception {
		String userId = token.get("userId");
		Map<String, String> user = redis.getUserInfo(userId);
		// If the user record has expired from Redis, the token is cleared as well and status 3 is
		// written.
		if (user == null) {
			redis.clearToken(token);
			return invlidToken(rsp);
		}
		Map<String, Object> params = decryptParams(req, user, token);
		String app = ConfUtil.APP_CODE;
		String uri = utils.getRequestURI(req);
		LOG.debug("> request from " + app + uri + "=" + params);
		// Without an appCode, the configured code is filled in and, when it is non-empty, the
		// role's cached action map must contain the URI. With a client-sent appCode, the URI must
		// instead be an active action of the configured app.
		if (utils.isEmpty(params.get(APPCODE))) {
			params.put(APPCODE, app);
			if (app.length() > 0) {
				if (!trustedRole(params, user, uri))
					return denyAccess(rsp);
			}
		} else {
			if (!havePermit(app, uri))
				return denyAccess(rsp);
		}
		// Validation rules are keyed by the URI without its leading slash.
		if (!checkParams(params, uri.substring(1))) {
			return invlidParams(rsp);
		}
		String dbKey = ConfUtil.BASE_DBID;
		// userBase is JSON mapping an app code to a database id. An empty or "0" entry skips the
		// check; any other value must equal the requested id, or status 2 is written.
		if (app.length() > 0 && params.containsKey(dbKey)) {
			Map<String, String> userBase = utils.json2Map(user.get("userBase"));
			String dbid = userBase.get(app);
			if (!utils.isEmpty(dbid) && !"0".equals(dbid) && !dbid.equals(params.get(dbKey))) {
				return invlidParams(rsp);
			}
		}
		return setAttrib(req, params);
	}

	/**
	 * Exposes user, userId and certId as request attributes. jsonstr is SM4-decrypted with the
	 * certId unless encryption is switched off or jsonstr is empty.
	 */
	private Map<String, Object> decryptParams(HttpServletRequest req, Map<String, String> user,
			Map<String, String> token) {
		String spec = token.get("certId");
		req.setAttribute("user", user);
		req.setAttribute("userId", user.get("userId"));
		req.setAttribute("certId", spec);
		String jsonStr = req.getParameter("jsonstr");
		if (!ConfUtil.IS_ENC_OMIT && !utils.isEmpty(jsonStr)) {
			jsonStr = Digest.sm4Decrypt(jsonStr, spec);
		}
		return utils.json2Map(jsonStr);
	}

	/**
	 * Required keys are the global list plus the URI's own, split on commas or semicolons. The
	 * length test comes first because splitting an empty string still yields one empty key.
	 */
	private boolean checkParams(Map<?, ?> params, String uri) {
		String keys = ConfUtil.VALID_MUST + ConfUtil.getValid(uri);
		String[] keyArr = keys.split(",|;");
		return ((keys.length() == 0 || utils.availParams(params, keyArr)));
	}

	/**
	 * Action lists are cached under "a.<app>" for 7200 seconds. An empty list from the database is
	 * not cached and denies access.
	 */
	private boolean havePermit(String app, String uri) {
		if (app.length() == 0)
			return true;
		String rk = "a." + app;
		Map<String, String> permit = redis.hmget(rk);
		if (permit == null) {
			permit = getActionList(app);
			LOG.debug("> havePermit..." + permit);
			if (permit.isEmpty()) {
				return false;
			}
			redis.hmset(rk, permit, 7200);
		}
		return permit.containsKey(uri);
	}

	/**
	 * Reads ACTION rows for the app with actMark 0 and actState 1, keyed by actUri.
	 */
	private Map<String, String> getActionList(String app) {
		Map<String, Object> where = new HashMap<String, Object>();
		where.put("actApp", app);
		where.put("actMark", "0");
		where.put("actState", "1");
		List<Map<String, String>> list = aolai.findList("ACTION", where);
		return utils.list2Map(list, "actUri", "actState");
	}

	/**
	 * The key form appCode.compId.dutyId matches what setActionRole stores under "r.".
	 */
	private boolean trustedRole(Map<String, Object> params, Map<String, String> user, String uri) {
		Map<String, Object> map = aolai.getRoleParams(params, user);
		String key = map.get(APPCODE) + "." + map.get(COMPID) + "." + map.get(DUTYID);
		return (redis.getActionRole(key, uri) != null);
	}

	public boolean invlidToken(HttpServletResponse rsp) throws Exception {
		return invalidResult(rsp, "3");
	}

	private boolean invlidParams(HttpServletResponse rsp) throws Exception {
		return invalidResult(rsp, "2");
	}

	private boolean denyAccess(HttpServletResponse rsp) throws Exception {
		return invalidResult(rsp, "5");
	}

	/**
	 * Returns false so callers can pass the rejection straight back.
	 */
	private boolean invalidResult(HttpServletResponse rsp, String status) throws Exception {
		rsp.setContentType("application/json;charset=UTF-8");
		rsp.setCharacterEncoding("UTF-8");
		PrintWriter out = rsp.getWriter();
		out.write(utils.obj2Str(utils.result(status)));
		out.flush();
		out.close();
		return false;
	}

	/**
	 * This only works when the API is open and the ticket names an active CERT row. A random key
	 * derived from the row's certKey is then stored as "a.<ticket>" to key and "k.<key>" to
	 * ticket, and it replaces certKey in the returned row. Otherwise status 2 is returned.
	 */
	public Object getCertKey(HttpServletRequest req) {
		String ticket = req.getParameter(TICKET);
		if (!utils.isEmpty(ticket) && ConfUtil.IS_API_OPEN) {
			Map<String, Object> where = new HashMap<String, Object>();
			where.put("certState", "1");
			where.put("certId", ticket);
			Map<String, String> result = aolai.findOne("CERT", where, "getCertInfo");
			if (!result.isEmpty()) {
				int ms = getMsec(req.getParameter("msec"));
				String certKey = Digest.randStr(result.get("certKey"));
				redis.set("a." + ticket, certKey, ms);
				redis.set("k." + certKey, ticket, ms);
				result.put("certKey", certKey);
				return utils.success(result);
			}
		}
		return utils.result("2");
	}

	/**
	 * The value becomes the Redis expiry in seconds. A non-integer gives 36000, and 0 or less
	 * stores the key without expiry.
	 */
	private int getMsec(String msec) {
		return (utils.isInteger(msec) ? Integer.parseInt(msec) : 36000);
	}
}
