package com.zalmelix.studentportal;

import com.bumptech.glide.request.RequestOptions;

/**
 * The generated option type that GlideRequests stores its default options as. No extra options
 * are defined, so it adds nothing to RequestOptions.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
}
