package zz.plug;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.util.Map;

import zz.ZAny;
import zz.ZOption;

/**
 * The resource helpers below all read through getResources(), so they resolve against the plug's
 * resources rather than hostContext().
 */
public abstract class ZPlugContext extends ZAny {

    /**
     * Return a localized, styled CharSequence from the plug's resources.
     *
     * @see Resources#getText(int)
     * @see #getString
     */
    public final CharSequence getText(int resId) {
        return getResources().getText(resId);
    }

    public final Drawable getDrawable(int id) {
        return getResources().getDrawable(id);
    }

    /**
     * Return a localized string from the application's package's
     * default string table.
     *
     * @param resId Resource id for the string
     * @see #getText(int)
     */
    public final String getString(int resId) {
        return getResources().getString(resId);
    }

    /**
     * Return a localized formatted string from the application's package's
     * default string table, substituting the format arguments as defined in
     * {@link java.util.Formatter} and {@link java.lang.String#format}.
     *
     * @param resId      Resource id for the format string
     * @param formatArgs The format arguments that will be used for substitution.
     * @see #getText(int)
     * @see #getString(int)
     */
    public final String getString(int resId, Object... formatArgs) {
        return getResources().getString(resId, formatArgs);
    }

    public abstract Resources getResources();

    public abstract ZOption<Object> at(String url);

    public abstract ZOption<Object> at(String url, Map<String, Object> params);

    public abstract AssetManager getAssets();

    public abstract PackageInfo getPackageInfo(int flags);

    public abstract Context hostContext();


}
