/*
 * Registers an OkHttp-backed loader with Glide so that GlideUrl image requests are fetched as
 * InputStreams through OkHttp, while applyOptions leaves the builder's defaults unchanged.
 */
package no.bridadex.gobi.util.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;

/**
 * Glide module that loads {@link GlideUrl}s as {@link java.io.InputStream}s through OkHttp.
 */
public class GobiGlideModule implements GlideModule {
    /**
     * {@inheritDoc}
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
        // Maps the GlideUrl-to-InputStream pair onto a freshly created OkHttp loader factory.
        glide.register(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
    }
}
