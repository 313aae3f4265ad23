package catalog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Looks things up in the lists the server sends.
 */
public class ProductCatalog {

    /**
     * The card with the id in the list of travel cards; null when there is none.
     */
    public static JSONObject findCard(String id, JSONArray cards) {
        for (int i = 0; id != null && cards != null && i < cards.length(); i++) {
            JSONObject card = cards.optJSONObject(i);
            if (card != null && id.equals(card.optString("id"))) {
                return card;
            }
        }
        return null;
    }
}
