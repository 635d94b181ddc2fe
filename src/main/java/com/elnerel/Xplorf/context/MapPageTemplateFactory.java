package com.elnerel.Xplorf.context;

import com.google.android.gms.maps.model.LatLng;

/**
 * Builds a map page for the fixed location given to the template.
 */
final class MapPageTemplateFactory extends g.g0.d.l<ContextPageBase> implements g.g0.c.l<ContextPageTemplate.PageCreateParams, ContextPageBase> {
    final LatLng location;

    MapPageTemplateFactory(LatLng latLng) {
        super(1);
        this.location = latLng;
    }

    @Override
    public final ContextPageBase o(ContextPageTemplate.PageCreateParams pageCreateParams) {
        g.g0.d.k.e(pageCreateParams, "p");
        return new MapPage(pageCreateParams, this.location, null);
    }
}
