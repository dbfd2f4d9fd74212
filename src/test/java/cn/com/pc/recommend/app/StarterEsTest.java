/*
 * Integration tests that run the starter's repositories against a live Elasticsearch reached
 * through the autowired client. Before any test, index() drops three indices and refills them with
 * five articles, one video and thirteen tags, so each expected value can be traced by hand. The
 * tests check bean registration, which index each repository reads, the topic tag cache and
 * per-tag caps, and how BaseQueryParam filters, sorting, paging and total-hit tracking shape the
 * results.
 */
package cn.com.pc.recommend.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cn.com.pc.recommend.starter.es.RecommendStarterEsAutoConfiguration;
import cn.com.pc.recommend.starter.es.base.BaseQueryParam;
import cn.com.pc.recommend.starter.es.base.BaseRepository;
import cn.com.pc.recommend.starter.es.config.TagMaxPercentConfig;
import cn.com.pc.recommend.starter.es.repository.PcpPconlineArticleRepository;
import cn.com.pc.recommend.starter.es.repository.PcpPconlineVideoRepository;
import cn.com.pc.recommend.starter.es.repository.TreeNameRepository;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.sort.SortOrder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

/**
 * Level one and level two set only a percent, while news also lists tag ids; the two cap tests
 * rely on that difference.
 */
