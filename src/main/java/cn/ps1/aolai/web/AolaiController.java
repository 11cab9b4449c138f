/*
 * Maps each request path to one AolaiService method and passes the raw request through;
 * /getCertKey goes to ThirdService instead. Whatever the service returns becomes the response
 * body.
 */
package cn.ps1.aolai.web;

import cn.ps1.aolai.service.AolaiService;
import cn.ps1.aolai.service.ThirdService;
import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.utils.FailedException;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 接口：每个方法一个，交给服务处理
 */
@RestController
public class AolaiController {

	@Autowired
	private AolaiService aolai;

	@Autowired
	private ThirdService third;

	@Autowired
	private UtilsService utils;

	@RequestMapping("/getMetaList")
	public Object getMetaList(HttpServletRequest req) {
		// Handlers do no checks of their own; AolaiInterceptor has already decided access.
		return aolai.getMetaList(req);
	}

	@RequestMapping("/setMetaItem")
	public Object setMetaItem(HttpServletRequest req) {
		return aolai.setMetaItem(req);
	}

	@RequestMapping("/delMetaItem")
	public Object delMetaItem(HttpServletRequest req) {
		return aolai.delMetaItem(req);
	}

	@RequestMapping("/delMetaItems")
	public Object delMetaItems(HttpServletRequest req) {
		return aolai.delMetaItems(req);
	}

	@RequestMapping("/getFieldList")
	public Object getFieldList(HttpServletRequest req) {
		return aolai.getFieldList(req);
	}

	@RequestMapping("/setFieldItem")
	public Object setFieldItem(HttpServletRequest req) {
		return aolai.setFieldItem(req);
	}

	@RequestMapping("/setFieldItems")
	public Object setFieldItems(HttpServletRequest req) {
		return aolai.setFieldItems(req);
	}

	@RequestMapping("/delFieldInfo")
	public Object delFieldInfo(HttpServletRequest req) {
		return aolai.delFieldInfo(req);
	}

	@RequestMapping("/getCertKey")
	public Object getCertKey(HttpServletRequest req) {
		// AolaiApplication excludes this path from AolaiInterceptor, so it runs without a key or
		// token.
		return third.getCertKey(req);
	}

	/**
	 * 参数错误时应答 status 2
	 */
	@ExceptionHandler(FailedException.class)
	public Object failed() {
		// Catches FailedException from any handler in this controller and replies with a fresh
		// status map.
		return utils.result("2");
	}
}
