package catalog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The region's shop catalog (AppSession.getProductCatalog), and look-ups in the lists the server
 * sends.
 */
public class ProductCatalog {

    private final ArrayList<String> travelcards;

    /**
     * The shop's catalog: the travel card types it sells for.
     */
    public ProductCatalog(ArrayList<String> travelcards) {
        this.travelcards = travelcards;
    }

    public ArrayList<String> getTravelcards() {
        return travelcards;
    }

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
