package display;

import org.json.JSONObject;

/**
 * A row of a ticket's or product's display, bound from one display JSON entry.
 */
public interface DisplayItem {
    void hide();

    void show();

    /**
     * Whether the entry's "show" rules make the item visible now.
     */
    boolean shouldShow();

    void setDisplayField(JSONObject fieldInfo);

    /**
     * Re-evaluates the item and returns whether it should be visible.
     */
    default boolean refresh() {
        return shouldShow();
    }
}
