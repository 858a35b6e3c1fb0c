package androidx.databinding;

/**
 * Written by the data-binding compiler in a Gradle build: DataBindingUtil creates it and finds the
 * app's mapper (and through it the adapters' mapper) here.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new tv.lanvalix.unicableclient.DataBinderMapperImpl());
    }
}
