/*
 * Function reference to the FilePropertiesPage constructor: invoke casts its argument to
 * PageCreateParams, fails on null and builds a new page. FilePropertiesPage.descriptor holds the
 * single INSTANCE.
 */
package com.elnerel.Xplorf.context;

final class FilePropertiesPageFactory extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function1 {
    public static final FilePropertiesPageFactory INSTANCE = new FilePropertiesPageFactory();

    FilePropertiesPageFactory() {
        super(1, FilePropertiesPage.class, "<init>", "<init>(Lcom/elnerel/Xplorf/context/PageDescriptor$PageCreateParams;)V", 0);
    }

    @Override
    public final Object invoke(Object p1) {
        PageDescriptor.PageCreateParams pageCreateParams = (PageDescriptor.PageCreateParams) p1;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(pageCreateParams, "p1");
        return new FilePropertiesPage(pageCreateParams, null);
    }
}
