package cn.com.pc.recommend.starter.es;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * 自动配置：扫描本starter的仓库与配置
 */
@Configuration
@ComponentScan
public class RecommendStarterEsAutoConfiguration {
}
