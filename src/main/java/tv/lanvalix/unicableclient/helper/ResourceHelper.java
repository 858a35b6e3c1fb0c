/*
 * Resolves color, color state list and drawable resource IDs against a given Context, choosing the
 * resource API by platform level once in the constructor. Colors go through a ColorProvider: on
 * API 23 and above the lookups pass the context theme, and below that they use the Resources calls
 * without a theme. Drawables go through LollipopDrawableResourceProvider, which calls
 * Context.getDrawable. The providers are inner classes that all read the shared mContext.
 */
package tv.lanvalix.unicableclient.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.annotation.RequiresApi;

public class ResourceHelper
{
    /**
     * Shared by every inner provider; each lookup resolves against this context and its theme.
     */
    private Context mContext;
    private ColorProvider mCp;
    private DrawableProvider mDp;

    public ResourceHelper(Context context)
    {
        mContext = context;

        // Chosen once, so the color provider stays fixed for the life of this helper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            mCp = new MColorResourceProvider();
        }
        else
        {
            mCp = new JellyBeanColorResourceProvider();
        }

        // Assigned with no API check, unlike the color provider above.
        mDp = new LollipopDrawableResourceProvider();
    }   

    public int getColorForResource(int resId)
    {
        return mCp.getColor(resId);
    }

    public ColorStateList getColorStateListForResource(int resId)
    {
        return mCp.getColorStateList(resId);
    }

    public Drawable getDrawableForResource(int resId)
    {
        return mDp.getDrawable(resId);
    }

    abstract class ColorProvider
    {
        abstract int getColor(int resId);
        abstract ColorStateList getColorStateList(int resId);
    }

    private class MColorResourceProvider extends ColorProvider
    {
        @Override
        int getColor(int resId)
        {
            // The theme-aware overload, so theme attributes inside the color resource resolve
            // against the context theme.
            return mContext.getResources().getColor(resId, mContext.getTheme());
        }

        @Override
        ColorStateList getColorStateList(int resId)
        {
            return mContext.getResources().getColorStateList(resId, mContext.getTheme());
        }
    }

    private class JellyBeanColorResourceProvider extends ColorProvider
    {
        @Override
        public int getColor(int resId)
        {
            return mContext.getResources().getColor(resId);
        }

        @Override
        public ColorStateList getColorStateList(int id)
        {
            return mContext.getResources().getColorStateList(id);
        }
    }

    abstract class DrawableProvider
    {
        abstract Drawable getDrawable(int resId);
    }

    private class JellyBeanDrawableResourceProvider extends DrawableProvider
    {
        @SuppressLint("NewApi")
        @Override
        Drawable getDrawable(int resId)
        {
            return mContext.getResources().getDrawable(resId);
        }
    }

    private class LollipopDrawableResourceProvider extends DrawableProvider
    {
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        Drawable getDrawable(int resId)
        {
            return mContext.getDrawable(resId);
        }
    }

}
