package androidx.databinding;

/**
 * Written by the data-binding compiler in a Gradle build: the app's bindings take no binding
 * adapters of their own, so it stays empty.
 */
public interface DataBindingComponent {
}
