package net.valdeza.turunjoukkoliikenne.activities.ui.appstart;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/**
 * Factory class for creating instances of {@link AppStartViewModel}.
 * <p>Follows the {@link ViewModelProvider.Factory} interface to allow ViewModelProvider
 * to instantiate {@code AppStartViewModel} correctly.</p>
 */
public class AppStartViewModelFactory implements ViewModelProvider.Factory {

    AppStartViewModelFactory() {
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // Accepts AppStartViewModel or any of its supertypes, such as ViewModel. Any other
        // requested class throws.
        if (modelClass.isAssignableFrom(AppStartViewModel.class)) {
            return (T) new AppStartViewModel();
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
