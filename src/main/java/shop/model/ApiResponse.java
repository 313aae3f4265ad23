package shop.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import errors.LoginErrorBuilder;

/**
 * One answer of the server:
 * {"status": 1, "error": {"code": 27, "message": "...", "args": ["consumer_str_email"]},
 * "data": {...}, "options": ["smsverify"], "pending": [...]}.
 * Status 1 is success, 16 success that still needs activation, 0 failure. The data is kept as
 * JSON, and the API layer may add the model it parsed from it (Catalog, UserAccount, ...).
 */
public class ApiResponse implements Serializable {
    public static final int STATUS_OK = 1;
    public static final int STATUS_ACTIVATION_REQUIRED = 16;

    private int status;
    private int errorCode;
    private String errorMessage = "";
    private String[] errorArgs = new String[0];
    private String dataText;
    /**
     * Transient, so getJson parses dataText again after deserialization.
     */
    private transient JSONObject json;
    private Serializable data;
    private ArrayList<String> options = new ArrayList<>();
    private ArrayList<String> pendingList = new ArrayList<>();

    public ApiResponse(JSONObject answer) {
        status = answer.optInt("status", 0);
        JSONObject error = answer.optJSONObject("error");
        if (error != null) {
            errorCode = error.optInt("code", 0);
            errorMessage = error.optString("message", "");
            errorArgs = strings(error.optJSONArray("args")).toArray(new String[0]);
        }
        JSONObject dataJson = answer.optJSONObject("data");
        if (dataJson != null) {
            json = dataJson;
            dataText = dataJson.toString();
        }
        options = strings(answer.optJSONArray("options"));
        pendingList = strings(answer.optJSONArray("pending"));
    }

    private static ArrayList<String> strings(JSONArray array) {
        ArrayList<String> result = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                result.add(array.optString(i));
            }
        }
        return result;
    }

    public int getStatus() {
        return status;
    }

    public boolean isSuccess() {
        return status == STATUS_OK;
    }

    public boolean isActivationRequired() {
        return status == STATUS_ACTIVATION_REQUIRED;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String[] getErrorArgs() {
        return errorArgs;
    }

    public LoginErrorBuilder.ApiError getError() {
        return LoginErrorBuilder.build(this);
    }

    public boolean hasOption(String option) {
        return options.contains(option);
    }

    public ArrayList<String> getPendingList() {
        return pendingList;
    }

    /**
     * The answer's data object; an empty object when the answer had none.
     */
    public JSONObject getJson() {
        if (json == null) {
            try {
                json = dataText != null ? new JSONObject(dataText) : new JSONObject();
            } catch (JSONException jex) {
                json = new JSONObject();
            }
        }
        return json;
    }

    /**
     * The model parsed from the data when there is one, otherwise the data JSON, typed as the
     * caller takes it.
     */
    @SuppressWarnings("unchecked")
    public <T> T getData() {
        return (T) (data != null ? data : getJson());
    }

    /**
     * The model when it is of the given type, otherwise null.
     */
    public <T> T getData(Class<T> type) {
        return type.isInstance(data) ? type.cast(data) : null;
    }

    public void setData(Serializable data) {
        this.data = data;
    }
}