@SpringBootTest(properties = {
        "tag.max-percent.level-one.percent=0.25",
        "tag.max-percent.level-two.percent=0.15",
        "tag.max-percent.news.tag-ids=101,102",
        "tag.max-percent.news.percent=0.25"})
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class StarterEsTest {

    @Autowired
    private ApplicationContext context;

    @Autowired
    private RestHighLevelClient client;

    @Autowired
    private PcpPconlineArticleRepository articleRepository;

    @Autowired
    private PcpPconlineVideoRepository videoRepository;

    @Autowired
    private TreeNameRepository treeNameRepository;

    @Autowired
    private TagMaxPercentConfig tagMaxPercentConfig;

    // The PER_CLASS lifecycle lets this @BeforeAll method be non-static and use the injected
    // client. It runs once, so every test sees the same documents.
    @BeforeAll
    void index() throws Exception {
        // ignore_unavailable keeps the delete from failing on a first run when the indices don't
        // exist yet. Dropping them also keeps documents from earlier runs out of the asserted
        // counts.
        client.getLowLevelClient().performRequest(
                new Request("DELETE", "/pcp_pconline_article,pcp_pconline_video,pcp_tags?ignore_unavailable=true"));
        // Ids 11 to 21 make eleven level-one tags, one more than Elasticsearch's default page of
        // ten hits. Tag 31's treeName matches neither level.
        String bulk = """
                {"index":{"_index":"pcp_pconline_article"}}
                {"id":1,"channel":1,"type":1,"pv":30}
                {"index":{"_index":"pcp_pconline_article"}}
                {"id":2,"channel":1,"type":2,"pv":20}
                {"index":{"_index":"pcp_pconline_article"}}
                {"id":3,"channel":1,"type":1,"pv":10}
                {"index":{"_index":"pcp_pconline_article"}}
                {"id":4,"channel":2,"type":1,"pv":40}
                {"index":{"_index":"pcp_pconline_article"}}
                {"id":5,"channel":1,"type":3,"pv":50}
                {"index":{"_index":"pcp_pconline_video"}}
                {"id":9,"channel":1}
                {"index":{"_index":"pcp_tags"}}
                {"id":11,"treeName":"主题一级"}
                {"index":{"_index":"pcp_tags"}}
                {"id":12,"treeName":"主题一级"}
                {"index":{"_index":"pcp_tags"}}
                {"id":13,"treeName":"主题一级"}
                {"index":{"_index":"pcp_tags"}}
                {"id":14,"treeName":"主题一级"}
                {"index":{"_index":"pcp_tags"}}
                {"id":15,"treeName":"主题一级"}
                {"index":{"_index":"pcp_tags"}}
                {"id":16,"treeName":"主题一级"}
                {"index":{"_index":"pcp_tags"}}
                {"id":17,"treeName":"主题一级"}
                {"index":{"_index":"pcp_tags"}}
                {"id":18,"treeName":"主题一级"}
                {"index":{"_index":"pcp_tags"}}
                {"id":19,"treeName":"主题一级"}
                {"index":{"_index":"pcp_tags"}}
                {"id":20,"treeName":"主题一级"}
                {"index":{"_index":"pcp_tags"}}
                {"id":21,"treeName":"主题一级"}
                {"index":{"_index":"pcp_tags"}}
                {"id":30,"treeName":"主题二级"}
                {"index":{"_index":"pcp_tags"}}
                {"id":31,"treeName":"品牌"}
                """;
        // refresh=true makes the bulk documents searchable before the first test runs.
        Request request = new Request("POST", "/_bulk?refresh=true");
        request.setJsonEntity(bulk);
        client.getLowLevelClient().performRequest(request);
    }

    private SearchResponse search(BaseRepository repository, BaseQueryParam param) {
        return repository.getSearchResponse(repository.getSearchRequest(param));
    }

    // Keeps hit order, so assertions check both which documents matched and how they were sorted.
    private static List<Object> ids(SearchResponse response) {
        return Arrays.stream(response.getHits().getHits())
                .map(hit -> hit.getSourceAsMap().get("id")).collect(Collectors.toList());
    }

    private static BaseQueryParam sized(int size) {
        BaseQueryParam param = new BaseQueryParam();
        param.setSize(size);
        return param;
    }

    @Test
    void starterRegistersItsBeans() {
        assertEquals(1, context.getBeansOfType(RecommendStarterEsAutoConfiguration.class).size());
        assertEquals(1, context.getBeansOfType(TagMaxPercentConfig.class).size());
    }

    @Test
    void articleSearchReadsArticleIndex() {
        SearchResponse response = search(articleRepository, sized(10));
        assertEquals(5, response.getHits().getHits().length);
        for (SearchHit hit : response.getHits()) {
            assertEquals("pcp_pconline_article", hit.getIndex());
        }
    }

    @Test
    void videoSearchReadsVideoIndex() {
        SearchResponse response = search(videoRepository, sized(10));
        // Only id 9 is in the video index, so any article id here would mean the wrong index was
        // searched.
        assertEquals(List.of(9), ids(response));
        assertEquals("pcp_pconline_video", response.getHits().getAt(0).getIndex());
    }

    @Test
    void topicTagCacheSplitsLevelsAndReadsMoreThanTenTags() {
        // Ids are expected as strings, and 31 is left out because its treeName is neither level.
        List<String> levelOne = List.of("11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21");
        assertEquals(Map.of("LevelOne", levelOne, "LevelTwo", List.of("30")),
                treeNameRepository.getTreeNameCache());
    }

    @Test
    void topicTagCapsUseLevelPercents() {
        // With resultNum 10, level one's 0.25 gives 2.5 and level two's 0.15 gives 1.5. The
        // expected 3 and 2 show both are rounded up.
        Map<String, List<String>> cache = Map.of("LevelOne", List.of("11"), "LevelTwo", List.of("21"));
        assertEquals(Map.of("11", 3, "21", 2), treeNameRepository.getTreeName(cache, 10));
    }

    @Test
    void configuredTagCapsRoundUpAndSkipUnsetGroups() {
        // Only news lists tag ids, so just 101 and 102 appear, each capped at ceil(0.25 × 10) = 3.
        assertEquals(Map.of("101", 3, "102", 3), tagMaxPercentConfig.getTag2NumMap(10));
    }

    @Test
    void filtersSortAndPaging() {
        // Channel 1 without type 2 leaves ids 5, 1 and 3 (pv 50, 30 and 10). Sorting by pv
        // descending and skipping one leaves 1 and 3.
        BaseQueryParam param = sized(2);
        param.setFrom(1);
        param.getSortFields().add(new BaseQueryParam.SortField("pv", SortOrder.DESC));
        param.getMustMap().put("channel", List.of(1));
        param.getMustNotMap().put("type", List.of(2));
        assertEquals(List.of(1, 3), ids(search(articleRepository, param)));

        // Type 3 or 2 matches ids 5 (pv 50) and 2 (pv 20), which ascending pv returns as 2 then 5.
        BaseQueryParam should = sized(10);
        should.getShouldMap().put("type", List.of(3, 2));
        should.getSortFields().add(new BaseQueryParam.SortField("pv", SortOrder.ASC));
        assertEquals(List.of(2, 5), ids(search(articleRepository, should)));
    }

    @Test
    void noFilterMeansNoQuery() {
        assertNull(articleRepository.getSearchRequest(new BaseQueryParam()).source().query());
    }

    @Test
    void trackTotalHits() {
        // Size 0 fetches no hits. Without trackTotalHits the total is expected to be absent; with
        // it, the total is the five articles.
        assertNull(search(articleRepository, sized(0)).getHits().getTotalHits());
        BaseQueryParam param = sized(0);
        param.setTrackTotalHits(true);
        assertEquals(5, search(articleRepository, param).getHits().getTotalHits().value);
    }
}
