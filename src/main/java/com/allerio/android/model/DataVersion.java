package com.allerio.android.model;

import com.allerio.android.db.EGAttribute;
import com.allerio.android.db.EGEntity;

/**
 * Entity for published data versions, stored under the "dataversions" entity name and described by
 * ATTRS.
 */
public class DataVersion extends EGEntity {
    public static String ENTITY_NAME = "dataversions";

    /**
     * One schema array is shared by every DataVersion instance. It is handed to EGEntity on
     * construction, so editing it changes every one.
     */
    protected static final EGAttribute[] ATTRS = {
            new EGAttribute(DataVersionFields.NAME, EGAttribute.Type.STRING, true),
            new EGAttribute(DataVersionFields.TIMESTAMP, EGAttribute.Type.DATE),
            new EGAttribute(DataVersionFields._ID, EGAttribute.Type.STRING),
    };

    /**
     * _ID is not declared here and comes from CommonFields. In this schema the true flag is on
     * NAME, not on an id, and _ID is a plain STRING attribute.
     */
    public static interface DataVersionFields extends EGEntity.CommonFields {
        public static final String NAME = "name";
        public static final String TIMESTAMP = "timestamp";
    }

    public DataVersion() {
        super(ENTITY_NAME, ATTRS);
    }

    /**
     * Returns a new, empty DataVersion. A subclass must override this to get instances of its own
     * type.
     */
    @Override
    public EGEntity createInstance() {
        return new DataVersion();
    }
}
