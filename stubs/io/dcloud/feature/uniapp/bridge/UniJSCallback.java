/*
 * Stand-in for the uni-app SDK, which no registry serves: the JavaScript callback of a module call.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
