package com.allerio.android.model;

import com.allerio.android.db.EGAttribute;
import com.allerio.android.db.EGAttributeReference;
import com.allerio.android.db.EGEntity;

/**
 * Entity for product categories, a tree through the parent's name, stored under the
 * "productcategories" entity name and described by ATTRS.
 */
public class ProductCategory extends EGEntity {
    public static String ENTITY_NAME = "productcategories";

    /**
     * One schema array is shared by every ProductCategory instance. It is handed to EGEntity on
     * construction, so editing it changes every one.
     */
    protected static final EGAttribute[] ATTRS = {
            new EGAttribute(ProductCategoryFields.NAME, EGAttribute.Type.STRING, true),
            new EGAttributeReference(ProductCategoryFields.PARENT, NAME),
    };

    public static interface ProductCategoryFields extends EGEntity.CommonFields {
        public static final String NAME = "name";
        /**
         * PARENT references another product category by NAME, the same attribute this schema
         * builds with the extra true flag, so categories link to each other by name.
         */
        public static final String PARENT = "parent";
    }

    public ProductCategory() {
        super(ENTITY_NAME, ATTRS);
    }

    /**
     * A subclass that does not override this gets a plain ProductCategory back.
     */
    @Override
    public EGEntity createInstance() {
        return new ProductCategory();
    }
}
