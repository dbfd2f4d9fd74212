package cn.com.pc.recommend.app;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 使用本starter的服务：包名在starter之外，仓库由自动配置提供
 */
@SpringBootApplication
public class TestApplication {
}
