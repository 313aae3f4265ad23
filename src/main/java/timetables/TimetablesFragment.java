package timetables;

import app.fragment.BaseWebFragment;

/**
 * The timetables tab of the main screen: the region's timetable page (server_info's "timetables"
 * address, given as the "target_url" argument).
 */
public class TimetablesFragment extends BaseWebFragment {
}
