/*
 * Describes a product record: its text fields, five generic custom string fields and an embedded
 * contact group. The owning exhibitor is held as a reference through the private ID attribute, and
 * the categories as an array of references keyed by NAME. The constructor passes ENTITY_NAME and
 * ATTRS to EGEntity, and createInstance returns a new Product built the same way.
 */
package com.allerio.android.model;

import com.allerio.android.db.EGAttribute;
import com.allerio.android.db.EGAttributeArray;
import com.allerio.android.db.EGAttributeEmbedded;
import com.allerio.android.db.EGAttributeReference;
import com.allerio.android.db.EGEntity;

/**
 * Entity for products, stored under the "products" entity name and described by ATTRS.
 */
public class Product extends EGEntity {
    public static String ENTITY_NAME = "products";

    /**
     * Key of the entities referred to by id, as in {"id": 12}.
     */
    private static final EGAttribute ID = new EGAttribute(CommonFields.ID, EGAttribute.Type.LONG);

    /**
     * One schema array is shared by every Product instance. It is handed to EGEntity on
     * construction, so editing it changes every one.
     */
    protected static final EGAttribute[] ATTRS = {
            new EGAttribute(ProductFields.ID, EGAttribute.Type.LONG, true),
            new EGAttribute(ProductFields.NAME, EGAttribute.Type.STRING),
            new EGAttribute(ProductFields.FULL_DESCRIPTION, EGAttribute.Type.STRING),
            new EGAttribute(ProductFields.MAIN_IMAGE_URL, EGAttribute.Type.STRING),
            new EGAttribute(ProductFields.SHARE_URL, EGAttribute.Type.STRING),
            new EGAttributeReference(ProductFields.EXHIBITOR, ID),
            new EGAttribute(ProductFields.CUSTOM_FIELD_1, EGAttribute.Type.STRING),
            new EGAttribute(ProductFields.CUSTOM_FIELD_2, EGAttribute.Type.STRING),
            new EGAttribute(ProductFields.CUSTOM_FIELD_3, EGAttribute.Type.STRING),
            new EGAttribute(ProductFields.CUSTOM_FIELD_4, EGAttribute.Type.STRING),
            new EGAttribute(ProductFields.CUSTOM_FIELD_5, EGAttribute.Type.STRING),
            new EGAttributeEmbedded(ProductFields.CONTACT, CONTACT_ATTRS),
            new EGAttributeArray(ProductFields.CATEGORIES,
                    new EGAttributeReference(ProductFields.CATEGORIES, NAME)),
    };

    /**
     * ID is inherited from CommonFields. It names both the product's own first attribute and the
     * private ID attribute that EXHIBITOR points through.
     */
    public static interface ProductFields extends EGEntity.CommonFields {
        public static final String NAME = "name";
        public static final String FULL_DESCRIPTION = "fullDescription";
        public static final String MAIN_IMAGE_URL = "mainImageUrl";
        public static final String SHARE_URL = "shareUrl";
        /**
         * EXHIBITOR holds a single reference, and the Exhibitor schema has no products attribute,
         * so in these schemas the link is held only on the product side.
         */
        public static final String EXHIBITOR = "exhibitor";
        /**
         * The five CUSTOM_FIELD keys carry no fixed meaning in this class, and each is stored as a
         * STRING.
         */
        public static final String CUSTOM_FIELD_1 = "customField1";
        public static final String CUSTOM_FIELD_2 = "customField2";
        public static final String CUSTOM_FIELD_3 = "customField3";
        public static final String CUSTOM_FIELD_4 = "customField4";
        public static final String CUSTOM_FIELD_5 = "customField5";
        public static final String CONTACT = "contact";
        /**
         * CATEGORIES names both the array attribute and its element reference.
         */
        public static final String CATEGORIES = "categories";
    }

    public Product() {
        super(ENTITY_NAME, ATTRS);
    }

    @Override
    public EGEntity createInstance() {
        return new Product();
    }
}
