/*
 * Loads level-one and level-two topic tag ids from the pcp_tags index and turns them into per-tag
 * result caps. getTreeNameCache sends one multi-search built by createMultiSearchRequest and
 * groups the returned ids under the keys LevelOne and LevelTwo. getTreeName takes such a map and
 * gives each tag id a maximum count derived from the configured percent for its level. The two
 * methods share only those key names, so the keys must stay in step between them.
 */
package cn.com.pc.recommend.starter.es.repository;

import cn.com.pc.recommend.starter.es.config.TagMaxPercentConfig;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.search.MultiSearchRequest;
import org.elasticsearch.action.search.MultiSearchResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class TreeNameRepository {

    private static final Logger log = LoggerFactory.getLogger(TreeNameRepository.class);

    @Autowired
    private RestHighLevelClient restHighLevelClient;

    @Autowired
    private TagMaxPercentConfig tagMaxPercentConfig;

    /**
     * Each cap is the level's percent times resultNum, rounded up: a percent of 0.25 with
     * resultNum 10 gives 2.5, stored as 3. A missing level key contributes no entries.
     */
    public Map<String,Integer> getTreeName(Map<String,List<String>> treeNameCache, int resultNum){

        Map<String,Integer> result = Maps.newHashMap();

        //一级主题
        TagMaxPercentConfig.Item levelOne = tagMaxPercentConfig.getLevelOne();
        treeNameCache.getOrDefault("LevelOne", Lists.newArrayList()).forEach(tagId -> {
            result.put(tagId, (int)Math.ceil(levelOne.getPercent()*resultNum));
        });

        //二级主题
        TagMaxPercentConfig.Item levelTwo = tagMaxPercentConfig.getLevelTwo();
        // Level-two entries are written after level-one ones, so a tag id present in both lists
        // ends up with the level-two cap.
        treeNameCache.getOrDefault("LevelTwo", Lists.newArrayList()).forEach(tagId -> {
            result.put(tagId, (int)Math.ceil(levelTwo.getPercent()*resultNum));
        });

        return result;
    }

    /**
     * Returns an empty map when the multi-search throws, and leaves out a level whose response
     * item is null.
     */
    public Map<String,List<String>> getTreeNameCache(){

        log.warn("重新读取一级二级主题标签");

        Map<String,List<String>> map = new HashMap<>();

        MultiSearchResponse msearch = null;
        try {
            msearch = restHighLevelClient.msearch(createMultiSearchRequest(),RequestOptions.DEFAULT);
        } catch (IOException | ElasticsearchException e) {
            log.info("{}",e.toString());
        }

        if (null!=msearch){
            // Indexes 0 and 1 follow the order in which createMultiSearchRequest adds the
            // level-one and level-two requests; reordering those adds would swap the keys.
            for (int i = 0; i < 2; i++) {
                MultiSearchResponse.Item item = msearch.getResponses()[i];
                if (null != item){
                    List<String> tagids = Lists.newArrayList();
                    SearchResponse searchResponse = item.getResponse();
                    for (SearchHit hit : searchResponse.getHits()) {
                        Map<String, Object> sourceAsMap = hit.getSourceAsMap();
                        // Only the id field is fetched; it is read as an Integer and stored in its
                        // string form.
                        Integer id = (Integer) sourceAsMap.get("id");
                        switch (i){
                            case 0:
                                tagids.add(String.valueOf(id));//一级主题标签
                                break;
                            case 1:
                                tagids.add(String.valueOf(id));//二级主题标签
                                break;
                        }
                    }
                    switch (i){
                        case 0:
                            map.put("LevelOne",tagids);
                            break;
                        case 1:
                            map.put("LevelTwo",tagids);
                            break;
                    }
                }
            }
        }
        return map;
    }

    private MultiSearchRequest createMultiSearchRequest() {
        MultiSearchRequest multiSearchRequest = new MultiSearchRequest();
        // 一级标签
        SearchRequest searchRequest = new SearchRequest("pcp_tags");
        SearchSourceBuilder source = searchRequest.source();
        source.query(QueryBuilders.termsQuery("treeName.keyword", "主题一级"));
        source.fetchSource(new String[]{"id"}, null);
        // At most 10000 hits come back per level, so tags beyond that count are not loaded.
        source.size(10000);
        multiSearchRequest.add(searchRequest);
        // 二级标签
        SearchRequest searchRequest2 = new SearchRequest("pcp_tags");
        SearchSourceBuilder source2 = searchRequest2.source();
        source2.query(QueryBuilders.termsQuery("treeName.keyword", "主题二级"));
        source2.fetchSource(new String[]{"id"}, null);
        source2.size(10000);
        multiSearchRequest.add(searchRequest2);
        return multiSearchRequest;
    }
}
