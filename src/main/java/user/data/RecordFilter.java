package user.data;

import shop.model.ApiResponse;

public interface RecordFilter {
    boolean matches(ApiResponse response);
}
