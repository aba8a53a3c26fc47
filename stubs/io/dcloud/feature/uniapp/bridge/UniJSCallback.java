// Stand-in for the app runtime's script callback: the host receives each result through invoke.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
