package com.zalmelix.studentportal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

/**
 * What Glide's annotation processor would generate from MyAppGlideModule: Glide.with, answering
 * GlideRequests. The casts hold because GeneratedAppGlideModuleImpl makes Glide build every
 * request manager as a GlideRequests.
 */
public final class GlideApp {

    private GlideApp() {
    }

    @NonNull
    public static GlideRequests with(@NonNull Context context) {
        return (GlideRequests) Glide.with(context);
    }

    @NonNull
    public static GlideRequests with(@NonNull FragmentActivity activity) {
        return (GlideRequests) Glide.with(activity);
    }
}
