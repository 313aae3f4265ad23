package session;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

import catalog.ProductCatalog;
import shop.model.ApiResponse;

/**
 * The consumer's travel cards as the server last sent them, and the requests that change them.
 * A card is {"id", "number", "type", "name", "description", "product": [...]}; the first is the
 * active one. The card types are the region's (server_info "travelcard_types").
 */
public class TravelCardStore {

    /**
     * Hears the cards, with a null error; or, when the server refused, the error answer.
     */
    public interface CardsCallback {
        void onCards(JSONArray cards, ApiResponse error);
    }

    /**
     * Hears whether the change was done; when it was not, the answer, if there was one.
     */
    public interface ResultCallback {
        void onResult(boolean done, ApiResponse error);
    }

    private JSONArray cards = new JSONArray();

    /**
     * The cards last loaded; empty before the first load.
     */
    public synchronized JSONArray getCards() {
        return cards;
    }

    synchronized void clear() {
        cards = new JSONArray();
    }

    /**
     * The card types the region takes; empty until the server's settings have arrived.
     */
    public ArrayList<String> getCardTypes() {
        return AppSession.getInstance().getTravelCardTypes();
    }

    /**
     * The name the consumer gave the card; empty for an unknown card.
     */
    public synchronized String getCardName(String id) {
        JSONObject card = ProductCatalog.findCard(id, cards);
        return card != null ? card.optString("name", "") : "";
    }

    /**
     * Reads the consumer's cards from the server.
     */
    public void loadCards(CardsCallback callback) {
        AppSession.getInstance().post("travelcard_list", null, true, response -> {
            if (!take(response)) {
                callback.onCards(null, response);
                return false;
            }
            callback.onCards(getCards(), null);
            return true;
        });
    }

    /**
     * Saves the card: a new one when id is null or empty, else the card with that id. The server
     * refuses a number that is not one of the type's.
     */
    public void saveCard(String id, String name, String number, String type, ResultCallback callback) {
        HashMap<String, Object> params = AppSession.params(null, "name", name, "number", number, "type", type);
        if (id != null && !id.isEmpty()) {
            params.put("id", id);
        }
        change("travelcard_save", params, callback);
    }

    /**
     * Removes the card with the id from the consumer.
     */
    public void deleteCard(String id, ResultCallback callback) {
        change("travelcard_delete", AppSession.params(null, "id", id), callback);
    }

    /**
     * Makes the consumer's card with this number and type the active one, the first of the list.
     * The name is the one the app shows for it.
     */
    public void useCard(String name, String number, String type, ResultCallback callback) {
        change("travelcard_use", AppSession.params(null, "name", name, "number", number, "type", type), callback);
    }

    private void change(String command, HashMap<String, Object> params, ResultCallback callback) {
        AppSession.getInstance().post(command, params, false, response -> {
            boolean done = take(response);
            callback.onResult(done, done ? null : response);
            return done;
        });
    }

    /**
     * Takes the cards of a done answer; false when the server refused.
     */
    private synchronized boolean take(ApiResponse response) {
        if (!response.isSuccess()) {
            return false;
        }
        JSONArray list = response.getJson().optJSONArray("cards");
        cards = list != null ? list : new JSONArray();
        return true;
    }
}
