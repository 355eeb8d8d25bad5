package com.allerio.android.model;

import com.allerio.android.db.EGAttribute;
import com.allerio.android.db.EGAttributeReference;
import com.allerio.android.db.EGEntity;

/**
 * Entity for the visitor's favourite exhibitors, stored under the "favouriteexhibitors" entity
 * name and described by ATTRS.
 */
public class FavouriteExhibitor extends EGEntity {
    public static String ENTITY_NAME = "favouriteexhibitors";

    /**
     * Key of the entities referred to by id, as in {"id": 12}.
     */
    private static final EGAttribute ID = new EGAttribute(CommonFields.ID, EGAttribute.Type.LONG);

    /**
     * One schema array is shared by every FavouriteExhibitor instance. It is handed to EGEntity on
     * construction, so editing it changes every one.
     */
    protected static final EGAttribute[] ATTRS = {
            new EGAttribute(FavouriteExhibitorFields.ID, EGAttribute.Type.LONG, true),
            new EGAttributeReference(FavouriteExhibitorFields.EXHIBITOR, ID),
    };

    /**
     * Only EXHIBITOR is declared here; ID comes from CommonFields. The exhibitor is referenced
     * through the private ID, a LONG keyed by CommonFields.ID, matching the LONG id that Exhibitor
     * flags true.
     */
    public static interface FavouriteExhibitorFields extends EGEntity.CommonFields {
        public static final String EXHIBITOR = "exhibitor";
    }

    /**
     * The private ID must be declared above ATTRS. A forward simple-name use in a static
     * initializer does not compile.
     */
    public FavouriteExhibitor() {
        super(ENTITY_NAME, ATTRS);
    }

    @Override
    public EGEntity createInstance() {
        return new FavouriteExhibitor();
    }
}
