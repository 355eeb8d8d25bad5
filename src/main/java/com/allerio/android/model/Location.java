package com.allerio.android.model;

import com.allerio.android.db.EGAttribute;
import com.allerio.android.db.EGAttributeEmbedded;
import com.allerio.android.db.EGEntity;

/**
 * Entity for locations (stands and rooms) with their outline on the map, stored under the
 * "locations" entity name and described by ATTRS.
 */
public class Location extends EGEntity {
    /**
     * Exhibitor, ScheduleItem and Session refer to locations by NAME, the attribute this schema
     * builds with the extra true flag.
     */
    public static String ENTITY_NAME = "locations";

    /**
     * The outline of a location on the 2D map, as in {"colour": .., "vectors": .., "label": ..}.
     */
    private static final EGAttribute[] MAP_POSITION_ATTRS = new EGAttribute[] {
            new EGAttribute(LocationFields.MAP_POSITION_COLOUR, EGAttribute.Type.STRING),
            new EGAttribute(LocationFields.MAP_POSITION_VECTORS, EGAttribute.Type.STRING),
            new EGAttribute(LocationFields.MAP_POSITION_LABEL, EGAttribute.Type.STRING) };

    /**
     * One schema array is shared by every Location instance. It is handed to EGEntity on
     * construction, so editing it changes every one.
     */
    protected static final EGAttribute[] ATTRS = {
            new EGAttribute(LocationFields.NAME, EGAttribute.Type.STRING, true),
            new EGAttributeEmbedded(LocationFields.MAP_POSITION, MAP_POSITION_ATTRS),
    };

    /**
     * The three MAP_POSITION_* keys name attributes inside the embedded "mapPosition" object, not
     * top-level attributes. All three, vectors included, are held as STRING.
     */
    public static interface LocationFields extends EGEntity.CommonFields {
        public static final String NAME = "name";
        public static final String MAP_POSITION = "mapPosition";
        public static final String MAP_POSITION_COLOUR = "colour";
        public static final String MAP_POSITION_VECTORS = "vectors";
        public static final String MAP_POSITION_LABEL = "label";
    }

    /**
     * MAP_POSITION_ATTRS must stay declared above ATTRS, which uses it by simple name. A forward
     * use there would not compile.
     */
    public Location() {
        super(ENTITY_NAME, ATTRS);
    }

    @Override
    public EGEntity createInstance() {
        return new Location();
    }
}
