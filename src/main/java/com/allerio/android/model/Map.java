package com.allerio.android.model;

import com.allerio.android.db.EGAttribute;
import com.allerio.android.db.EGEntity;

/**
 * Entity for maps (halls) and their camera settings, stored under the "maps" entity name and
 * described by ATTRS.
 */
public class Map extends EGEntity {
    /**
     * Public and not final, so reassigning it changes the entity name that later Map instances
     * pass to EGEntity.
     */
    public static String ENTITY_NAME = "maps";

    /**
     * One schema array is shared by every Map instance. It is handed to EGEntity on
     * construction, so editing it changes every one.
     */
    protected static final EGAttribute[] ATTRS = {
            new EGAttribute(MapFields.ID, EGAttribute.Type.LONG, true),
            new EGAttribute(MapFields.NAME, EGAttribute.Type.STRING),
            new EGAttribute(MapFields.IMAGE_URL, EGAttribute.Type.STRING),
            new EGAttribute(MapFields.CAMERA_X, EGAttribute.Type.FLOAT),
            new EGAttribute(MapFields.CAMERA_Y, EGAttribute.Type.FLOAT),
            new EGAttribute(MapFields.CAMERA_Z, EGAttribute.Type.FLOAT),
            new EGAttribute(MapFields.CAMERA_MIN_Z, EGAttribute.Type.FLOAT),
            new EGAttribute(MapFields.ROTATION_OFFSET, EGAttribute.Type.FLOAT),
    };

    /**
     * The LONG ID from CommonFields carries the extra true flag. All camera values and the
     * rotation offset are FLOAT attributes, so they hold single-precision numbers. The image is
     * held only as a URL string.
     */
    public static interface MapFields extends EGEntity.CommonFields {
        public static final String NAME = "name";
        public static final String IMAGE_URL = "imageUrl";
        public static final String CAMERA_X = "cameraX";
        public static final String CAMERA_Y = "cameraY";
        public static final String CAMERA_Z = "cameraZ";
        public static final String CAMERA_MIN_Z = "cameraMinZ";
        public static final String ROTATION_OFFSET = "rotationOffset";
    }

    public Map() {
        super(ENTITY_NAME, ATTRS);
    }

    /**
     * A subclass that does not override this gets a plain Map back.
     */
    @Override
    public EGEntity createInstance() {
        return new Map();
    }
}
