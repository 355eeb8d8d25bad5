/*
 * Describes a message record, which also carries the meeting-request fields: time, location and
 * request status. Sender and receiver appear twice, as plain AUTHOR and RECIPIENT strings and as
 * FROM_VISITOR and TO_VISITOR references through the private ID attribute. The constructor passes
 * ENTITY_NAME and ATTRS to EGEntity, and createInstance returns a new Message built the same way.
 */
package com.allerio.android.model;

import com.allerio.android.db.EGAttribute;
import com.allerio.android.db.EGAttributeReference;
import com.allerio.android.db.EGEntity;

/**
 * Entity for messages and meeting requests, stored under the "messages" entity name and described
 * by ATTRS.
 */
public class Message extends EGEntity {
    public static String ENTITY_NAME = "messages";

    /**
     * Key of the entities referred to by id, as in {"id": 12}.
     */
    private static final EGAttribute ID = new EGAttribute(CommonFields.ID, EGAttribute.Type.LONG);

    /**
     * One schema array is shared by every Message instance. It is handed to EGEntity on
     * construction, so editing it changes every one.
     */
    protected static final EGAttribute[] ATTRS = {
            new EGAttribute(MessageFields.ID, EGAttribute.Type.LONG, true),
            new EGAttribute(MessageFields.AUTHOR, EGAttribute.Type.STRING),
            new EGAttribute(MessageFields.RECIPIENT, EGAttribute.Type.STRING),
            new EGAttribute(MessageFields.SUBJECT, EGAttribute.Type.STRING),
            new EGAttribute(MessageFields.BODY, EGAttribute.Type.STRING),
            new EGAttribute(MessageFields.LINK, EGAttribute.Type.STRING),
            new EGAttribute(MessageFields.TIMESTAMP, EGAttribute.Type.DATE),
            new EGAttribute(MessageFields.TYPE, EGAttribute.Type.LONG),
            new EGAttributeReference(MessageFields.FROM_VISITOR, ID),
            new EGAttributeReference(MessageFields.TO_VISITOR, ID),
            new EGAttribute(MessageFields.NO_CHILDREN, EGAttribute.Type.LONG),
            new EGAttribute(MessageFields.MEETING_TIME, EGAttribute.Type.DATE),
            new EGAttribute(MessageFields.MEETING_LOCATION, EGAttribute.Type.STRING),
            new EGAttribute(MessageFields.MEETING_REQUEST_STATUS, EGAttribute.Type.LONG),
            new EGAttribute(MessageFields.CREATED_DATE, EGAttribute.Type.DATE),
    };

    /**
     * CREATED_DATE, used in ATTRS, is not declared here and resolves through CommonFields, as ID
     * does.
     */
    public static interface MessageFields extends EGEntity.CommonFields {
        public static final String AUTHOR = "author";
        public static final String RECIPIENT = "recipient";
        public static final String SUBJECT = "subject";
        public static final String BODY = "body";
        public static final String LINK = "link";
        public static final String TIMESTAMP = "timestamp";
        /**
         * TYPE and MEETING_REQUEST_STATUS are stored as LONG codes, and their meanings are not
         * defined in this class.
         */
        public static final String TYPE = "type";
        public static final String FROM_VISITOR = "fromVisitor";
        public static final String TO_VISITOR = "toVisitor";
        /**
         * NO_CHILDREN is stored as a plain LONG, not as references to other messages.
         */
        public static final String NO_CHILDREN = "noChildren";
        public static final String MEETING_TIME = "meetingTime";
        public static final String MEETING_LOCATION = "meetingLocation";
        public static final String MEETING_REQUEST_STATUS = "meetingRequestStatus";
    }

    public Message() {
        super(ENTITY_NAME, ATTRS);
    }

    /**
     * Overrides the EGEntity factory so that code holding only an EGEntity can get a new Message,
     * built through the same constructor and schema.
     */
    @Override
    public EGEntity createInstance() {
        return new Message();
    }
}
