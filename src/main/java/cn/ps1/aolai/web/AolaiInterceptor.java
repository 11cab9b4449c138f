/*
 * Decides before each handler whether a request may go on. A secret key accepted by ThirdService
 * passes at once; otherwise the token cookie is verified through Redis, and ThirdService either
 * rejects the request or checks access.
 */
package cn.ps1.aolai.web;

import cn.ps1.aolai.service.RedisService;
import cn.ps1.aolai.service.ThirdService;

import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.util.WebUtils;

/**
 * 访问校验：应用密钥或SM2密钥 k，否则 token 令牌
 */
@Component
public class AolaiInterceptor implements HandlerInterceptor {

	@Autowired
	private ThirdService third;

	@Autowired
	private RedisService redis;

	@Override
	public boolean preHandle(HttpServletRequest req, HttpServletResponse rsp, Object handler) throws Exception {
		if (third.isSecretKey(req)) {
			return true;
		}
		Cookie cookie = WebUtils.getCookie(req, "token");
		Map<String, String> token = cookie == null ? null : redis.verifyToken(cookie.getValue());
		// A missing cookie and an unknown token both go to third.invlidToken, whose return value
		// becomes the decision.
		return token == null ? third.invlidToken(rsp) : third.authAccess(req, rsp, token);
	}
}
