/*
 * Page factory held by MapPage.MapPageTemplate: for each PageCreateParams it checks for null, then
 * builds a new MapPage bound to the same captured LatLng.
 */
package com.elnerel.Xplorf.context;

import com.google.android.gms.maps.model.LatLng;

final class MapPageTemplateFactory extends kotlin.jvm.internal.Lambda<ContextPageBase> implements kotlin.jvm.functions.Function1<PageDescriptor.PageCreateParams, ContextPageBase> {
    final LatLng location;

    MapPageTemplateFactory(LatLng latLng) {
        super(1);
        this.location = latLng;
    }

    @Override
    public final ContextPageBase invoke(PageDescriptor.PageCreateParams pageCreateParams) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(pageCreateParams, "p");
        return new MapPage(pageCreateParams, this.location, null);
    }
}
