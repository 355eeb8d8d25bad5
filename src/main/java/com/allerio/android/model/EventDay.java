package com.allerio.android.model;

import com.allerio.android.db.EGAttribute;
import com.allerio.android.db.EGAttributeEmbedded;
import com.allerio.android.db.EGEntity;

/**
 * Entity for event days, stored under the "eventdays" entity name and described by ATTRS.
 */
public class EventDay extends EGEntity {
    public static String ENTITY_NAME = "eventdays";

    /**
     * One schema array is shared by every EventDay instance. It is handed to EGEntity on
     * construction, so editing it changes every one.
     */
    protected static final EGAttribute[] ATTRS = {
            new EGAttribute(EventDayFields.NAME, EGAttribute.Type.STRING, true),
            new EGAttributeEmbedded(EventDayFields.RUNNING_TIME, RUNNING_TIME_ATTRS),
    };

    /**
     * RUNNING_TIME_ATTRS is not declared in this class, so it resolves through EGEntity. Meeting,
     * ScheduleItem and Session embed the same array under "runningTime". Those three refer to
     * event days by NAME, which carries the true flag here.
     */
    public static interface EventDayFields extends EGEntity.CommonFields {
        public static final String NAME = "name";
        public static final String RUNNING_TIME = "runningTime";
    }

    public EventDay() {
        super(ENTITY_NAME, ATTRS);
    }

    @Override
    public EGEntity createInstance() {
        return new EventDay();
    }
}
