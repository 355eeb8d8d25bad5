/*
 * Describes a session record with its running time embedded and its links to other entities. Event
 * day, track and location are references keyed by NAME. The lead chair is a single reference, and
 * speakers, key speakers, co-chairs and exhibitors are arrays of references, all going through the
 * private ID attribute. The constructor passes ENTITY_NAME and ATTRS to EGEntity, and
 * createInstance returns a new Session built the same way.
 */
package com.allerio.android.model;

import com.allerio.android.db.EGAttribute;
import com.allerio.android.db.EGAttributeArray;
import com.allerio.android.db.EGAttributeEmbedded;
import com.allerio.android.db.EGAttributeReference;
import com.allerio.android.db.EGEntity;

/**
 * Entity for sessions, stored under the "sessions" entity name and described by ATTRS.
 */
public class Session extends EGEntity {
    public static String ENTITY_NAME = "sessions";

    /**
     * Key of the entities referred to by id, as in {"id": 12}.
     */
    private static final EGAttribute ID = new EGAttribute(CommonFields.ID, EGAttribute.Type.LONG);

    /**
     * One schema array is shared by every Session instance. It is handed to EGEntity on
     * construction, so editing it changes every one.
     */
    protected static final EGAttribute[] ATTRS = {
            new EGAttribute(SessionFields.ID, EGAttribute.Type.LONG, true),
            new EGAttribute(SessionFields.NAME, EGAttribute.Type.STRING),
            new EGAttribute(SessionFields.FULL_DESCRIPTION, EGAttribute.Type.STRING),
            new EGAttribute(SessionFields.SHARE_URL, EGAttribute.Type.STRING),
            new EGAttributeEmbedded(SessionFields.RUNNING_TIME, RUNNING_TIME_ATTRS),
            new EGAttributeReference(SessionFields.EVENT_DAY, NAME),
            new EGAttributeReference(SessionFields.TRACK, NAME),
            new EGAttributeReference(SessionFields.LOCATION, NAME),
            new EGAttributeReference(SessionFields.LEAD_CHAIR, ID),
            new EGAttributeArray(SessionFields.SPEAKERS,
                    new EGAttributeReference(SessionFields.SPEAKERS, ID)),
            new EGAttributeArray(SessionFields.KEY_SPEAKERS,
                    new EGAttributeReference(SessionFields.KEY_SPEAKERS, ID)),
            new EGAttributeArray(SessionFields.CO_CHAIRS,
                    new EGAttributeReference(SessionFields.CO_CHAIRS, ID)),
            new EGAttributeArray(SessionFields.EXHIBITORS,
                    new EGAttributeReference(SessionFields.EXHIBITORS, ID)),
    };

    /**
     * ID comes from CommonFields. The same key names the session's own first attribute and the
     * private ID attribute that its people and exhibitor links go through.
     */
    public static interface SessionFields extends EGEntity.CommonFields {
        public static final String NAME = "name";
        public static final String FULL_DESCRIPTION = "fullDescription";
        public static final String SHARE_URL = "shareUrl";
        public static final String RUNNING_TIME = "runningTime";
        public static final String EVENT_DAY = "eventDay";
        public static final String TRACK = "track";
        public static final String LOCATION = "location";
        /**
         * LEAD_CHAIR is a single reference while CO_CHAIRS is an array, so a session holds at most
         * one lead chair in this schema.
         */
        public static final String LEAD_CHAIR = "leadChair";
        /**
         * SPEAKERS, KEY_SPEAKERS and CO_CHAIRS have matching session arrays on Speaker, and
         * EXHIBITORS matches Exhibitor.SESSIONS, so each of these links is stored on both sides.
         */
        public static final String SPEAKERS = "speakers";
        public static final String KEY_SPEAKERS = "keySpeakers";
        public static final String CO_CHAIRS = "coChairs";
        public static final String EXHIBITORS = "exhibitors";
    }

    public Session() {
        super(ENTITY_NAME, ATTRS);
    }

    @Override
    public EGEntity createInstance() {
        return new Session();
    }
}
