package com.allerio.android.model;

import com.allerio.android.db.EGAttribute;
import com.allerio.android.db.EGAttributeArray;
import com.allerio.android.db.EGAttributeEmbedded;
import com.allerio.android.db.EGAttributeReference;
import com.allerio.android.db.EGEntity;

/**
 * Entity for sub-sessions of a session, stored under the "subsessions" entity name and described
 * by ATTRS.
 */
public class Subsession extends EGEntity {
    /**
     * Tables and references name entities of this type by this value.
     */
    public static String ENTITY_NAME = "subsessions";

    /**
     * Key of the entities referred to by id, as in {"id": 12}.
     */
    private static final EGAttribute ID = new EGAttribute(CommonFields.ID, EGAttribute.Type.LONG);

    /**
     * One schema array is shared by every Subsession instance. It is handed to EGEntity on
     * construction, so editing it changes every one.
     */
    protected static final EGAttribute[] ATTRS = {
            new EGAttribute(SubsessionFields.ID, EGAttribute.Type.LONG, true),
            new EGAttribute(SubsessionFields.NAME, EGAttribute.Type.STRING),
            new EGAttribute(SubsessionFields.BRIEF_DESCRIPTION, EGAttribute.Type.STRING),
            new EGAttribute(SubsessionFields.FULL_DESCRIPTION, EGAttribute.Type.STRING),
            new EGAttributeReference(SubsessionFields.SESSION, ID),
            new EGAttribute(SubsessionFields.PRIORITY, EGAttribute.Type.LONG),
            new EGAttributeEmbedded(SubsessionFields.RUNNING_TIME, RUNNING_TIME_ATTRS),
            new EGAttributeArray(SubsessionFields.SPEAKERS,
                    new EGAttributeReference(SubsessionFields.SPEAKERS, ID)),
            new EGAttributeArray(SubsessionFields.KEY_SPEAKERS,
                    new EGAttributeReference(SubsessionFields.KEY_SPEAKERS, ID)),
    };

    /**
     * Each value is the field name used in ATTRS, so renaming one changes the key of that field.
     */
    public static interface SubsessionFields extends EGEntity.CommonFields {
        public static final String NAME = "name";
        public static final String BRIEF_DESCRIPTION = "briefDescription";
        public static final String FULL_DESCRIPTION = "fullDescription";
        public static final String SESSION = "session";
        public static final String PRIORITY = "priority";
        public static final String RUNNING_TIME = "runningTime";
        public static final String SPEAKERS = "speakers";
        public static final String KEY_SPEAKERS = "keySpeakers";
    }

    /**
     * Every instance is built on the same shared ATTRS array.
     */
    public Subsession() {
        super(ENTITY_NAME, ATTRS);
    }

    @Override
    public EGEntity createInstance() {
        return new Subsession();
    }
}
