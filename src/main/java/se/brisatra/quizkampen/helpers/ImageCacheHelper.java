package se.brisatra.quizkampen.helpers;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;

/**
 * The app's image loader (Universal Image Loader) with a memory and a disk cache, so that images
 * such as those of image questions are downloaded once and then read from the cache.
 */
public class ImageCacheHelper {

    /**
     * Sets up the shared loader once; later calls do nothing.
     */
    public static synchronized void initCache(Context context) {
        ImageLoader loader = ImageLoader.getInstance();
        if (!loader.isInited()) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
            loader.init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                    .defaultDisplayImageOptions(options)
                    .build());
        }
    }

    public static ImageLoader getImageLoader(Context context) {
        initCache(context);
        return ImageLoader.getInstance();
    }

    /**
     * @return true when the image at url lies in the disk cache.
     */
    public static boolean isImageInCache(String url, Context context) {
        if (url == null) {
            return false;
        }
        File file = DiskCacheUtils.findInCache(url, getImageLoader(context).getDiskCache());
        return file != null && file.exists();
    }

    /**
     * Drops the image at url from both caches, e.g. after a failed or broken download.
     */
    public static void removeImageFromCache(String url, Context context) {
        ImageLoader loader = getImageLoader(context);
        DiskCacheUtils.removeFromCache(url, loader.getDiskCache());
        MemoryCacheUtils.removeFromCache(url, loader.getMemoryCache());
    }
}
