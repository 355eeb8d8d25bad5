package com.allerio.android.model;

import com.allerio.android.db.EGAttribute;
import com.allerio.android.db.EGEntity;

/**
 * Entity for article groups, stored under the "articlegroups" entity name and described by ATTRS.
 */
public class ArticleGroup extends EGEntity {
    public static String ENTITY_NAME = "articlegroups";

    /**
     * One schema array is shared by every ArticleGroup instance. It is handed to EGEntity on
     * construction, so editing it changes every one.
     */
    protected static final EGAttribute[] ATTRS = {
            new EGAttribute(ArticleGroupFields.NAME, EGAttribute.Type.STRING, true),
    };

    /**
     * Groups have no ID attribute; NAME is their only attribute.
     */
    public static interface ArticleGroupFields extends EGEntity.CommonFields {
        public static final String NAME = "name";
    }

    public ArticleGroup() {
        super(ENTITY_NAME, ATTRS);
    }

    /**
     * Returns a new empty instance of the same type, built on the same shared ATTRS.
     */
    @Override
    public EGEntity createInstance() {
        return new ArticleGroup();
    }
}
