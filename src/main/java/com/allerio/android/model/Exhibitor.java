/*
 * Describes how an exhibitor record is laid out: its scalar fields, its embedded contact and
 * address groups, and its links to other entities. Each attribute is built once in the static
 * ATTRS array, and the constructor passes that array with ENTITY_NAME to EGEntity. createInstance
 * hands out fresh instances built the same way. Category, type, location and subcategory links are
 * keyed by NAME, while visitor and session links go through the private ID attribute.
 */
package com.allerio.android.model;

import com.allerio.android.db.EGAttribute;
import com.allerio.android.db.EGAttributeArray;
import com.allerio.android.db.EGAttributeEmbedded;
import com.allerio.android.db.EGAttributeReference;
import com.allerio.android.db.EGEntity;

/**
 * Entity for exhibitors, stored under the "exhibitors" entity name and described by ATTRS.
 */
public class Exhibitor extends EGEntity {
    /**
     * The constructor reads this on every construction, and the field is not final, so the name
     * given to EGEntity is whatever it holds at that moment.
     */
    public static String ENTITY_NAME = "exhibitors";

    /**
     * Key of the entities referred to by id, as in {"id": 12}.
     */
    private static final EGAttribute ID = new EGAttribute(CommonFields.ID, EGAttribute.Type.LONG);

    /**
     * One schema array is shared by every Exhibitor instance. It is handed to EGEntity on
     * construction, so editing it changes every one.
     */
    protected static final EGAttribute[] ATTRS = {
            new EGAttribute(ExhibitorFields.ID, EGAttribute.Type.LONG, true),
            new EGAttribute(ExhibitorFields.NAME, EGAttribute.Type.STRING),
            new EGAttribute(ExhibitorFields.BRIEF_DESCRIPTION, EGAttribute.Type.STRING),
            new EGAttribute(ExhibitorFields.FULL_DESCRIPTION, EGAttribute.Type.STRING),
            new EGAttributeReference(ExhibitorFields.CATEGORY, NAME),
            new EGAttributeReference(ExhibitorFields.EXHIBITOR_TYPE, NAME),
            new EGAttribute(ExhibitorFields.FEATURED, EGAttribute.Type.BOOLEAN),
            new EGAttribute(ExhibitorFields.SHARE_URL, EGAttribute.Type.STRING),
            new EGAttribute(ExhibitorFields.LOGO_URL, EGAttribute.Type.STRING),
            new EGAttributeEmbedded(ExhibitorFields.CONTACT, CONTACT_ATTRS),
            new EGAttributeEmbedded(ExhibitorFields.ADDRESS, ADDRESS_ATTRS),
            new EGAttributeArray(ExhibitorFields.LOCATIONS,
                    new EGAttributeReference(ExhibitorFields.LOCATIONS, NAME)),
            new EGAttributeArray(ExhibitorFields.SUBCATEGORIES,
                    new EGAttributeReference(ExhibitorFields.SUBCATEGORIES, NAME)),
            new EGAttributeArray(ExhibitorFields.VISITORS,
                    new EGAttributeReference(ExhibitorFields.VISITORS, ID)),
            new EGAttributeArray(ExhibitorFields.SESSIONS,
                    new EGAttributeReference(ExhibitorFields.SESSIONS, ID)),
    };

    /**
     * Only the attribute keys are declared here. ID is not among them but is inherited from
     * CommonFields, and the same CommonFields.ID also names the private ID attribute used for
     * visitor and session links.
     */
    public static interface ExhibitorFields extends EGEntity.CommonFields {
        public static final String NAME = "name";
        public static final String BRIEF_DESCRIPTION = "briefDescription";
        public static final String FULL_DESCRIPTION = "fullDescription";
        public static final String CATEGORY = "category";
        public static final String EXHIBITOR_TYPE = "exhibitorType";
        public static final String FEATURED = "featured";
        public static final String SHARE_URL = "shareUrl";
        public static final String LOGO_URL = "logoUrl";
        public static final String CONTACT = "contact";
        public static final String ADDRESS = "address";
        /**
         * LOCATIONS, SUBCATEGORIES, VISITORS and SESSIONS each name both the array attribute and
         * its element reference in ATTRS, so renaming one key renames both.
         */
        public static final String LOCATIONS = "locations";
        public static final String SUBCATEGORIES = "subcategories";
        public static final String VISITORS = "visitors";
        public static final String SESSIONS = "sessions";
    }

    public Exhibitor() {
        super(ENTITY_NAME, ATTRS);
    }

    @Override
    public EGEntity createInstance() {
        return new Exhibitor();
    }
}
