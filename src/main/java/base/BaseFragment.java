package base;

import androidx.fragment.app.Fragment;

/**
 * A screen of an activity that keeps several screens and shows one at a time (AppStartActivity's
 * start-up screens, MainActivity's tabs): the activity tells it when it is shown or hidden, and
 * when Back is pressed while it shows.
 */
public class BaseFragment extends Fragment {

    /**
     * The activity shows (true) or hides (false) this screen.
     */
    public void onActivate(boolean start) {
    }

    /**
     * Back was pressed while this screen showed: the screen goes back its own way (AppStartActivity
     * leaves only when its view model's shouldRetry is true).
     */
    public void prepareLogin() {
    }
}
