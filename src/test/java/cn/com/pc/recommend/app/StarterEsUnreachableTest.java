/*
 * Boots the context against port 1 on the local host, where no Elasticsearch is expected to
 * answer. It checks that the repositories report the failure through their return values, a null
 * search response and an empty tag cache, since any thrown exception would fail the test.
 */
package cn.com.pc.recommend.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cn.com.pc.recommend.starter.es.base.BaseQueryParam;
import cn.com.pc.recommend.starter.es.repository.PcpPconlineArticleRepository;
import cn.com.pc.recommend.starter.es.repository.TreeNameRepository;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(properties = "spring.elasticsearch.uris=http://127.0.0.1:1")
class StarterEsUnreachableTest {

    @Autowired
    private PcpPconlineArticleRepository articleRepository;

    @Autowired
    private TreeNameRepository treeNameRepository;

    @Test
    void unreachableServerGivesNullAndEmptyMap() {
        assertNull(articleRepository.getSearchResponse(articleRepository.getSearchRequest(new BaseQueryParam())));
        assertEquals(Map.of(), treeNameRepository.getTreeNameCache());
    }
}
