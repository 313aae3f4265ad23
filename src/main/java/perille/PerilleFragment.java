package perille;

import app.fragment.BaseWebFragment;

/**
 * The Perille tab of the main screen: the journey planner page (server_info's "perille" address,
 * given as the "target_url" argument). A new search loads the planner again (reloadData).
 */
public class PerilleFragment extends BaseWebFragment {
}
