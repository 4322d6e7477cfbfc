// Replaces the maker's library: the theme registry, keeping the resource prefix of the chosen theme and the listeners run when it changes.
package theme;

import java.util.ArrayList;
import java.util.List;

public class ListenerRegistry {
    private static final ListenerRegistry instance = new ListenerRegistry();

    private final List<Runnable> listeners = new ArrayList<>();
    private String themePrefix = "";

    public static ListenerRegistry getInstance() {
        return instance;
    }

    /** The prefix of the themed twins ("theme02_" ...); "" for the default theme. */
    public String getThemePrefix() {
        return themePrefix;
    }

    /** Stores the prefix (null is the default theme) and, when it changed, runs every listener. */
    public void setThemePrefix(String prefix) {
        String p = prefix == null ? "" : prefix;
        if (p.equals(themePrefix)) {
            return;
        }
        themePrefix = p;
        for (Runnable r : new ArrayList<>(listeners)) {
            r.run();
        }
    }

    public void addThemeListener(Runnable r) {
        if (r != null && !listeners.contains(r)) {
            listeners.add(r);
        }
    }

    public void removeThemeListener(Runnable r) {
        listeners.remove(r);
    }
}
