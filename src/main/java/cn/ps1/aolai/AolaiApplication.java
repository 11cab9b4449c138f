/*
 * Starts the Spring Boot service, provides a one-shard Redis connection pool built from the
 * redis.host and redis.port properties, and puts AolaiInterceptor in front of every request path
 * except /getCertKey. Because the pool is a bean, services share one pool, and Spring calls its
 * close method when the context shuts down.
 */
package cn.ps1.aolai;

import cn.ps1.aolai.web.AolaiInterceptor;

import java.util.Collections;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;

/**
 * 启动服务：Redis连接池，除 getCertKey 外的请求都先经 AolaiInterceptor 校验
 */
@SpringBootApplication
public class AolaiApplication implements WebMvcConfigurer {

	@Autowired
	private AolaiInterceptor interceptor;

	public static void main(String[] args) {
		SpringApplication.run(AolaiApplication.class, args);
	}

	@Bean(destroyMethod = "close")
	public static ShardedJedisPool jedisPool(@Value("${redis.host}") String host, @Value("${redis.port}") int port) {
		// Uses the default GenericObjectPoolConfig limits, and with a single JedisShardInfo every
		// key lands on the same Redis server.
		return new ShardedJedisPool(new GenericObjectPoolConfig<ShardedJedis>(), Collections.singletonList(new JedisShardInfo(host, port)));
	}

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		registry.addInterceptor(interceptor).excludePathPatterns("/getCertKey");
	}
}
