/*
 * Binds properties under tag.max-percent into fourteen named groups, each a set of tag ids with a
 * fraction, and turns them into a per-tag result count. getItems lists the groups in a fixed order
 * and substitutes an empty Item for any group left unconfigured. getTag2NumMap expands every tag
 * id of every configured group into its count for a given result size.
 */
package cn.com.pc.recommend.starter.es.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * @Description: Tag Max值占比 配置
 */
@Data
@Configuration(value = "tagMaxPercentConfig")
@ConfigurationProperties("tag.max-percent")
public class TagMaxPercentConfig {

    private TagMaxPercentConfig.Item news;

    private TagMaxPercentConfig.Item baoliao;

    private TagMaxPercentConfig.Item zatan;

    private TagMaxPercentConfig.Item pingce;

    private TagMaxPercentConfig.Item guanshang;

    private TagMaxPercentConfig.Item kepu;

    private TagMaxPercentConfig.Item daogou;

    private TagMaxPercentConfig.Item zhongcao;

    private TagMaxPercentConfig.Item other;

    private TagMaxPercentConfig.Item levelOne;

    private TagMaxPercentConfig.Item levelTwo;

    private TagMaxPercentConfig.Item category;

    private TagMaxPercentConfig.Item brand;

    private TagMaxPercentConfig.Item model;

    @Data
    public static class Item {
        private Set<String> tagIds;

        /**
         * Fraction of the requested result count, such as 0.2. An unset property leaves it at 0.
         */
        private double percent;
    }

    /**
     * This order decides which count wins when one tag id appears in several groups, because
     * getTag2NumMap lets later items overwrite earlier ones.
     */
    public List<TagMaxPercentConfig.Item> getItems() {
        List<TagMaxPercentConfig.Item> items = new ArrayList<>();
        items.add(Optional.ofNullable(news).orElse(new TagMaxPercentConfig.Item()));
        items.add(Optional.ofNullable(baoliao).orElse(new TagMaxPercentConfig.Item()));
        items.add(Optional.ofNullable(zatan).orElse(new TagMaxPercentConfig.Item()));
        items.add(Optional.ofNullable(pingce).orElse(new TagMaxPercentConfig.Item()));
        items.add(Optional.ofNullable(guanshang).orElse(new TagMaxPercentConfig.Item()));
        items.add(Optional.ofNullable(kepu).orElse(new TagMaxPercentConfig.Item()));
        items.add(Optional.ofNullable(daogou).orElse(new TagMaxPercentConfig.Item()));
        items.add(Optional.ofNullable(zhongcao).orElse(new TagMaxPercentConfig.Item()));
        items.add(Optional.ofNullable(other).orElse(new TagMaxPercentConfig.Item()));
        items.add(Optional.ofNullable(levelOne).orElse(new TagMaxPercentConfig.Item()));
        items.add(Optional.ofNullable(levelTwo).orElse(new TagMaxPercentConfig.Item()));
        items.add(Optional.ofNullable(category).orElse(new TagMaxPercentConfig.Item()));
        items.add(Optional.ofNullable(brand).orElse(new TagMaxPercentConfig.Item()));
        items.add(Optional.ofNullable(model).orElse(new TagMaxPercentConfig.Item()));
        return items;
    }

    public Map<String, Integer> getTag2NumMap(int resultNum) {
        Map<String, Integer> map = new HashMap<>();
        getItems().forEach(item -> {
            // 未配置的项没有tagIds
            if (item.getTagIds() == null) {
                return;
            }
            // Rounding up means resultNum 10 with percent 0.25 gives ceil(2.5) = 3. Any positive
            // percent with a positive resultNum yields at least 1, and percent 0 yields 0.
            item.getTagIds()
                    .forEach(s -> map.put(s, (int) Math.ceil(resultNum * item.getPercent())));
        });
        return map;
    }
}
