/*
 * Starts the Spring context and binds any query.* properties into a BaseQueryParam, or uses an
 * empty one when none are set. That same param runs against the article repository and then the
 * video repository, and each hit's source is printed. It then reads result-num, which defaults to
 * 10. The topic tag cache is loaded once and passed to getTreeName, and those caps are printed
 * beside TagMaxPercentConfig's caps for the same count. The try-with-resources closes the context
 * once printing ends, so the program exits.
 */
package cn.com.pc.recommend.example;

import cn.com.pc.recommend.starter.es.base.BaseQueryParam;
import cn.com.pc.recommend.starter.es.base.BaseRepository;
import cn.com.pc.recommend.starter.es.config.TagMaxPercentConfig;
import cn.com.pc.recommend.starter.es.repository.PcpPconlineArticleRepository;
import cn.com.pc.recommend.starter.es.repository.PcpPconlineVideoRepository;
import cn.com.pc.recommend.starter.es.repository.TreeNameRepository;

import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchResponse;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 示例服务：用query.*参数检索文章与视频，打印主题标签及其上限
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
            BaseQueryParam param = Binder.get(context.getEnvironment())
                    .bind("query", BaseQueryParam.class).orElseGet(BaseQueryParam::new);
            print("article", context.getBean(PcpPconlineArticleRepository.class), param);
            print("video", context.getBean(PcpPconlineVideoRepository.class), param);
            int resultNum = context.getEnvironment().getProperty("result-num", Integer.class, 10);
            TreeNameRepository treeNameRepository = context.getBean(TreeNameRepository.class);
            Map<String, List<String>> cache = treeNameRepository.getTreeNameCache();
            System.out.println("tree name cache: " + cache);
            // Reuses the cache loaded above instead of fetching tags a second time.
            System.out.println("tree name caps: " + treeNameRepository.getTreeName(cache, resultNum));
            System.out.println("configured caps: "
                    + context.getBean(TagMaxPercentConfig.class).getTag2NumMap(resultNum));
        }
    }

    /**
     * Builds and executes the request through the same repository. A null response is reported
     * rather than dereferenced, since the unreachable-server test expects getSearchResponse to
     * return null when the call fails.
     */
    private static void print(String name, BaseRepository repository, BaseQueryParam param) {
        SearchResponse response = repository.getSearchResponse(repository.getSearchRequest(param));
        if (response == null) {
            System.out.println(name + ": response is null");
            return;
        }
        response.getHits().forEach(hit -> System.out.println(name + ": " + hit.getSourceAsString()));
    }
}
