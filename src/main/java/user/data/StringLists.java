/*
 * Holds two string lists; reset has an empty body and changes neither.
 */
package user.data;

import java.util.ArrayList;

public class StringLists {
    private ArrayList<String> items = new ArrayList<>();
    private ArrayList<String> extraItems = new ArrayList<>();

    public void reset() {
    }
}
