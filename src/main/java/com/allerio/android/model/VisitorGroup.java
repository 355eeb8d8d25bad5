/*
 * Declares the "visitorgroups" entity with the same audit and _id attributes as Track, plus a name
 * built with the extra true flag and an import key; createInstance yields a blank VisitorGroup.
 */
package com.allerio.android.model;

import com.allerio.android.db.EGAttribute;
import com.allerio.android.db.EGAttributeReference;
import com.allerio.android.db.EGEntity;

public class VisitorGroup extends EGEntity {
    public static String ENTITY_NAME = "visitorgroups";

    protected static final EGAttribute[] ATTRS = {
            new EGAttribute(TagFields.NAME, EGAttribute.Type.STRING, true),
            new EGAttribute(TagFields.IMPORT_KEY, EGAttribute.Type.STRING),
            new EGAttributeReference("createdBy", USERNAME),
            new EGAttributeReference("modifiedBy", USERNAME),
            new EGAttribute("createdDate", EGAttribute.Type.DATE),
            new EGAttribute("modifiedDate", EGAttribute.Type.DATE),
            new EGAttribute("_id", EGAttribute.Type.STRING),
    };

    /**
     * Holds this entity's field keys despite the TagFields name; NAME and IMPORT_KEY are the
     * strings the schema above uses.
     */
    public static interface TagFields extends EGEntity.CommonFields {
        public static final String NAME = "name";
        public static final String IMPORT_KEY = "importKey";
    }

    public VisitorGroup() {
        super(ENTITY_NAME, ATTRS);
    }

    @Override
    public EGEntity createInstance() {
        return new VisitorGroup();
    }
}
