// Plain stand-in for the cross-promotion service (not here): no game is promoted, so there is no
// game icon, no "more games" and no new badge.
package promo;

public final class GamePromo {
    private static boolean newBadge;

    public static boolean isMoreGamesEnabled() {
        return false;
    }

    public static boolean hasGameIcon() {
        return false;
    }

    public static boolean hasNewBadge() {
        return newBadge && hasGameIcon();
    }

    public static void setNewBadge(boolean b) {
        newBadge = b;
    }

    public static void markIconClicked() {
    }
}
