/*
 * Builds a base Elasticsearch SearchRequest from a BaseQueryParam and leaves it to subclasses to
 * shape the final request and execute it. getBaseSearchRequest copies paging, hit counting,
 * sorting and score tracking onto the request's source, then folds the three filter maps into a
 * single bool query.
 */
package cn.com.pc.recommend.starter.es.base;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;

public abstract class BaseRepository {

    /**
     * 查询参数配置请求
     *
     * @param baseQueryParam 查询参数
     * @return 查询请求
     */
    public SearchRequest getBaseSearchRequest(BaseQueryParam baseQueryParam) {
        SearchRequest searchRequest = new SearchRequest(baseQueryParam.getIndex());
        SearchSourceBuilder source = searchRequest.source();
        source.from(baseQueryParam.getFrom());
        source.size(baseQueryParam.getSize());
        //是否准确查询es index中的数据，耗时
        source.trackTotalHits(baseQueryParam.getTrackTotalHits());
        //排序
        baseQueryParam.getSortFields().forEach(sortField ->
                source.sort(sortField.getField(), sortField.getSortOrder()));
        //设置查询结果是否按照分数进行排序，false时分数排序不会返回
        source.trackScores(baseQueryParam.getTrackScores());
        //所有筛选条件合并到同一个bool查询
        BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
        // Each map key becomes a terms clause that matches any of its listed values. Keys are cast
        // to String, so a non-String key throws ClassCastException.
        baseQueryParam.getMustMap().keySet().forEach(key ->
                boolQuery.must(QueryBuilders.termsQuery((String) key,
                                    baseQueryParam.getMustMap().get(key))));
        baseQueryParam.getMustNotMap().keySet().forEach(key ->
                boolQuery.mustNot(QueryBuilders.termsQuery((String) key,
                                    baseQueryParam.getMustNotMap().get(key))));
        // When must clauses are present, should clauses only affect scoring unless
        // minimum_should_match is set; with only should clauses, at least one of them must match.
        baseQueryParam.getShouldMap().keySet().forEach(key ->
                boolQuery.should(QueryBuilders.termsQuery((String) key,
                                    baseQueryParam.getShouldMap().get(key))));
        // An empty bool query is not attached, so with no filters the request keeps the default
        // match-all query.
        if (boolQuery.hasClauses()) {
            source.query(boolQuery);
        }
        return searchRequest;
    }

    /**
     * 返回查询请求
     *
     * @param baseQueryParam 查询参数
     * @return 查询请求
     */
    public abstract SearchRequest getSearchRequest(BaseQueryParam baseQueryParam);

    /**
     * 获取检索结果
     *
     * @param searchRequest 查询请求
     * @return 检索结果
     */
    public abstract SearchResponse getSearchResponse(SearchRequest searchRequest);

}
