/*
 * Supplies the value of any controller parameter marked @AolaiBody: the request map that
 * utils.jsonParams reads from the json request attribute, or a new empty map when that attribute
 * is absent.
 */
package cn.ps1.aolai.annotation;

import cn.ps1.aolai.service.UtilsService;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * 带 @AolaiBody 的参数取 utils.jsonParams 的请求参数
 */
public class AolaiBodyResolver implements HandlerMethodArgumentResolver {

	@Autowired
	private UtilsService utils;

	@Override
	public boolean supportsParameter(MethodParameter parameter) {
		return parameter.hasParameterAnnotation(AolaiBody.class);
	}

	@Override
	public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
			NativeWebRequest webRequest, WebDataBinderFactory binderFactory) {
		// The value is a Map<String, Object> with no binding or conversion, so the annotated
		// parameter's type has to accept a map.
		return utils.jsonParams(webRequest.getNativeRequest(HttpServletRequest.class));
	}
}
