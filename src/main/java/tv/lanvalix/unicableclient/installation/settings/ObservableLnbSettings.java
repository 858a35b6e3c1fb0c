package tv.lanvalix.unicableclient.installation.settings;

import java.lang.ref.WeakReference;

/**
 * ObservableLnbSettings provides an easy way to add an observer (WeakReference) to a LnbSettings class.
 *
 */
public abstract class ObservableLnbSettings extends BaseLnbSettings {
    public interface ISettingsObserver{
        void onSettingsChanged(BaseLnbSettings settings);
    }

    /**
     * Only one observer is held, and only weakly: the caller has to keep its own strong reference,
     * or notifications stop once it is collected.
     */
    private WeakReference<ISettingsObserver> mObserver;

    /**
     * Passing null removes the current observer; a new observer replaces the old one.
     */
    public void setObserver(ISettingsObserver observer){
        if (mObserver != null){
            mObserver.clear();
            mObserver = null;
        }
        if (observer != null) mObserver = new WeakReference<>(observer);
    }

    /**
     * Called from derived class when setting have changed.
     * Trigger the observer.
     */
    @Override
    protected void onSet(){
        // Settings are saved before the observer is told, so an observer reading them back sees
        // what was persisted.
        super.onSet();

        if (mObserver != null){
            ISettingsObserver observer = mObserver.get();
            if (observer != null) observer.onSettingsChanged(this);
        }
    }
}
