package com.allerio.android.model;

import com.allerio.android.db.EGAttribute;
import com.allerio.android.db.EGEntity;

/**
 * Entity for exhibitor types, stored under the "exhibitortypes" entity name and described by
 * ATTRS.
 */
public class ExhibitorType extends EGEntity {
    public static String ENTITY_NAME = "exhibitortypes";

    /**
     * One schema array is shared by every ExhibitorType instance. It is handed to EGEntity on
     * construction, so editing it changes every one.
     */
    protected static final EGAttribute[] ATTRS = {
            new EGAttribute(ExhibitorTypeFields.NAME, EGAttribute.Type.STRING, true),
    };

    /**
     * Exhibitor reaches this entity through EXHIBITOR_TYPE by NAME, the attribute this schema
     * builds with the extra true flag.
     */
    public static interface ExhibitorTypeFields extends EGEntity.CommonFields {
        public static final String NAME = "name";
    }

    public ExhibitorType() {
        super(ENTITY_NAME, ATTRS);
    }

    /**
     * A subclass without its own override gets a plain ExhibitorType back.
     */
    @Override
    public EGEntity createInstance() {
        return new ExhibitorType();
    }
}
