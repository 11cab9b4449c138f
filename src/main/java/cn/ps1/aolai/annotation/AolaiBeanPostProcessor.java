/*
 * Rebuilds the argument resolver list of Spring MVC's RequestMappingHandlerAdapter so that
 * AolaiBodyResolver sits first and claims @AolaiBody parameters before any built-in resolver sees
 * them. The resolver is fetched from the bean factory, so a bean of that type has to exist when
 * the adapter is processed.
 */
package cn.ps1.aolai.annotation;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;

/**
 * 把 AolaiBodyResolver 放在 Spring MVC 参数解析器的最前面
 */
public class AolaiBeanPostProcessor implements BeanPostProcessor, BeanFactoryAware {

	private BeanFactory beanFactory;

	@Override
	public void setBeanFactory(BeanFactory beanFactory) {
		this.beanFactory = beanFactory;
	}

	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) {
		if (bean instanceof RequestMappingHandlerAdapter) {
			RequestMappingHandlerAdapter adapter = (RequestMappingHandlerAdapter) bean;
			List<HandlerMethodArgumentResolver> list = new ArrayList<>();
			list.add(beanFactory.getBean(AolaiBodyResolver.class));
			// This runs after initialization, when the adapter already holds its default
			// resolvers, and they keep their order behind the new one.
			list.addAll(adapter.getArgumentResolvers());
			adapter.setArgumentResolvers(list);
		}
		return bean;
	}
}
