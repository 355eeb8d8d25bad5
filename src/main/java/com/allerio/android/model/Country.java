package com.allerio.android.model;

import com.allerio.android.db.EGAttribute;
import com.allerio.android.db.EGEntity;

/**
 * Entity for countries, stored under the "countries" entity name and described by ATTRS.
 */
public class Country extends EGEntity {
    /**
     * Public and not final, so reassigning it changes the entity name that every Country built
     * afterwards passes to EGEntity.
     */
    public static String ENTITY_NAME = "countries";

    /**
     * One schema array is shared by every Country instance. It is handed to EGEntity on
     * construction, so editing it changes every one.
     */
    protected static final EGAttribute[] ATTRS = {
            new EGAttribute(CountryFields.NAME, EGAttribute.Type.STRING, true),
    };

    public static interface CountryFields extends EGEntity.CommonFields {
        public static final String NAME = "name";
    }

    public Country() {
        super(ENTITY_NAME, ATTRS);
    }

    /**
     * A subclass that does not override this gets a plain Country back, with Country's schema.
     */
    @Override
    public EGEntity createInstance() {
        return new Country();
    }
}
