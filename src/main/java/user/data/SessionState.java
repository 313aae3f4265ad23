/*
 * Read-only view of a session: status flags, an item list, matching and a label.
 */
package user.data;

import java.util.ArrayList;

public interface SessionState {
    boolean isActive();
    boolean isRegistered();
    boolean isVirtual();
    ArrayList<String> getItems();
    boolean isFlagged();
    boolean matches(String value);
    String getLabel();
}
