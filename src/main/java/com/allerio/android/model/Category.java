package com.allerio.android.model;

import com.allerio.android.db.EGAttribute;
import com.allerio.android.db.EGAttributeReference;
import com.allerio.android.db.EGEntity;

/**
 * Entity for exhibitor categories, a tree through the parent's name, stored under the "categories"
 * entity name and described by ATTRS.
 */
public class Category extends EGEntity {
    public static String ENTITY_NAME = "categories";

    /**
     * One schema array is shared by every Category instance. It is handed to EGEntity on
     * construction, so editing it changes every one.
     */
    protected static final EGAttribute[] ATTRS = {
            new EGAttribute(CategoryFields.NAME, EGAttribute.Type.STRING, true),
            new EGAttributeReference(CategoryFields.PARENT, NAME),
    };

    /**
     * Categories have no ID attribute, only a name and a parent.
     */
    public static interface CategoryFields extends EGEntity.CommonFields {
        public static final String NAME = "name";
        /**
         * The parent is a reference through NAME, so the tree links categories by name, not by id.
         */
        public static final String PARENT = "parent";
    }

    public Category() {
        super(ENTITY_NAME, ATTRS);
    }

    /**
     * Returns a new empty instance of the same type, built on the same shared ATTRS.
     */
    @Override
    public EGEntity createInstance() {
        return new Category();
    }
}
