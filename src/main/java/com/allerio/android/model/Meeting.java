/*
 * Describes a meeting record with its running time embedded and its event day and visitor names
 * held as references keyed by NAME. The constructor passes ENTITY_NAME and the shared ATTRS to
 * EGEntity, and createInstance returns a new Meeting built the same way.
 */
package com.allerio.android.model;

import com.allerio.android.db.EGAttribute;
import com.allerio.android.db.EGAttributeArray;
import com.allerio.android.db.EGAttributeEmbedded;
import com.allerio.android.db.EGAttributeReference;
import com.allerio.android.db.EGEntity;

/**
 * Entity for the visitor's meetings, stored under the "meetings" entity name and described by
 * ATTRS.
 */
public class Meeting extends EGEntity {
    public static String ENTITY_NAME = "meetings";

    /**
     * One schema array is shared by every Meeting instance. It is handed to EGEntity on
     * construction, so editing it changes every one.
     */
    protected static final EGAttribute[] ATTRS = {
            new EGAttribute(MeetingFields.ID, EGAttribute.Type.LONG, true),
            new EGAttribute(MeetingFields.NAME, EGAttribute.Type.STRING),
            new EGAttribute(MeetingFields.FULL_DESCRIPTION, EGAttribute.Type.STRING),
            new EGAttribute(MeetingFields.LOCATION, EGAttribute.Type.STRING),
            new EGAttributeEmbedded(MeetingFields.RUNNING_TIME, RUNNING_TIME_ATTRS),
            new EGAttributeReference(MeetingFields.EVENT_DAY, NAME),
            new EGAttribute(MeetingFields.IS_DELETABLE, EGAttribute.Type.BOOLEAN),
            new EGAttributeArray(MeetingFields.VISITOR_NAMES,
                    new EGAttributeReference(MeetingFields.VISITOR_NAMES, NAME)),
    };

    public static interface MeetingFields extends EGEntity.CommonFields {
        public static final String NAME = "name";
        public static final String FULL_DESCRIPTION = "fullDescription";
        /**
         * LOCATION is a plain STRING attribute here, not a reference as in Session and
         * ScheduleItem, so a meeting's location is stored as text.
         */
        public static final String LOCATION = "location";
        public static final String RUNNING_TIME = "runningTime";
        public static final String EVENT_DAY = "eventDay";
        public static final String IS_DELETABLE = "isDeletable";
        /**
         * VISITOR_NAMES names both the array and each element reference, keyed by NAME rather than
         * by an id.
         */
        public static final String VISITOR_NAMES = "visitorNames";
    }

    public Meeting() {
        super(ENTITY_NAME, ATTRS);
    }

    @Override
    public EGEntity createInstance() {
        return new Meeting();
    }
}
