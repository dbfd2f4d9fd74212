/*
 * Holds the paging, hit counting, sorting and term-filter settings that
 * BaseRepository.getBaseSearchRequest turns into one Elasticsearch search request. Lombok
 * generates the accessors and both constructors. The list and the maps start empty, so the request
 * builder can iterate them without null checks, unless a setter or the all-args constructor
 * replaces them with null.
 */
package cn.com.pc.recommend.starter.es.base;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.elasticsearch.search.sort.SortOrder;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class BaseQueryParam {
    /**
     * 查询的index
     */
    private String[] index;

    /**
     * 从第几条开始查询
     */
    private int from = 0;

    /**
     * 查询多少条
     */
    private int size = 0;

    /**
     * true 准确查询所有数量 耗时
     */
    private Boolean trackTotalHits = false;

    /**
     * false 不计算分值排序
     */
    private Boolean trackScores = false;

    /**
     * 排序
     */
    private List<SortField> sortFields = Lists.newArrayList();

    /**
     * 必须包含以下字段筛选
     */
    private Map<Object, List<Object>> mustMap = Maps.newHashMap();

    /**
     * 不要包含以下字段筛选
     */
    private Map<Object, List<Object>> mustNotMap = Maps.newHashMap();

    /**
     * 应该包含以下字段筛选
     */
    private Map<Object, List<Object>> shouldMap = Maps.newHashMap();

    /**
     * One sort key. Keys are added to the request in list order, so earlier entries take
     * precedence over later ones.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class SortField {
        private String field;
        private SortOrder sortOrder;
    }
}
