/*
 * Runs searches against the pcp_pconline_video index. getSearchRequest sets the index on the
 * parameters before the BaseRepository request builder runs, and getSearchResponse sends the
 * request through the injected high-level client and logs the elapsed time.
 */
package cn.com.pc.recommend.starter.es.repository;

import cn.com.pc.recommend.starter.es.base.BaseQueryParam;
import cn.com.pc.recommend.starter.es.base.BaseRepository;

import java.io.IOException;

import javax.annotation.Resource;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository
public class PcpPconlineVideoRepository extends BaseRepository {

    private static final Logger log = LoggerFactory.getLogger(PcpPconlineVideoRepository.class);

    @Resource
    private RestHighLevelClient restHighLevelClient;

    /**
     * The index array replaces whatever index the passed parameters held, mutating the caller's
     * object.
     */
    @Override
    public SearchRequest getSearchRequest(BaseQueryParam baseQueryParam) {

        String[] pcpPconlineVideo = {"pcp_pconline_video"};
        baseQueryParam.setIndex(pcpPconlineVideo);

        return super.getBaseSearchRequest(baseQueryParam);
    }

    /**
     * A thrown IOException or ElasticsearchException is logged and turned into a null result,
     * which callers have to handle.
     */
    @Override
    public SearchResponse getSearchResponse(SearchRequest searchRequest) {

        long startTime = System.currentTimeMillis();

        SearchResponse searchResponse = null;

        try {
            searchResponse = restHighLevelClient.search(searchRequest, RequestOptions.DEFAULT);
        } catch (IOException | ElasticsearchException e) {
            log.error(e.toString());
            return searchResponse;
        } finally {
            // The finally block runs even when the catch returns early, so the duration is logged
            // for failed calls as well.
            long endTime = System.currentTimeMillis();
            log.info("pcp_pconline_video 耗时：{}ms",endTime - startTime);
        }

        return searchResponse;
    }
}
