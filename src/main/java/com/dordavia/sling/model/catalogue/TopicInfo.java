/*
 * Ties one Trend topic to the chapter, product, category and catalogue ids it sits under. Either a
 * Trend is given directly, or it is looked up by topic id when the object is built.
 */
package com.dordavia.sling.model.catalogue;

import com.dordavia.sling.livechat.CatalogueController;
import com.dordavia.sling.model.Trend;

public class TopicInfo {
    private Trend topic;
    private int chapterId;
    private int productId;
    private int categoryId;
    private int catalogueId;

    public TopicInfo(Trend topic, int chapterId, int productId, int categoryId, int catalogueId) {
        this.topic = topic;
        this.chapterId = chapterId;
        this.productId = productId;
        this.categoryId = categoryId;
        this.catalogueId = catalogueId;
    }

    /**
     * Looks the topic up through the CatalogueController singleton once, at construction. Whatever
     * getTrend returns for that id is stored as is, and later changes in the controller do not
     * reach this object.
     */
    public TopicInfo(int topicId, int chapterId, int productId, int categoryId, int catalogueId) {
        this(CatalogueController.getInstance().getTrend(topicId), chapterId, productId, categoryId, catalogueId);
    }

    public Trend getTopic() {
        return topic;
    }

    public void setTopic(Trend topic) {
        this.topic = topic;
    }

    public int getChapterId() {
        return chapterId;
    }

    public void setChapterId(int chapterId) {
        this.chapterId = chapterId;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public int getCatalogueId() {
        return catalogueId;
    }

    public void setCatalogueId(int catalogueId) {
        this.catalogueId = catalogueId;
    }

}
