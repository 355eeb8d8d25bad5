package com.allerio.android.model;

import com.allerio.android.db.EGAttribute;
import com.allerio.android.db.EGAttributeReference;
import com.allerio.android.db.EGEntity;

/**
 * Entity for agenda items (the visitor's sessions and sub-sessions), stored under the
 * "agendaitems" entity name and described by ATTRS.
 */
public class AgendaItem extends EGEntity {
    public static String ENTITY_NAME = "agendaitems";

    /**
     * Key of the entities referred to by id, as in {"id": 12}.
     */
    private static final EGAttribute ID = new EGAttribute(CommonFields.ID, EGAttribute.Type.LONG);

    /**
     * One schema array is shared by every AgendaItem instance. It is handed to EGEntity on
     * construction, so editing it changes every one.
     */
    protected static final EGAttribute[] ATTRS = {
            new EGAttribute(AgendaItemFields.ID, EGAttribute.Type.LONG, true),
            new EGAttributeReference(AgendaItemFields.RELATED_SESSION, ID),
            new EGAttributeReference(AgendaItemFields.RELATED_SUBSESSION, ID),
    };

    /**
     * ID comes from CommonFields; only the two references are declared here.
     */
    public static interface AgendaItemFields extends EGEntity.CommonFields {
        /**
         * Both references point at their entity through the ID attribute above, so they hold ids.
         */
        public static final String RELATED_SESSION = "relatedSession";
        public static final String RELATED_SUBSESSION = "relatedSubSession";
    }

    public AgendaItem() {
        super(ENTITY_NAME, ATTRS);
    }

    /**
     * Returns a new empty instance of the same type, built on the same shared ATTRS.
     */
    @Override
    public EGEntity createInstance() {
        return new AgendaItem();
    }
}
