package com.facebook.react;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for React Native's generated PackageList: there are no autolinked packages here. */
public class PackageList {
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public List<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
