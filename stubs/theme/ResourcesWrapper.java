// Replaces the maker's library: the themed Resources, which answers a resource with its twin named "<theme prefix><name>" where one exists.
package theme;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class ResourcesWrapper extends Resources {
    private static final Map<Resources, WeakReference<ResourcesWrapper>> wrappers = new WeakHashMap<>();

    private final Resources base;
    private final Map<Integer, Integer> twins = new HashMap<>();
    private String twinsPrefix = "";

    /** The wrapper of base, made once for each base Resources. */
    public static synchronized Resources wrap(Resources base) {
        if (base instanceof ResourcesWrapper) {
            return base;
        }
        WeakReference<ResourcesWrapper> ref = wrappers.get(base);
        ResourcesWrapper w = ref == null ? null : ref.get();
        if (w == null) {
            w = new ResourcesWrapper(base);
            wrappers.put(base, new WeakReference<>(w));
        }
        return w;
    }

    @SuppressWarnings("deprecation")
    private ResourcesWrapper(Resources base) {
        super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
        this.base = base;
    }

    /** The id of the prefixed twin of id (same type and package), or id itself. */
    public synchronized int resolve(int id) {
        String prefix = ListenerRegistry.getInstance().getThemePrefix();
        if (prefix.isEmpty() || id == 0) {
            return id;
        }
        if (!prefix.equals(twinsPrefix)) {
            twins.clear();
            twinsPrefix = prefix;
        }
        Integer twin = twins.get(id);
        if (twin == null) {
            twin = id;
            try {
                int found = base.getIdentifier(prefix + base.getResourceEntryName(id),
                        base.getResourceTypeName(id), base.getResourcePackageName(id));
                if (found != 0) {
                    twin = found;
                }
            } catch (NotFoundException e) {
                // not a resource of a package: answered as it is
            }
            twins.put(id, twin);
        }
        return twin;
    }

    @Override
    public CharSequence getText(int id) throws NotFoundException {
        return base.getText(resolve(id));
    }

    @Override
    public int getColor(int id, Theme theme) throws NotFoundException {
        return base.getColor(resolve(id), theme);
    }

    @Override
    public ColorStateList getColorStateList(int id, Theme theme) throws NotFoundException {
        return base.getColorStateList(resolve(id), theme);
    }

    @Override
    public Drawable getDrawable(int id, Theme theme) throws NotFoundException {
        return base.getDrawable(resolve(id), theme);
    }

    @Override
    public Drawable getDrawableForDensity(int id, int density, Theme theme) {
        return base.getDrawableForDensity(resolve(id), density, theme);
    }

    @Override
    public float getDimension(int id) throws NotFoundException {
        return base.getDimension(resolve(id));
    }

    @Override
    public int getDimensionPixelSize(int id) throws NotFoundException {
        return base.getDimensionPixelSize(resolve(id));
    }

    @Override
    public int getDimensionPixelOffset(int id) throws NotFoundException {
        return base.getDimensionPixelOffset(resolve(id));
    }

    @Override
    public XmlResourceParser getLayout(int id) throws NotFoundException {
        return base.getLayout(resolve(id));
    }

    @Override
    public InputStream openRawResource(int id, TypedValue value) throws NotFoundException {
        return base.openRawResource(resolve(id), value);
    }

    @Override
    public void getValue(int id, TypedValue outValue, boolean resolveRefs) throws NotFoundException {
        base.getValue(resolve(id), outValue, resolveRefs);
    }
}
