package com.allerio.android.model;

import com.allerio.android.db.EGAttribute;
import com.allerio.android.db.EGAttributeReference;
import com.allerio.android.db.EGEntity;

/**
 * Entity for apps (the event's app record and its published data versions), stored under the
 * "apps" entity name and described by ATTRS.
 */
public class App extends EGEntity {
    public static String ENTITY_NAME = "apps";

    /**
     * One schema array is shared by every App instance. It is handed to EGEntity on
     * construction, so editing it changes every one.
     */
    protected static final EGAttribute[] ATTRS = {
            new EGAttribute(AppFields.ID, EGAttribute.Type.LONG, true),
            new EGAttribute(AppFields.NAME, EGAttribute.Type.STRING),
            new EGAttribute(AppFields.TITLE, EGAttribute.Type.STRING),
            new EGAttributeReference(AppFields.LIVE_VERSION, NAME),
            new EGAttributeReference(AppFields.STAGING_VERSION, NAME),
    };

    /**
     * ID comes from CommonFields.
     */
    public static interface AppFields extends EGEntity.CommonFields {
        public static final String NAME = "name";
        public static final String TITLE = "title";
        /**
         * Both version fields are references through NAME, not through an id.
         */
        public static final String LIVE_VERSION = "liveVersion";
        public static final String STAGING_VERSION = "stagingVersion";
    }

    public App() {
        super(ENTITY_NAME, ATTRS);
    }

    /**
     * Returns a new empty instance of the same type, built on the same shared ATTRS.
     */
    @Override
    public EGEntity createInstance() {
        return new App();
    }
}
