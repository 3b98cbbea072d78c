package com.zalmelix.studentportal;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * This class prepares the Application for using the GLIDE Library which is used to
 * handle the loading of Images from the Server
 */

@GlideModule
public final class MyAppGlideModule extends AppGlideModule {
    // AppGlideModule implementations should contain no config, even empty ones.
    // Extend LibraryGlideModule to create custom components that are bundled within aars.

    @Override
    public boolean isManifestParsingEnabled() {
        // Returning false stops Glide from scanning the manifest for older module entries, and
        // @GlideModule makes Glide generate the GlideApp class that PictureViewer uses.
        return false;
    }
}
