package com.allerio.android.model;

import com.allerio.android.db.EGAttribute;
import com.allerio.android.db.EGEntity;

/**
 * Entity for tags, the interests visitors pick, stored under the "tags" entity name and described
 * by ATTRS.
 */
public class Tag extends EGEntity {
    public static String ENTITY_NAME = "tags";

    /**
     * One schema array is shared by every Tag instance. It is handed to EGEntity on
     * construction, so editing it changes every one.
     */
    protected static final EGAttribute[] ATTRS = {
            new EGAttribute(TagFields.NAME, EGAttribute.Type.STRING, true),
    };

    /**
     * NAME is the only field ATTRS declares for a tag.
     */
    public static interface TagFields extends EGEntity.CommonFields {
        public static final String NAME = "name";
    }

    /**
     * Every instance is built on the same shared ATTRS array.
     */
    public Tag() {
        super(ENTITY_NAME, ATTRS);
    }

    @Override
    public EGEntity createInstance() {
        return new Tag();
    }
}
