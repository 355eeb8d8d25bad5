package com.allerio.android.model;

import com.allerio.android.db.EGAttribute;
import com.allerio.android.db.EGAttributeEmbedded;
import com.allerio.android.db.EGAttributeReference;
import com.allerio.android.db.EGEntity;

/**
 * Entity for schedule items such as breaks, which have no track, stored under the "scheduleitems"
 * entity name and described by ATTRS.
 */
public class ScheduleItem extends EGEntity {
    public static String ENTITY_NAME = "scheduleitems";

    /**
     * One schema array is shared by every ScheduleItem instance. It is handed to EGEntity on
     * construction, so editing it changes every one.
     */
    protected static final EGAttribute[] ATTRS = {
            new EGAttribute(ScheduleItemFields.ID, EGAttribute.Type.LONG, true),
            new EGAttribute(ScheduleItemFields.NAME, EGAttribute.Type.STRING),
            new EGAttribute(ScheduleItemFields.TYPE, EGAttribute.Type.LONG),
            new EGAttributeEmbedded(ScheduleItemFields.RUNNING_TIME, RUNNING_TIME_ATTRS),
            new EGAttributeReference(ScheduleItemFields.EVENT_DAY, NAME),
            new EGAttributeReference(ScheduleItemFields.LOCATION, NAME),
    };

    /**
     * Unlike Session, this schema has no TRACK reference. TYPE is a LONG value. EVENT_DAY and
     * LOCATION are references by NAME, the true-flagged attribute of EventDay and Location.
     */
    public static interface ScheduleItemFields extends EGEntity.CommonFields {
        public static final String NAME = "name";
        public static final String TYPE = "type";
        public static final String RUNNING_TIME = "runningTime";
        public static final String EVENT_DAY = "eventDay";
        public static final String LOCATION = "location";
    }

    /**
     * RUNNING_TIME_ATTRS and NAME in ATTRS are not declared in this class and resolve through
     * EGEntity.
     */
    public ScheduleItem() {
        super(ENTITY_NAME, ATTRS);
    }

    /**
     * A subclass that does not override this gets a plain ScheduleItem back.
     */
    @Override
    public EGEntity createInstance() {
        return new ScheduleItem();
    }
}
