package com.allerio.android.model;

import com.allerio.android.db.EGAttribute;
import com.allerio.android.db.EGEntity;

/**
 * Entity for information pages, stored under the "infopages" entity name and described by ATTRS.
 */
public class InfoPage extends EGEntity {
    /**
     * Public and not final, so reassigning it changes the entity name that later InfoPage
     * instances are built with.
     */
    public static String ENTITY_NAME = "infopages";

    /**
     * One schema array is shared by every InfoPage instance. It is handed to EGEntity on
     * construction, so editing it changes every one.
     */
    protected static final EGAttribute[] ATTRS = {
            new EGAttribute(InfoPageFields.ID, EGAttribute.Type.LONG, true),
            new EGAttribute(InfoPageFields.NAME, EGAttribute.Type.STRING),
            new EGAttribute(InfoPageFields.HTML, EGAttribute.Type.STRING),
            new EGAttribute(InfoPageFields.TYPE, EGAttribute.Type.STRING),
            new EGAttribute(InfoPageFields.URL, EGAttribute.Type.STRING),
    };

    /**
     * The LONG ID from CommonFields carries the extra true flag. NAME here is a plain STRING
     * attribute, not the key. TYPE and URL are free strings.
     */
    public static interface InfoPageFields extends EGEntity.CommonFields {
        public static final String NAME = "name";
        public static final String HTML = "html";
        public static final String TYPE = "type";
        public static final String URL = "url";
    }

    public InfoPage() {
        super(ENTITY_NAME, ATTRS);
    }

    /**
     * A subclass that does not override this gets a plain InfoPage back.
     */
    @Override
    public EGEntity createInstance() {
        return new InfoPage();
    }
}
