/*
 * Declares the article entity's schema for the generic EGEntity layer. ATTRS lists each stored
 * field with its type, marks the id field through the third constructor argument, and stores
 * articleGroups as an array of references resolved by NAME. The constructor hands ENTITY_NAME and
 * ATTRS to EGEntity, and createInstance lets that layer make new Article objects.
 */
package com.allerio.android.model;

import com.allerio.android.db.EGAttribute;
import com.allerio.android.db.EGAttributeArray;
import com.allerio.android.db.EGAttributeReference;
import com.allerio.android.db.EGEntity;

/**
 * Entity for news articles, stored under the "articles" entity name and described by ATTRS.
 */
public class Article extends EGEntity {
    /**
     * Passed to EGEntity by the constructor as this entity's name.
     */
    public static String ENTITY_NAME = "articles";

    /**
     * One schema array is shared by every Article instance. It is handed to EGEntity on
     * construction, so editing it changes every one.
     */
    protected static final EGAttribute[] ATTRS = {
            new EGAttribute(ArticleFields.ID, EGAttribute.Type.LONG, true),
            new EGAttribute(ArticleFields.NAME, EGAttribute.Type.STRING),
            new EGAttribute(ArticleFields.AUTHOR, EGAttribute.Type.STRING),
            new EGAttribute(ArticleFields.BRIEF, EGAttribute.Type.STRING),
            new EGAttribute(ArticleFields.HTML, EGAttribute.Type.STRING),
            new EGAttribute(ArticleFields.SHARE_URL, EGAttribute.Type.STRING),
            new EGAttribute(ArticleFields.TIMESTAMP, EGAttribute.Type.DATE),
            new EGAttribute(ArticleFields.FEATURED, EGAttribute.Type.BOOLEAN),
            new EGAttribute(ArticleFields.THUMB_IMAGE_URL, EGAttribute.Type.STRING),
            new EGAttribute(ArticleFields.MAIN_IMAGE_URL, EGAttribute.Type.STRING),
            new EGAttribute(ArticleFields.MODIFIED_DATE, EGAttribute.Type.DATE),
            new EGAttributeArray(ArticleFields.ARTICLE_GROUPS,
                    new EGAttributeReference(ArticleFields.ARTICLE_GROUPS, NAME)),
    };

    /**
     * Field name strings; ID and MODIFIED_DATE, used in ATTRS but not declared here, come from
     * EGEntity.CommonFields.
     */
    public static interface ArticleFields extends EGEntity.CommonFields {
        public static final String NAME = "name";
        public static final String AUTHOR = "author";
        public static final String BRIEF = "brief";
        public static final String HTML = "html";
        public static final String SHARE_URL = "shareUrl";
        /**
         * The same key as the timestamp column the featured list formats in local time.
         */
        public static final String TIMESTAMP = "timestamp";
        public static final String FEATURED = "featured";
        public static final String THUMB_IMAGE_URL = "thumbImageUrl";
        public static final String MAIN_IMAGE_URL = "mainImageUrl";
        /**
         * Both the array attribute and its element reference use this key.
         */
        public static final String ARTICLE_GROUPS = "articleGroups";
    }

    public Article() {
        super(ENTITY_NAME, ATTRS);
    }

    @Override
    public EGEntity createInstance() {
        // Built with the no-argument constructor, so the new instance gets the same name and the
        // shared ATTRS.
        return new Article();
    }
}
