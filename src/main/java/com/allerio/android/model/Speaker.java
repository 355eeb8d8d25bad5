/*
 * Describes a speaker record: names, company, job title, description, and image and share links.
 * It also holds four arrays of session references through the private ID attribute, one per role a
 * speaker can hold. The constructor passes ENTITY_NAME and ATTRS to EGEntity, and createInstance
 * returns a new Speaker built the same way.
 */
package com.allerio.android.model;

import com.allerio.android.db.EGAttribute;
import com.allerio.android.db.EGAttributeArray;
import com.allerio.android.db.EGAttributeReference;
import com.allerio.android.db.EGEntity;

/**
 * Entity for speakers, stored under the "speakers" entity name and described by ATTRS.
 */
public class Speaker extends EGEntity {
    public static String ENTITY_NAME = "speakers";

    /**
     * Key of the entities referred to by id, as in {"id": 12}.
     */
    private static final EGAttribute ID = new EGAttribute(CommonFields.ID, EGAttribute.Type.LONG);

    /**
     * One schema array is shared by every Speaker instance. It is handed to EGEntity on
     * construction, so editing it changes every one.
     */
    protected static final EGAttribute[] ATTRS = {
            new EGAttribute(SpeakerFields.ID, EGAttribute.Type.LONG, true),
            new EGAttribute(SpeakerFields.FIRST_NAMES, EGAttribute.Type.STRING),
            new EGAttribute(SpeakerFields.LAST_NAMES, EGAttribute.Type.STRING),
            new EGAttribute(SpeakerFields.COMPANY_NAME, EGAttribute.Type.STRING),
            new EGAttribute(SpeakerFields.JOB_TITLE, EGAttribute.Type.STRING),
            new EGAttribute(SpeakerFields.FULL_DESCRIPTION, EGAttribute.Type.STRING),
            new EGAttribute(SpeakerFields.MUG_SHOT_URL, EGAttribute.Type.STRING),
            new EGAttribute(SpeakerFields.SHARE_URL, EGAttribute.Type.STRING),
            new EGAttributeArray(SpeakerFields.SPEAKER_AT_SESSIONS,
                    new EGAttributeReference(SpeakerFields.SPEAKER_AT_SESSIONS, ID)),
            new EGAttributeArray(SpeakerFields.KEY_SPEAKER_AT_SESSIONS,
                    new EGAttributeReference(SpeakerFields.KEY_SPEAKER_AT_SESSIONS, ID)),
            new EGAttributeArray(SpeakerFields.LEAD_CHAIR_AT_SESSIONS,
                    new EGAttributeReference(SpeakerFields.LEAD_CHAIR_AT_SESSIONS, ID)),
            new EGAttributeArray(SpeakerFields.CO_CHAIR_AT_SESSIONS,
                    new EGAttributeReference(SpeakerFields.CO_CHAIR_AT_SESSIONS, ID)),
    };

    /**
     * There is no NAME key: a speaker's name is split over FIRST_NAMES and LAST_NAMES, and ID
     * comes from CommonFields.
     */
    public static interface SpeakerFields extends EGEntity.CommonFields {
        public static final String FIRST_NAMES = "firstNames";
        public static final String LAST_NAMES = "lastNames";
        public static final String COMPANY_NAME = "companyName";
        public static final String JOB_TITLE = "jobTitle";
        public static final String FULL_DESCRIPTION = "fullDescription";
        public static final String MUG_SHOT_URL = "mugShotUrl";
        public static final String SHARE_URL = "shareUrl";
        /**
         * These four keys mirror Session's SPEAKERS, KEY_SPEAKERS, LEAD_CHAIR and CO_CHAIRS. Here
         * the lead-chair role is an array, since one speaker can lead several sessions while a
         * session holds one lead chair.
         */
        public static final String SPEAKER_AT_SESSIONS = "speakerAtSessions";
        public static final String KEY_SPEAKER_AT_SESSIONS = "keySpeakerAtSessions";
        public static final String LEAD_CHAIR_AT_SESSIONS = "leadChairAtSessions";
        public static final String CO_CHAIR_AT_SESSIONS = "coChairAtSessions";
    }

    public Speaker() {
        super(ENTITY_NAME, ATTRS);
    }

    /**
     * Overrides the EGEntity factory so that code holding only an EGEntity can get a new Speaker
     * through the same constructor and schema.
     */
    @Override
    public EGEntity createInstance() {
        return new Speaker();
    }
}
