package serviceinfo;

import android.os.Bundle;

import app.fragment.BaseWebFragment;
import session.AppSession;

/**
 * The traffic info tab of the main screen: the service info page of server_info's
 * "service_info" address, unless a "target_url" argument names another.
 */
public class ServiceInfoFragment extends BaseWebFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getArguments() == null) {
            Bundle args = new Bundle();
            args.putString("target_url", AppSession.getInstance().getServiceInfoUrl());
            setArguments(args);
        }
        super.onCreate(savedInstanceState);
    }
}
