/*
 * Registers the request-body resolver and the bean post-processor from the annotation package as
 * Spring beans, one instance of each in the default singleton scope.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.annotation.AolaiBeanPostProcessor;
import cn.ps1.aolai.annotation.AolaiBodyResolver;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AolaiBeanConfig {

	@Bean
	public AolaiBodyResolver aolaiBodyResolver() {
		return new AolaiBodyResolver();
	}	

	@Bean
	public AolaiBeanPostProcessor aolaiBeanPostProcessor() {
		return new AolaiBeanPostProcessor();
	}
}
