/*
 * Browser that forces the incoming intent's type to application/zip, keeping its data URI, before
 * the base activity reads the intent.
 */
package com.elnerel.Xplorf;

import android.content.Intent;
import android.os.Bundle;

public final class ZipBrowser extends Browser {
    @Override
    protected void onCreate(Bundle aty) {
        Intent intent = getIntent();
        if (intent != null) {
            intent.setDataAndType(intent.getData(), "application/zip");
        }
        super.onCreate(aty);
    }
}
