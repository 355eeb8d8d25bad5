package com.allerio.android.model;

import com.allerio.android.db.EGAttribute;
import com.allerio.android.db.EGAttributeReference;
import com.allerio.android.db.EGEntity;

/**
 * Entity for the visitor's favourite speakers, stored under the "favouritespeakers" entity name
 * and described by ATTRS.
 */
public class FavouriteSpeaker extends EGEntity {
    public static String ENTITY_NAME = "favouritespeakers";

    /**
     * Key of the entities referred to by id, as in {"id": 12}.
     */
    private static final EGAttribute ID = new EGAttribute(CommonFields.ID, EGAttribute.Type.LONG);

    /**
     * One schema array is shared by every FavouriteSpeaker instance. It is handed to EGEntity on
     * construction, so editing it changes every one.
     */
    protected static final EGAttribute[] ATTRS = {
            new EGAttribute(FavouriteSpeakerFields.ID, EGAttribute.Type.LONG, true),
            new EGAttributeReference(FavouriteSpeakerFields.SPEAKER, ID),
    };

    /**
     * Only SPEAKER is declared here; ID comes from CommonFields. The speaker is referenced through
     * the private ID, a LONG keyed by CommonFields.ID, matching the LONG id that Speaker flags
     * true.
     */
    public static interface FavouriteSpeakerFields extends EGEntity.CommonFields {
        public static final String SPEAKER = "speaker";
    }

    /**
     * The private ID must stay above ATTRS, or the static initializer does not compile.
     */
    public FavouriteSpeaker() {
        super(ENTITY_NAME, ATTRS);
    }

    @Override
    public EGEntity createInstance() {
        return new FavouriteSpeaker();
    }
}
